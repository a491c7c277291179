/*
 * Scrapes a video site with Jsoup. loadSearch reads item cards from a results page, then opens
 * each item's own page to read its source element, and keeps only items whose source type is
 * video/mp4. This costs one extra request per item. parseHottest reads the first related block and
 * builds each video URL from the thumbnail URL by swapping ".jpg" for ".mp4". Errors are printed,
 * and the list built so far is returned.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideosDoPovoSource extends BaseVideoParser<Result> {

    @Override
    public String getBaseUrl() {
        return "https://www.videosdopovo.com/";
    }

    @Override
    public String getSearchUrl() {
        // The page number (%2$d) comes before the query (%1$s) in the URL, which is why indexed
        // format slots are used.
        return "https://www.videosdopovo.com/page/%2$d?s=%1$s";
    }

    @Override
    public List<Result> loadSearch(String urlString, String query, int page) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(urlString).get();
            Elements postItems = document.select("div.center").select("div.content").select("div.list").select("div.item");

            Result result;
            String urlToLoad;
            String thumbLink;
            String videoName;
            Document tempDoc;
            String type;
            String videoLink;

            for (Element el : postItems) {
                result = new Result();
                // The first link in the card is taken as the item's own page; a card without one
                // throws and ends the loop.
                urlToLoad = el.select("a[href]").first().attr("href");
                thumbLink = el.select("img").first().attr("src");
                videoName = el.select("img").first().attr("alt");

                // The extra fetches run one after another on the calling thread. A failure on any
                // single item stops the whole loop.
                tempDoc = Jsoup.connect(urlToLoad).get();
                type = tempDoc.select("source").attr("type");
                // A missing or different type skips the item; the Result already created is simply
                // discarded.
                if (!"video/mp4".equals(type)) continue;
                videoLink = tempDoc.select("source").attr("src");
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("videosdopovo");
                result.setUrl(videoLink);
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
            // first() is null when the page has no relationship block, so the chained select
            // throws and an empty list is returned.
            Elements postItems = document.body().select("div.center").select("div.content")
                    .select("div.relationship")
                    .first().select("div.item");
            Result result;
            String videoLink;
            String thumbLink;
            String videoName;
            for (Element el : postItems) {
                result = new Result();
                thumbLink = el.select("img").first().attr("src");
                videoName = el.select("a[href]").first().attr("title");
                // replace swaps every ".jpg" in the string. For example, ".../v/clip.jpg" becomes
                // ".../v/clip.mp4", and the page itself is never checked for that file.
                videoLink = thumbLink.replace(".jpg",".mp4");
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("videosdopovo");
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
