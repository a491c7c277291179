/*
 * Builds a trending list from four listing pages of one site with Jsoup: the base URL passed in
 * plus three fixed numbered pages. Each figure's image gives the thumb and title. The video URL is
 * derived from the image file name by swapping its last three characters for mp4 under a fixed
 * video path. scrapePage repeats the same per-figure parsing for one page, so parseHottest
 * concatenates the pages in order. Search is not supported.
 */
package app.imageparser;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.model.Result;

public class MeuZapZapSource extends BaseVideoParser<Result> {
    @Override
    public List<Result> loadSearch(String url, String q, int page) {
        return null;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> list = new ArrayList<>();
        Elements el;
        Document doc;
        String imgTitle, imgUrl, vidThumbUrl, vidUrl;
        try {
            doc = Jsoup.connect(url).get();
            el = doc.select("figure.mu-blog-single-img");
            for (Element content : el) {
                Result result = new Result();
                // Rebinds to the first link; a figure without one is skipped.
                content = content.select("a[href]").first();
                if (content == null) continue;
                // abs:src resolves the image path against the page URL, so a relative path becomes
                // absolute.
                imgUrl = content.select("img").attr("abs:src");
                imgTitle = content.select("img").attr("alt");
                // Only the last path segment is kept; e.g. ".../thumbs/cat.jpg" gives "cat.jpg",
                // and the video then becomes ".../videos/video/cat.mp4".
                String[] parts = imgUrl.split("/");
                vidThumbUrl = "http://www.meuzapzap.com/videos/video/" + parts[parts.length - 1];
                // the video shares the thumbnail's name, with an mp4 extension
                vidUrl = vidThumbUrl.substring(0, vidThumbUrl.length() - 3) + "mp4";

                result.setThumb(imgUrl);
                result.setVideoName(imgTitle);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("meuzapzap");
                result.setUrl(vidUrl);
                result.setTag("Hottest");
                list.add(result);
            }

            // Each extra page is appended after the first page's items. scrapePage catches its own
            // errors and returns what it has, so a failed extra page adds nothing while the others
            // still load.
            list.addAll(scrapePage("http://www.meuzapzap.com/videos/engracadas/2/pdata/"));
            list.addAll(scrapePage("http://www.meuzapzap.com/videos/engracadas/3/pdata/"));
            list.addAll(scrapePage("http://www.meuzapzap.com/videos/engracadas/4/pdata/"));

        } catch (Exception e) {
            // A failure on the base page or in its loop ends everything and returns only the items
            // gathered before it, possibly none.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Uses the same parsing as the first loop of parseHottest for a single page, and never returns
     * null.
     */
    public final List<Result> scrapePage(String url) {
        List<Result> list = new ArrayList<>();
        Document doc;
        Elements el;
        String imgTitle, imgUrl, vidThumbUrl, vidUrl;
        try{
            doc = Jsoup.connect(url).get();
            el = doc.select("figure.mu-blog-single-img");
            for (Element content : el) {
                Result result = new Result();
                content = content.select("a[href]").first();
                // A figure without a link is skipped.
                if (content == null) continue;
                imgUrl = content.select("img").attr("abs:src");
                imgTitle = content.select("img").attr("alt");
                String[] parts = imgUrl.split("/");
                vidThumbUrl = "http://www.meuzapzap.com/videos/video/" + parts[parts.length - 1];
                vidUrl = vidThumbUrl.substring(0, vidThumbUrl.length() - 3) + "mp4";
                result.setThumb(imgUrl);
                result.setVideoName(imgTitle);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("meuzapzap");
                result.setUrl(vidUrl);
                result.setTag("Hottest");
                list.add(result);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public String getBaseUrl() {
        return "http://www.meuzapzap.com/videos/engracadas/";
    }

    @Override
    public String getSearchUrl() {
        return null;
    }
}
