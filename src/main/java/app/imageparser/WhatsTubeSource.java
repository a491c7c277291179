/*
 * Scrapes a video site with Jsoup. Both methods walk every article on a page, keep only the ones
 * holding a play-marked thumbnail block, and fetch each kept article's page to read its video
 * source URL. The two methods share every step and differ only in the tag: the query for search,
 * "Hottest" for the listing. This makes one extra request per kept article, and any exception
 * stops the loop and returns what was built so far.
 */
package app.imageparser;

import app.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WhatsTubeSource extends BaseVideoParser<Result> {

    @Override
    public String getBaseUrl() {
        // The listing page used for the hottest feed is a single fixed category.
        return "https://www.whatstube.com.br/categoria/videos/engracados/";
    }

    @Override
    public String getSearchUrl() {
        // The page number (%2$d) sits in the path and the query (%1$s) in the parameter.
        return "https://www.whatstube.com.br/page/%2$d/?s=%1$s";
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        List<Result> videos = new ArrayList<Result>();
        try {
            Document document = Jsoup.connect(url).get();
            Elements postItems = document.select("article");

            Result result;
            String urlToLoad;
            String videoName;
            String thumbLink;
            Document tempDoc;
            String videoLink;

            for (Element el : postItems) {
                // Articles without the play-marked thumbnail are skipped before any extra request
                // is made.
                if (el.select("div.thumb.post-list-thumb.wt-thumb-play").isEmpty())
                    continue;
                //otherwise
                result = new Result();
                // The first link in the article is treated as the post page.
                urlToLoad = el.select("a[href]").first().attr("href");
                thumbLink = el.select("img").first().attr("src");
                videoName = el.select("h3.post-title").text();

                // Blocking, one-by-one fetch of the post page.
                tempDoc = Jsoup.connect(urlToLoad).get();
                // An empty string when the post page has no source element; the Result is still
                // added with an empty URL.
                videoLink = tempDoc.select("source").attr("src");

                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("whatstube");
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
            Elements postItems = document.select("article");

            Result result;
            String urlToLoad;
            String videoName;
            String thumbLink;
            Document tempDoc;
            String videoLink;

            for (Element el : postItems) {
                // Same filter as in search, so only play-marked articles lead to extra requests.
                if (el.select("div.thumb.post-list-thumb.wt-thumb-play").isEmpty())
                    continue;
                //otherwise
                result = new Result();
                urlToLoad = el.select("a[href]").first().attr("href");
                thumbLink = el.select("img").first().attr("src");
                videoName = el.select("h3.post-title").text();

                // One blocking request per kept article, as in loadSearch.
                tempDoc = Jsoup.connect(urlToLoad).get();
                videoLink = tempDoc.select("source").attr("src");

                result.setThumb(thumbLink);
                result.setVideoName(videoName);
                result.setType(2);
                result.setStatus("wait");
                result.setSource("whatstube");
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
