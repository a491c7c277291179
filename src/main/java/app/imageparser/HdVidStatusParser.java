/*
 * Scrapes the trending page of a status-video site with Jsoup; search is not offered, so loadPage
 * returns empty for this parser. Each div.megabox inside the entry content becomes one Result. The
 * title comes from the first paragraph, the thumbnail from an inline background-image style, the
 * size from the details text and the video link from a button. Parsing stops after 21 items, and
 * any exception prints and returns what was gathered.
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
 * 缩略图      div.megabox  div.flowplayer.no-brand.is-splash.is-paused.skin-custom.fp-slim.fp-playful  [style background-image]
 * 视频标题    p ownText()
 * 视频大小    div.videodetails text()
 * 视频URL      div.megabox    p.megapos   a.mybutton[href]
 */
public class HdVidStatusParser extends BaseVideoParser<Result> {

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
            Elements wrapperElements = body.select("div.entry-content");
            Elements megaBoxes = wrapperElements.select("div.megabox");
            for (Element selectedMegaBox : megaBoxes) {
                Result result = new Result();
                Element contentElement = selectedMegaBox.select("p").first();
                // first returns null when a box has no paragraph, and the resulting exception ends
                // the whole parse.
                String title = contentElement.ownText();

                Elements thumbnailElement = selectedMegaBox.select("div.flowplayer.no-brand.is-splash.is-paused.skin-custom.fp-slim.fp-playful");
                String thumbnail = thumbnailElement.attr("style");
                // An item without the background image names no thumbnail and is skipped.
                if (!thumbnail.contains("background-image: url(")) continue;
                // For example, the style background-image: url(a/b.jpg); gives a/b.jpg, the text
                // between url( and the next ).
                thumbnail = thumbnail.split("background-image: url\\(")[1].split("\\)")[0];

                Element infoElement = selectedMegaBox.select("div.videodetails").first();

                // Text such as Size: 5 MB splits at the colon, and the second part, with its
                // leading space, becomes the size. Text without a colon gives an empty size.
                String[] info = infoElement.text().split(":");
                String videoSize = info.length > 1 ? info[1] : "";

                Elements videoUrlElement = selectedMegaBox.select("p.megapos");
                String videoUrlFinal = videoUrlElement.select("a.mybutton").attr("href");

                result.setThumb(thumbnail);
                result.setSize(videoSize);
                result.setVideoName(title);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("hdvidstatus");
                result.setUrl(videoUrlFinal);
                result.setTag("Hottest");
                ret.add(result);
                // The check runs after adding, so up to 21 items are kept.
                if (ret.size() > 20) {
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public String getBaseUrl() {
        return "https://hdvidstatus.com/";
    }

    @Override
    public String getSearchUrl() {
        return null;
    }
}
