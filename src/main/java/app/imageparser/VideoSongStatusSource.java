/*
 * Scrapes a video-status website with Jsoup, reading post cards either from the search-results
 * column or from the most-liked sidebar widget. No video URL is read from the page. Each card's
 * thumbnail file name is used as an id, and an mp4 URL on a fixed CDN path is built from it.
 * Exceptions are printed, and the list built so far is returned.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideoSongStatusSource extends BaseVideoParser<Result> {

    @Override
    public String getBaseUrl() {
        return "https://videosongstatus.com/video/";
    }

    @Override
    public String getSearchUrl() {
        // %1$s takes the query and %2$d the page number, so this source does page through search
        // results.
        return "https://videosongstatus.com/search/?s=%1$s&page=%2$d";
    }

    @Override
    public List<Result> loadSearch(String urlString, String query, int page) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(urlString).get();
            Elements postItems = document.select("div.col-sm-8").select("div.col-md-4.col-sm-6").select("article.post.type-post");
            for (Element el : postItems) {
                Result result = new Result();
                // first() returns null for a card without a link. The next select then throws,
                // which ends the loop; entries already added are kept.
                Element link = el.select("a[href]").first();
                String thumbLink = link.select("img").attr("src");
                String videoName = link.select("img").attr("alt");
                String[] array = thumbLink.split("/");
                // Example: thumbnail ".../thumbs/abc-123.jpg" gives last segment "abc-123.jpg",
                // and splitting on dots gives "abc-123". With several dots, only the text before
                // the first dot is kept.
                String id = array[array.length - 1].split("\\.")[0];
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("videosongstatus");
                // The video URL depends only on the id, so it is right only when the CDN file
                // shares the thumbnail's base name.
                result.setUrl("https://cdn.videosongstatus.com/30sec-video-status/" + id + ".mp4");
                result.setTag(query);
                videos.add(result);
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
            // Reads from the sidebar widget, not from the main column used by search.
            Elements videoElements = document.select("div.col-sm-4").select("div.widget.widget_most_liked")
                    .select("article.post.type-post");

            for (Element el : videoElements) {
                Result result = new Result();
                Element link = el.select("a[href]").first();
                String thumbLink = link.select("img").attr("src");
                String videoName = link.select("img").attr("alt");
                String[] array = thumbLink.split("/");
                // Same id derivation as in loadSearch: the last path segment of the thumbnail, cut
                // at its first dot.
                String id = array[array.length - 1].split("\\.")[0];
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("videosongstatus");
                result.setUrl("https://cdn.videosongstatus.com/30sec-video-status/" + id + ".mp4");
                result.setTag("Hottest");
                videos.add(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

}
