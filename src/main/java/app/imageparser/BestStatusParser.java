/*
 * Scrapes a status-video site with Jsoup. loadSearch reads the search result page for a query and
 * parseHottest reads the featured block of the home page. Both turn each link into a Result of
 * type 2 with status wait, whose download URL is built from a path segment of the link. Network
 * errors are printed and leave the list as built so far, which the base class treats as a failure
 * when it is empty.
 */
package app.imageparser;

import app.model.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
 * 缩略图      a.fileName img[abs:src]
 * 视频标题    a.fileName div div ownText()
 * 视频大小    a.fileName div div span text()
 * 视频URL     a.fileName[href]
 */
public class BestStatusParser extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadSearch(String url, String q, int page) {
        List<Result> res = new ArrayList<>();
        try {
            Connection connection = Jsoup.connect(url);
            Document document = connection.get();

            //extract major html part of the web content
            Elements elements = document.select("a.fileName");
            for (Element ele : elements) {
                Result result = new Result();
                // For an href like /a/b/c, split gives an empty string, a, b and c, so index 2
                // takes b, the part appended after /files/download/id/.
                String videoUrl = "https://beststatusvideo.com/" + "/files/download/id/".concat(ele.attr("href").split("/")[2]);
                String thumb = ele.select("img").attr("abs:src");
                // The last matched div holds the title as its own text and the spans with the
                // details; its third span is the size.
                Element videoInfo = ele.select("div").select("div").last();
                String videoTitle = videoInfo.ownText();
                String videoSize = videoInfo.select("span").get(2).text();
                result.setSize(videoSize);
                result.setThumb(thumb);
                // Drops everything from the first .mp4 on, so Sunset.mp4 extra becomes Sunset.
                result.setVideoName(videoTitle.split(".mp4")[0]);
                result.setUrl(videoUrl);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("beststatusvideo");
                result.setTag(q);
                res.add(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> res = new ArrayList<>();
        try {
            Connection connection = Jsoup.connect(url);
            Document document = connection.get();
            Elements hotThumbElements = document.select("div.featured > div.fl img.flThumb");
            for (int i = 0; i < hotThumbElements.size(); i++) {
                Result result = new Result();
                // Three parent steps climb from the thumbnail image to the enclosing link; its
                // href, first span and image title describe the item.
                Element hotLink = hotThumbElements.get(i).parent().parent().parent();
                String videoUrl = url + "/files/download/id/".concat(hotLink.attr("href").split("/")[2]);
                // The image src is appended to the base URL as a relative path.
                String thumbUrl = url.concat(hotLink.select("img").attr("src"));
                String size = hotLink.selectFirst("span").text();
                String title = hotLink.select("img").attr("title");
                result.setUrl(videoUrl);
                result.setVideoName(title);
                result.setThumb(thumbUrl);
                result.setSize(size);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("beststatusvideo");
                result.setTag("Hottest");
                res.add(result);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getBaseUrl() {
        return "https://beststatusvideo.com/";
    }

    @Override
    public String getSearchUrl() {
        // Has both placeholders, so loadPage keeps paging through results until a page comes back
        // empty.
        return "https://beststatusvideo.com/files/search/find/%1$s/page/%2$d";
    }
}
