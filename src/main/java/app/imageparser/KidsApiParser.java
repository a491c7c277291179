/*
 * Loads trending and search video lists from one JSON API by POSTing OkHttp forms and decoding the
 * reply with Gson into SearchResponse. parseHottest asks fetchPage for pages 1 through 7 and joins
 * whatever comes back. loadSearch passes straight to fetchSearch, which adds the search term to
 * the same form. loadPage is overridden without URL formatting, and its analytics differ: the
 * first failure or success logs the suffixed event and sets the flag, and every later one logs the
 * plain event. Both fetch methods return null on a network, parse or empty-reply failure.
 */
package app.imageparser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pririrel.statussaver.MApp;

import app.ads.AnalyticsLogger;
import flags.FlagStore;
import app.model.Result;
import app.model.SearchResponse;
import app.util.HttpClientProvider;
import app.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KidsApiParser extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadPage(String q, int page) {
        List<Result> res = null;
        long startTime = System.currentTimeMillis();

        //avoid redundant request
        if (getLoadFlags().get(q) != null && !getLoadFlags().get(q)) {
            return new ArrayList<>();
        }

        res = loadSearch(getSearchUrl(), q, page);

        long endTime = System.currentTimeMillis();
        long diff = (endTime - startTime) / 1000;
        if (res == null || res.size() == 0) {
            // Only an empty or failed reply stops a query; a successful one is never marked done,
            // so paging continues until a page returns nothing.
            getLoadFlags().put(q, false);

            // Once the flag is set, each further failure is logged under the unsuffixed event
            // name, so this parser reports every failure, not only the first.
            if (FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败",
                        q, getSearchUrl());
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        q, getSearchUrl());
                FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<Result>();
        } else if (diff > 10) {
            // Loads of more than 10 whole seconds count as failures but still return their items.
            if (FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败",
                        q, getSearchUrl());
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        q, getSearchUrl());
                FlagStore.setFlag("load_trend_fail");
            }
        } else {
            if (FlagStore.isFlagSet("load_trend_success")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载成功",
                        q, getSearchUrl());
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载成功_1",
                        q, getSearchUrl());
                FlagStore.setFlag("load_trend_success");
            }
        }

        if (filter != null) {
            res = filter.filter(res);
        }
        return res == null ? new ArrayList<Result>() : res;
    }

    @Override
    public List<Result> parseHottest(String url) {

        List<Result> data = new ArrayList<>();

        // The seven requests run one after another, so the total wait adds up across pages. A page
        // that fails returns null and is skipped, and the other pages still load.
        for (int i = 1; i < 8; i++) {
            List<Result> pageItems = fetchPage(url, i);
            if (pageItems != null && pageItems.size() > 0) {
                data.addAll(pageItems);
            }

        }
        return data;
    }

    /**
     * Returns one page of items tagged Hottest, or null when the request, its body or the JSON
     * fails or the list is empty.
     */
    public List<Result> fetchPage(String url, int page) {

        List<Result> res = new ArrayList<>();
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        builder.add("token", "YOUR_API_TOKEN");
        builder.add("package", "YOUR_APP_PACKAGE");
        builder.add("page", page + "");
        okhttp3.FormBody formBody = builder.build();

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBody);
        okhttp3.Request request = requestBuilder.build();

        SearchResponse response = null;
        try {
            // execute blocks until the server answers; a missing body throws and is caught below.
            String jsonOutput = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Gson gson = new Gson();
            Type responseType = new TypeToken<SearchResponse>() {
            }.getType();
            response = gson.fromJson(jsonOutput, responseType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (response == null || response.getItems() == null || response.getItems().size() == 0) {
            return null;
        }
        for (SearchResponse.SearchItem item : response.getItems()) {
            Result result = new Result();
            result.setTag("Hottest");
            result.setType(2);
            result.setStatus("wait");
            result.setThumb(item.getThumb());
            result.setVideoName(item.getVideoName());
            result.setUrl(item.getUrl());
            result.setSource("ALL_Status");
            res.add(result);
        }
        Logger.logError("AllStatusAppParser", "list = " + res.size());
        return res;
    }

    @Override
    public List<Result> loadSearch(String url, String q, int page) {
        return fetchSearch(url, q, page);
    }

    /**
     * Sends the same form as fetchPage plus the search field, and tags each item with the search
     * term instead of Hottest.
     */
    public List<Result> fetchSearch(String dataUrl, String searchName, int page) {
        List<Result> res = new ArrayList<>();
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        builder.add("token", "YOUR_API_TOKEN");
        builder.add("package", "YOUR_APP_PACKAGE");
        builder.add("page", page + "");
        builder.add("search", searchName);

        okhttp3.FormBody formBody = builder.build();

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(dataUrl);
        requestBuilder.post(formBody);
        okhttp3.Request request = requestBuilder.build();

        SearchResponse response = null;
        try {
            String jsonOutput = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Gson gson = new Gson();
            Type responseType = new TypeToken<SearchResponse>() {
            }.getType();
            response = gson.fromJson(jsonOutput, responseType);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("AllStatusAppParser", " e.printStackTrace(); = " + e.getMessage());
            return null;
        }

        if (response == null || response.getItems() == null || response.getItems().size() == 0) {
            return null;
        }
        for (SearchResponse.SearchItem item : response.getItems()) {
            Result result = new Result();
            result.setTag(searchName);
            result.setType(2);
            result.setStatus("wait");
            result.setThumb(item.getThumb());
            result.setVideoName(item.getVideoName());
            result.setUrl(item.getUrl());
            result.setSource("ALL_Status");
            res.add(result);
        }
        return res;
    }


    @Override
    public String getBaseUrl() {
        // Trending and search share this endpoint; the form's search field is the only difference
        // between the two requests.
        return "http://www.kids2win.com/api/getVideos";
    }


    @Override
    public String getSearchUrl() {
        return "http://www.kids2win.com/api/getVideos";
    }
}
