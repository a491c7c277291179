/*
 * Scrapes an HTML gallery page with Jsoup into at most 31 Result items, reading the thumbnail,
 * title and video source from each video cell. loadSearch reuses that page scrape on the URL it is
 * given and retags every item with the query instead of "Hottest".
 */
package app.imageparser;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.model.Result;

public class ClipGallerySource extends BaseVideoParser<Result> {
    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        // parseHottest returns an empty list rather than null when the fetch fails, so this loop
        // then does nothing.
        List<Result> result = parseHottest(url);
        for (Result item : result) {
            item.setTag(query);
        }
        return result;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> result = new ArrayList<>();
        Document doc;
        Elements el, subEl;
        String name, videoUrl, imageUrl;
        try {
            // A 15-second timeout bounds the fetch; timeouts and other errors are caught below and
            // keep the items gathered so far.
            doc = Jsoup.connect(url).timeout(15000).get();
            el = doc.body().select("div.wp-html5vp-video-row.video-row.video-row-clearfix");
            // Narrows the selection to the video cells inside each row container.
            el = el.select("div.video-wrap.html5video-medium-4.html5video-columns");
            for (Element content : el) {
                Result videoItem = new Result();
                videoItem.setType(2);
                videoItem.setStatus("wait");
                videoItem.setSource("clipgallery");
                subEl = content.select("a.popup-modal");
                subEl = subEl.select("img");
                // attr on Elements gives an empty string when no element has the attribute, so a
                // cell without an image still yields an item with an empty thumb.
                imageUrl = subEl.attr("data-src");
                subEl = content.select("div.video_title");
                name = subEl.text();
                subEl = content.select("video");
                subEl = subEl.select("source");
                videoUrl = subEl.attr("src");
                videoItem.setThumb(imageUrl);
                videoItem.setTag("Hottest");
                videoItem.setVideoName(name);
                videoItem.setUrl(videoUrl);
                result.add(videoItem);
                // The check runs after adding, so the list stops at 31 items, not 30.
                if (result.size() > 30) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getBaseUrl() {
        return "https://clipgallery.example/";
    }

    @Override
    public String getSearchUrl() {
        return "https://clipgallery.example/%1$s/";
    }

}
