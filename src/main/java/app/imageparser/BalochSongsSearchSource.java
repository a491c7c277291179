/*
 * Searches a remote video API by keyword and turns its JSON entries into Result items. loadPage
 * guards each query with the inherited load-flag map and calls loadSearch with the fixed search
 * URL. It then logs one-time analytics events, keyed by FlagStore flags, for failure or success,
 * and passes the list through the inherited filter when one is set. loadSearch posts the query as
 * a form field, parses the reply with Gson, and prefixes each relative thumb and video path with
 * the site's public root. There is no trending listing: parseHottest and getBaseUrl return null.
 */
package app.imageparser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pririrel.statussaver.MApp;

import app.ads.AnalyticsLogger;
import app.model.BalochSongsResponse;
import app.model.Result;
import app.util.HttpClientProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BalochSongsSearchSource extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadPage(String query, int page) {
        long timeBegin = System.currentTimeMillis();
        // A query whose flag is false has already loaded or failed, so it returns an empty list
        // without a request; a query with no flag yet goes ahead.
        if (getLoadFlags().get(query) != null) {
            boolean canLoad = getLoadFlags().get(query);
            if (!canLoad) {
                return new ArrayList<Result>();
            }
        }
        List<Result> result = loadSearch(getSearchUrl(), query, page);
        long timeEnd = System.currentTimeMillis();
        // Integer division truncates, so 10999 ms gives 10 and counts as fast, while 11000 ms
        // gives 11 and is reported as a failure below.
        long elapsedSeconds = (timeEnd - timeBegin) / 1000;
        // loadSearch returns null on a request or parse error or an empty reply; each of these
        // cases closes the query and returns an empty list, never null.
        if (result == null || result.size() == 0) {
            getLoadFlags().put(query, false);
            // The event is logged at most once while its FlagStore flag stays set, whatever the
            // query.
            if (!flags.FlagStore.isSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<Result>();
        }
        // loads slower than 10 seconds are reported as failures
        if (elapsedSeconds > 10) {
            if (!flags.FlagStore.isSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_fail");
            }
        } else {
            if (!flags.FlagStore.isSet("load_trend_success")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u6210\u529f_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_success");
            }
        }
        // The search takes no page number, so a query has one page and is finished once loaded.
        getLoadFlags().put(query, false);
        if (filter != null) {
            result = filter.filter(result);
        }
        return result == null ? new ArrayList<Result>() : result;
    }

    @Override
    public List<Result> parseHottest(String url) {
        return null;
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        // The page argument is not sent; the API receives only the keyword.
        List<Result> result = new ArrayList<>();
        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
        formBuilder.add("keyword", query);
        okhttp3.FormBody formBody = formBuilder.build();
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBody);
        okhttp3.Request request = requestBuilder.build();
        BalochSongsResponse response;
        try {
            // Any failure here, including a missing body, is caught below and turns into a null
            // return.
            String resultStr = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Gson gson = new Gson();
            Type responseType = new TypeToken<BalochSongsResponse>() {
            }.getType();
            response = gson.fromJson(resultStr, responseType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (response == null || response.getEntries() == null || response.getEntries().size() == 0) {
            return null;
        }
        for (BalochSongsResponse.BalochSongEntry entry :
                response.getEntries()) {
            Result item = new Result();
            item.setTag(query);
            // Entry paths are relative, so each is joined onto the same public root; e.g. a thumb
            // "/img/a.jpg" becomes the root followed by "/img/a.jpg".
            item.setThumb("http://balochsongs.com/islam/public" + entry.getThumb());
            item.setVideoName(entry.getVideoName());
            item.setType(2);
            item.setStatus("wait");
            item.setUrl("http://balochsongs.com/islam/public" + entry.getUrl());
            item.setSize(entry.getSize());
            item.setSource("Islamic_Video_Status_2019");
            result.add(item);
        }
        return result;
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public String getSearchUrl() {
        return "http://balochsongs.com/islam/public/index.php/api/search-video";
    }

}
