/*
 * Scrapes file listings from one site with Jsoup for both search results and the trending page.
 * Both methods share the same per-link parsing and differ only in the tag they set, and in search
 * printing each item. For each a.fileName link the code builds a download URL from the page's file
 * id, takes the thumbnail, reads the size from the first span and the name from the last div, and
 * fills a Result. The search URL holds a query slot and a page-number slot.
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

public class MirchiStatusSource extends BaseVideoParser<Result> {
    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        List<Result> list = new ArrayList<>();
        Document doc;
        String videoName;
        String thumb;
        String size;
        String source;
        String[] dividedLink;
        try {
            doc = Jsoup.connect(url).get();
            Elements el = doc.select("a.fileName");
            for (int i = 0; i < el.size(); i++) {
                Result result = new Result();
                Element content = el.get(i);
                // An entry without the span or div holding its size and name is skipped.
                if (content.selectFirst("span") == null || content.selectFirst("div") == null) continue;
                String href = content.attr("href");
                dividedLink = href.split("/");
                // The last path segment with ".html" removed is taken as the file id; e.g. a link
                // ending in "/clip42.html" puts "clip42" at the end of the download URL.
                source = "https://mirchistatus.com/files/download/id/".concat(dividedLink[dividedLink.length - 1].replace(".html", ""));
                thumb = content.select("img").attr("abs:src");
                size = content.selectFirst("span").text();
                // The name is the own text of the last matching div, leaving out text inside its
                // child elements; the check above makes sure a div exists, so last() finds one.
                videoName = content.select("div").select("div").last().ownText();
                result.setUrl(source);
                // The argument is a regular expression, and the name is cut at its first match;
                // e.g. "Song.mp4" becomes "Song".
                result.setVideoName(videoName.split(".mp4")[0]);
                result.setThumb(thumb);
                result.setSize(size);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("mirchistatus");
                result.setTag(query);
                // Prints each search result to standard output.
                logLine(result.toString());
                list.add(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> list = new ArrayList<>();
        Document doc;
        String videoName;
        String thumb;
        String size;
        String source;
        String[] dividedLink;
        try {
            doc = Jsoup.connect(url).get();
            Elements el = doc.select("a.fileName");
            for (int i = 0; i < el.size(); i++) {
                Result result = new Result();
                Element content = el.get(i);
                // An entry without the span or div holding its size and name is skipped.
                if (content.selectFirst("span") == null || content.selectFirst("div") == null) continue;
                String href = content.attr("href");
                dividedLink = href.split("/");
                source = "https://mirchistatus.com/files/download/id/".concat(dividedLink[dividedLink.length - 1].replace(".html", ""));
                thumb = content.select("img").attr("abs:src");
                size = content.selectFirst("span").text();
                // Same name extraction as in loadSearch: the own text of the last matching div.
                videoName = content.select("div").select("div").last().ownText();
                result.setUrl(source);
                result.setVideoName(videoName.split(".mp4")[0]);
                result.setThumb(thumb);
                result.setSize(size);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("mirchistatus");
                result.setTag("Hottest");
                list.add(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public final void logLine(String line) {
        System.out.println(line);
    }

    @Override
    public String getBaseUrl() {
        return "https://mirchistatus.com/videostatus/Hindi+Status/new2old/1.html";
    }

    @Override
    public String getSearchUrl() {
        return "https://mirchistatus.com/files/search/find/%1$s/page/%2$d";
    }
}
