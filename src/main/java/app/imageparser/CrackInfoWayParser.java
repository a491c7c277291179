/*
 * Scrapes a video site whose search and trending pages share one grid of articles, so loadSearch
 * reuses parseHottest and only retags the items with the query. Each article yields a Result whose
 * video URL is derived from its thumbnail URL. Any exception is printed and ends parsing with the
 * items gathered so far.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 缩略图      article  a.dt-image-link img[src]
 * 视频标题    article  h2.post-title text()
 * 视频URL    缩略图 URL without "image/", ".jpg" replaced by ".mp4"
 */
public class CrackInfoWayParser extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadSearch(String url, String q, int page) {
        // The Hottest tag set by parseHottest is overwritten below with the query.
        List<Result> res = parseHottest(url);
        for (Result item : res) {
            item.setTag(q);
        }
        return res;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> ret = new ArrayList<>();

        try {
            Connection connection = Jsoup.connect(url);
            // A 15-second timeout; the base class still logs any load of more than 10 whole
            // seconds as a slow failure.
            connection.timeout(15 * 1000);
            Document document = connection.get();
            Element body = document.body();
            Elements wrapperElements = body.select("div.posts-wrap.infinite-scroll-wrap.posts-layout-grid");
            Elements thumbnailElements = wrapperElements.select("article");
            for (Element thumbnail : thumbnailElements) {
                Result result = new Result();
                String thumb = thumbnail.select("a.dt-image-link").select("img").attr("src");

                String title = thumbnail.select("h2.post-title").text();
                // For example, .../image/clip.jpg becomes .../clip.mp4. Each replace changes every
                // occurrence in the whole URL, not just in the file name.
                String urlStr = thumb.replace("image/", "");
                urlStr = urlStr.replace(".jpg", ".mp4");
                result.setThumb(thumb);
                result.setTag("Hottest");
                result.setVideoName(title);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("crackinfoway");
                result.setUrl(urlStr);
                ret.add(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public String getBaseUrl() {
        return "http://videos.crackinfoway.com/videos/";
    }

    @Override
    public String getSearchUrl() {
        // Has no page placeholder, so String.format ignores the page and loadPage marks each query
        // done after its first successful page.
        return "http://videos.crackinfoway.com/?s=%1$s&submit=Search&post_type=any&tax=";
    }
}
