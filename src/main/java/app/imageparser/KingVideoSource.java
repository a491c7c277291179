/*
 * Scrapes one HTML listing page with Jsoup into Result items for the trending list; search is not
 * supported, so loadSearch and getSearchUrl return null. Each video card yields a thumbnail, a
 * title, a relative video link joined onto the site root, and a size taken from the card's view
 * text.
 */
package app.imageparser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.model.Result;

public class KingVideoSource extends BaseVideoParser<Result> {
    @Override
    public List<Result> parseHottest(String url) {
        List<Result> list = new ArrayList<>();
        Document doc;
        try {
            // Only IOException is caught, and on it the method returns null rather than a partial
            // list.
            doc = Jsoup.connect(url).get();
            Elements element = doc.select("div.video-card");
            for (Element content : element){
                Result result = new Result();
                String imageUrl = content.select("img").attr("src");
                String videoName = content.select("div.video-title").select("a[href]").text();
                String videoUrl = content.select("div.video-view").select("a[href]").attr("href");
                // A card without div.video-view has no video to link, so it is skipped.
                if (content.select("div.video-view").isEmpty()) continue;
                String videoSize = content.select("div.video-view").first().text();
                // Keeps the text before the first colon as the size; e.g. "4.2 MB : 120 views"
                // gives "4.2 MB ". Text made only of colons splits to an empty array, which the
                // length check skips.
                String[] videoSizeArray = videoSize.split(":");
                if (videoSizeArray.length > 0) {
                    result.setSize(videoSizeArray[0]);
                }
                result.setThumb(imageUrl);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("kingvideostatus");
                // The link is appended as found, so a leading slash in it produces a double slash
                // after the root.
                result.setUrl("https://kingvideostatus.com/" + videoUrl);
                result.setTag("Hottest");
                list.add(result);
            }
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
        return list;
    }

    @Override
    public List<Result> loadSearch(String url, String q, int page) {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return "https://kingvideostatus.com/bollywood.php";
    }

    @Override
    public String getSearchUrl() {
        return null;
    }

}
