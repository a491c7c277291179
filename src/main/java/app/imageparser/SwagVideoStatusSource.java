/*
 * Scrapes a video-status website with Jsoup. parseHottest reads the grid of item cards on a
 * listing page. loadSearch treats the fetched page as a single video page: it first adds the main
 * video from the player, then each related item listed below it. Each card gives a download link,
 * a thumbnail and a title. Both methods print any exception and return whatever was collected so
 * far, which may be an empty list.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SwagVideoStatusSource extends BaseVideoParser<Result> {

    @Override
    public String getBaseUrl() {
        return "https://swagvideostatus.com/";
    }

    @Override
    public String getSearchUrl() {
        // %1$s takes the query. There is no page slot, so the page argument has no effect on this
        // site.
        return "https://swagvideostatus.com/search?search=%1$s";
    }

    @Override
    public List<Result> loadSearch(String urlString, String query, int page) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(urlString).get();
            // Each select narrows the previous match. attr gives the src of the first match that
            // has one, or an empty string when nothing matches, so a page without a player yields
            // an empty URL rather than an exception.
            String videoLink = document.select("section.mainContentv3")
                    .select("div.large-12.columns.inner-flex-video")
                    .select("video").select("source").attr("src");
            String videoName = document.select("section.content.content-with-sidebar.SinglePostStats")
                    .select("div.post-title").select("h4").text();
            // The lead entry gets no thumbnail and no tag, unlike the related entries added below.
            Result result = new Result();
            result.setVideoName(videoName);
            result.setType(2);
            result.setStatus("wait");
            result.setSource("swagvideostatus");
            result.setUrl(videoLink);
            videos.add(result);

            // The related block sits in a separate section from the main player, so the two
            // selections do not overlap.
            Elements postItems = document.select("section.content.content-with-sidebar.related")
                    .select("div.row.list-group").select("div.item");
            for (Element el : postItems) {
                // The download button's href is taken as the video URL, and the title attribute of
                // the heading link as the name.
                videoLink = el.select("a.button.downloadss").attr("href");
                String thumbLink = el.select("div.post-thumb").select("img").attr("src");
                videoName = el.select("h6").select("a").attr("title");

                result = new Result();
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("swagvideostatus");
                result.setUrl(videoLink);
                result.setTag(query);
                videos.add(result);
            }
        } catch (Exception e) {
            // Results added before the exception stay in the returned list.
            e.printStackTrace();
        }

        return videos;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(url).get();
            // The cards are taken from every list-group row on the page, not only from one
            // section.
            Elements videoElements = document.select("div.row.list-group").select("div.item");

            Result result;
            String videoLink;
            String thumbLink;
            String videoName;

            for (Element el : videoElements) {
                //Compile the details of the video
                videoLink = el.select("a.button.downloadss").attr("href");
                thumbLink = el.select("div.post-thumb").select("img").attr("src");
                // An empty string when the heading link is missing; the card is still added.
                videoName = el.select("h6").select("a").attr("title");

                result = new Result();
                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("swagvideostatus");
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
