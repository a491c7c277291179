/*
 * Scrapes the listing page of a video site with Jsoup. Search is not offered: getSearchUrl is
 * null, so loadPage returns empty, and loadSearch returns null. parseHottest takes the list items
 * of the second, third and fourth div.main blocks and passes each group to parseItems. parseItems
 * builds a Result per item with a video URL assembled from the cleaned title and the thumbnail's
 * file name.
 */
package app.imageparser;

import app.model.Result;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 缩略图      div.main li  img[data-original] or img[src]
 * 视频标题    div.main li  a[href][title]
 * 视频URL    built from the title and the thumbnail file name
 */
public class FunnyJunkParser extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadSearch(String url, String q, int page) {
        return null;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> ret = new ArrayList<>();

        try {
            Connection connection = Jsoup.connect(url);
            Document document = connection.get();
            Element body = document.body();

            Elements wrapperElements = body.select("div.main");
            // Indexes 1 to 3 skip the first div.main. get throws if the page has fewer than four,
            // and the catch then returns whatever was added before.
            Elements imgElements1 = wrapperElements.get(1).select("li");
            Elements imgElements2 = wrapperElements.get(2).select("li");
            Elements imgElements3 = wrapperElements.get(3).select("li");
            ret.addAll(parseItems(imgElements1, url));
            ret.addAll(parseItems(imgElements2, url));
            ret.addAll(parseItems(imgElements3, url));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public String getBaseUrl() {
        return "https://funnyjunk.com/show/video/";
    }

    @Override
    public String getSearchUrl() {
        return null;
    }


    public List<Result> parseItems(Elements elements, String url) {
        List<Result> ret = new ArrayList<>();
        try {

            for (Element element : elements) {
                // An item without its link or image, or whose title is empty once cleaned, names no video.
                if (element.select("a[href]").isEmpty() || element.select("img").isEmpty()) continue;

                String title = element.select("a[href]").first().attr("title");
                String img = element.select("img").first().attr("data-original");

                if (StringUtils.isEmpty(img)) {
                    img = element.select("img").first()
                            .attr("src");
                }
                // An image at .../pics/abc123.jpg gives abc123: the last path part, cut at its
                // first dot.
                String[] imgParts = img.split("\\/");
                String strName = imgParts[imgParts.length - 1].split("\\.")[0];

                // Keeps spaces, ASCII letters, digits and CJK ideographs, capitalises the first
                // character and turns spaces into plus signs, so the title my cat! becomes My+cat.
                String urlTitle = capitalizeFirst(title.replaceAll("[^ a-zA-Z0-9\\u4E00-\\u9FA5]", "")).replaceAll(" ", "+");
                if (urlTitle.isEmpty()) continue;
                Result result = new Result();
                result.setThumb(img);
                result.setVideoName(title);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("funnyjunk");

                // With those values the URL ends in My+cat_abc123.mp4.
                String videoUrl = "https://1eu.funnyjunk.com/movies/" + urlTitle + "_" + strName + ".mp4";
                result.setUrl(videoUrl);
                result.setTag("Hottest");


                ret.add(result);
            }
        } catch (Exception e) {
            // One failing item ends the loop; items already added are kept.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; an empty title comes back
     * unchanged.
     */
    public final String capitalizeFirst(String title) {

        return title.isEmpty() ? title : title.substring(0, 1).toUpperCase() + title.substring(1);
    }
}
