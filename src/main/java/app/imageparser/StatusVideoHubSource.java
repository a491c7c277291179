/*
 * Scrapes a video site with Jsoup whose listing cards link to separate video pages. parseHottest
 * gathers three groups of cards from the home page (slider, blog and grid), and loadSearch takes
 * the blog cards from the second row of the search results. Both pass the cards to parseCards and
 * then tag every item. parseCards fetches each card's linked page to read the real video source,
 * so a listing costs one extra request per card.
 */
package app.imageparser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.model.Result;

public class StatusVideoHubSource extends BaseVideoParser<Result> {
    public final List<Result> parseCards(Elements el, String url) {
        Elements subEl;
        String imageUrl;
        String videoName;
        String videoUrl;
        List<Result> result = new ArrayList<>();
        try {
            // A card whose video page cannot be read is skipped; any other exception ends the
            // loop, and cards already added are returned.
            for (Element content : el) {
                subEl = content.select("div.col-md-3");
                subEl = subEl.select("a");
                // attr on Elements reads the first element carrying the attribute, resolved
                // against the page; an empty href makes the fetch below fail.
                videoUrl = subEl.attr("abs:href");
                subEl = content.select("div.card-image");
                subEl = subEl.select("img");
                // Thumbnails use src as written, not resolved, so a relative path stays relative.
                imageUrl = subEl.attr("src");
                videoName = content.select(".card-title").attr("title");
                // The title attribute is preferred; when it is missing or empty, the link text
                // under .card-title is used.
                if (TextUtils.isEmpty(videoName)) {
                    videoName = content.select(".card-title").select("a").text();
                }
                // the card links to a page holding the actual video source
                try {
                    // When the page has no video#player source, attr returns an empty string and
                    // the item keeps an empty URL.
                    videoUrl = Jsoup.connect(videoUrl).get().select("video#player").select("source").attr("src");
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                Result item = new Result();
                item.setThumb(imageUrl);
                item.setVideoName(videoName);
                item.setType(2);
                item.setStatus("wait");
                item.setSource("statusvideohub");
                item.setUrl(videoUrl);
                result.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> result = new ArrayList<>();
        Elements el;
        Document doc;
        try {
            doc = Jsoup.connect(url).get();
            el = doc.select("div.container");
            Elements sliderCards = el.select("div.section.text-center").select("div.features").select("div.slick-list.draggable")
                    .select("div.slick-track").select("div.col-md");
            Elements blogCards = el.select("div.section").select("div.row").select("div.col-md-12").select("div.card.card-plain.card-blog");
            Elements gridCards = el.select("div.section").select("div.row").select("div.col-md-3");
            // Groups are added in this order, so slider items come first, then blog cards, then
            // grid cards.
            result.addAll(parseCards(sliderCards, url));
            result.addAll(parseCards(blogCards, url));
            result.addAll(parseCards(gridCards, url));
            // parseCards leaves tags unset, so each caller tags its own items.
            for (Result item : result) {
                item.setTag("Hottest");
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        List<Result> result = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(url).get();
            Elements el = doc.select("div.section").select("div.col-md-8.col-md-offset-2");
            // get(1) throws when there are fewer than two rows; the catch below then returns the
            // empty list.
            el = el.select("div.row").get(1).select("div.card.card-plain.card-blog");
            result.addAll(parseCards(el, url));
            for (Result item : result) {
                item.setTag(query);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    @Override
    public String getBaseUrl() {
        return "https://www.statusvideohub.com/";
    }

    @Override
    public String getSearchUrl() {
        // The %1$s slot takes the query.
        return "https://www.statusvideohub.com/home/search?search_string=%1$s";
    }

}
