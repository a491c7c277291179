/*
 * Scrapes one page of status videos with Jsoup. It pairs the i-th video block in the post content
 * with the i-th h2 heading on the page, which supplies the name. Search is not supported:
 * getSearchUrl and loadSearch return null.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WhatsappStatusVideoSource extends BaseVideoParser<Result> {

    @Override
    public String getBaseUrl() {
        return "https://whatsappstatusvideo.in/love-status-videos.html";
    }

    @Override
    public String getSearchUrl() {
        return null;
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        return null;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(url).get();

            Elements videoElements = document.select("div.td-post-content")
                    .select("div.wp-video");

            // Collects every h2 on the page, not only those inside the post content, so the
            // pairing holds only while headings and videos line up by position.
            Elements videoNameElements = document.select("h2");

            Result result;
            String videoLink;
            String videoName;

            for (int i = 0; i < videoElements.size(); i ++) {
                //Compile the details of the video
                result = new Result();
                // When there are fewer headings than videos, get throws. The exception is caught,
                // and the entries already added are returned.
                videoName = videoNameElements.get(i).text();
                // The link comes from an anchor nested inside the video element, not from its
                // source elements.
                videoLink = videoElements.get(i).select("video").select("a").attr("href");
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("whatsappstatusvideo");
                result.setUrl(videoLink);
                result.setTag("Hottest");
                videos.add(result);
            }

        } catch (
                Exception e) {
            e.printStackTrace();
        }

        return videos;
    }


}
