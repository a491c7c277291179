/*
 * Scrapes a video-status site with Jsoup and builds each video URL from the thumbnail file name
 * instead of reading it from the page. Search reads searchBox cards and stops at maxResults. The
 * hottest listing reads item cards with no limit. Exceptions are printed, and the list built so
 * far is returned.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WsDuniyaSource extends BaseVideoParser<Result> {

    /**
     * Used only by loadSearch. The size check runs after each add, so the list holds at most
     * maxResults entries; with 0 or a negative value, one entry is still added before the loop
     * breaks.
     */
    public int maxResults = 30;

    @Override
    public String getBaseUrl() {
        return "https://www.wsduniya.com/";
    }

    @Override
    public String getSearchUrl() {
        // %1$s takes the query. There is no page slot, so the page argument has no effect.
        return "https://www.wsduniya.com/search/%1$s";
    }

    @Override
    public List<Result> loadSearch(String urlString, String query, int page) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(urlString).get();
            Elements videoElements = document.select("div.row.list-group").select("div.searchBox");

            Result result;
            String videoLink;
            String thumbLink;
            String videoName;
            String[] array;
            String id, videoId;
            for (Element el : videoElements) {
                //Compile the details of the video;
                thumbLink = el.select("div.post-thumb").select("img").attr("src");
                videoName = el.select("h6").select("a").text();
                array = thumbLink.split("/");
                // The id is the last path segment, cut at its first dot.
                id = array[array.length - 1].split("\\.")[0];
                // Example: thumbnail ".../love-song-12.jpg" gives id "love-song-12" and videoId
                // "love-song". An id with no hyphen makes lastIndexOf return -1, substring then
                // throws, and the loop ends.
                videoId = id.substring(0, id.lastIndexOf("-"));
                // Continuing the example, the URL becomes
                // ".../uploads/video/love-song-ws-duniya.mp4".
                videoLink = "https://www.wsduniya.com/uploads/video/" + videoId + "-ws-duniya.mp4";

                result = new Result();
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("wsduniya");
                result.setUrl(videoLink);
                result.setTag(query);
                videos.add(result);
                if (videos.size() >= maxResults) break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }


    @Override
    public List<Result> parseHottest(String url) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(url).get();
            // Item cards are read instead of the searchBox cards used by loadSearch.
            Elements videoElements = document.select("div.row.list-group").select("div.item");

            Result result;
            String videoLink;
            String thumbLink;
            String videoName;
            String[] array;
            String id, videoId;

            for (Element el : videoElements) {
                //Compile the details of the video;
                thumbLink = el.select("div.post-thumb").select("img").attr("src");
                // The name is read from an h2 link here, while search cards use h6.
                videoName = el.select("h2").select("a").text();
                array = thumbLink.split("/");
                id = array[array.length - 1].split("\\.")[0];
                // Same hyphen trimming as in search; a thumbnail name without a hyphen ends the
                // loop through the caught exception.
                videoId = id.substring(0, id.lastIndexOf("-"));
                videoLink = "https://www.wsduniya.com/uploads/video/" + videoId + "-ws-duniya.mp4";

                result = new Result();
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("wsduniya");
                result.setUrl(videoLink);
                result.setTag("Hottest");
                videos.add(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

}
