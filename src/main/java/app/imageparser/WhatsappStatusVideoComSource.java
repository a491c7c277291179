/*
 * Scrapes one listing page of status video cards with Jsoup. From each card it reads a name, a
 * poster image and a video source, and makes the relative paths absolute by putting the page URL
 * in front of them. Search is not supported: getSearchUrl and loadSearch return null. parseHottest
 * returns null on an IOException, while other runtime exceptions reach the caller.
 */
package app.imageparser;

import app.model.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WhatsappStatusVideoComSource extends BaseVideoParser<Result> {

    @Override
    public String getBaseUrl() {
        return "https://whatsapp-status-video.com/";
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
        List<Result> videos = new ArrayList<>();
        try {

            Document document = Jsoup.connect(url).get();

            // Each ">" matches direct children only, so any change in page nesting yields no
            // elements and an empty list.
            Elements serverElements = document.select("body > div.faviretes-section > div.container > div.faviretes-grids > div.col-md-9.faviretes-left > div");

            Element imgDoc;

            for (Element el: serverElements) {
                String videoName = el.select("div.col-md-7.f-text").select("h3").text();
                imgDoc = el.selectFirst("div.col-md-5.f-img");
                String thumbLink = el.select("div.col-md-5.f-img").select("video").attr("poster");
                // selectFirst gives null when the image block is missing, and the null check turns
                // that into an empty link.
                String videoLink = imgDoc == null ? "" : imgDoc.select("video").select("source").attr("src");
                // Entries without a poster image, or without the image block, are skipped.
                if (thumbLink.equals("") || thumbLink == null) continue;

                Result result = new Result();
                // Example: with url ".../" and poster "img/a b.jpg", the thumb becomes url +
                // "img/a%20b.jpg". Only spaces are encoded.
                thumbLink = url.concat(thumbLink).trim().replace(" ", "%20");
                // The video path is joined as-is, without trimming or space encoding, so url must
                // end where the relative paths begin.
                videoLink = url.concat(videoLink);

                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("whatsapp-status-video");
                result.setUrl(videoLink);
                result.setTag("Hottest");
                videos.add(result);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return videos;
    }
}
