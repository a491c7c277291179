/*
 * Loads videos for one category from a JSON API by POSTing a form with OkHttp and reading the
 * reply with Gson. loadPage is overridden to skip the base class's URL formatting: it sends the
 * fixed search URL straight to loadSearch while keeping the stop marks, one-time analytics and
 * filtering. Only the query Islamic Dua produces a request; any other query returns an empty list,
 * which loadPage then marks as finished. There is no trending list: parseHottest returns null,
 * which loadHottest logs as a failure and replaces with an empty list.
 */
package app.imageparser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pririrel.statussaver.MApp;

import app.ads.AnalyticsLogger;
import flags.FlagStore;
import app.model.Result;
import app.model.ResultGroup;
import app.util.HttpClientProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DuaParser extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadPage(String q, int page) {

        List<Result> res = null;
        long startTime = System.currentTimeMillis();

        //avoid redundant request
        if (getLoadFlags().get(q) != null && !getLoadFlags().get(q)) {
            return new ArrayList<>();
        }

        // loadSearch does not send the page number, so every page asks for the same list. Unlike
        // the base loadPage, a successful query is never marked done, so only an empty reply stops
        // further pages.
        res = loadSearch(getSearchUrl(), q, page);

        long endTime = System.currentTimeMillis();
        long diff = (endTime - startTime) / 1000;
        if (res == null || res.size() == 0) {
            getLoadFlags().put(q, false);

            if (!FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        q, getSearchUrl());
                FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<Result>();
        } else if (diff > 10) {
            if (!FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        q, getSearchUrl());
                FlagStore.setFlag("load_trend_fail");
            }
        } else {
            if (!FlagStore.isFlagSet("load_trend_success")) {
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
    public List<Result> loadSearch(String url, String q, int page) {
        List<Result> ret = new ArrayList<Result>();
        // Other queries skip the request and return the empty list.
        if ("Islamic Dua".equals(q)) {


            okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
            builder.add("category_name", "Dua");
            builder.add("secure_token_key", "YOUR_SECURE_TOKEN_KEY");
            okhttp3.FormBody formBody = builder.build();

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(formBody);
            okhttp3.Request request = requestBuilder.build();

            ResultGroup response = null;
            try {
                // execute blocks until the reply arrives. A network error, a missing body or bad
                // JSON is caught and gives null.
                String jsonOutput = HttpClientProvider.getClient().newCall(request).execute().body().string();
                Gson gson = new Gson();
                Type responseType = new TypeToken<ResultGroup>() {
                }.getType();
                response = gson.fromJson(jsonOutput, responseType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // A null return also reaches loadPage, which treats it like an empty list and marks
            // the query done.
            if (response == null ||
                    response.getItems() == null ||
                    response.getItems().size() == 0) {
                return null;
            }
            for (ResultGroup.GroupItem item : response.getItems()) {
                Result result = new Result();
                result.setTag(q);
                result.setType(2);
                result.setStatus("wait");
                // The reply's fields are mapped crosswise: id becomes the thumbnail, source
                // becomes the name and label becomes the video URL.
                result.setThumb(item.getId());
                result.setVideoName(item.getSource());
                result.setUrl(item.getLabel());
                result.setSource("Dua_Video_Status");
                ret.add(result);
            }
        }


        return ret;
    }

    @Override
    public List<Result> parseHottest(String url) {
        return null;
    }


    @Override
    public String getBaseUrl() {
        return " http://granddubaitours.com";
    }


    @Override
    public String getSearchUrl() {
        return "http://advaitinfotech.com/api/operations_update/getvideo";
    }
}
