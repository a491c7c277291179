/*
 * Fetches a fixed video list from a JSON API for the single category "Islamic" and maps each entry
 * to a Result. loadPage wraps loadSearch with the inherited per-query load flag, elapsed-time
 * analytics logged once per FlagStore flag, and the optional inherited filter. The host comes from
 * the islamic.video.host system property, with a built-in default. The request carries no keyword:
 * the form always sends the same package and slug, and parseHottest and getBaseUrl return null.
 */
package app.imageparser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pririrel.statussaver.MApp;

import app.ads.AnalyticsLogger;
import app.model.IslamicVideoResponse;
import app.model.Result;
import app.util.HttpClientProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class IslamicVideoSource extends BaseVideoParser<Result> {
    @Override
    public List<Result> loadPage(String query, int page) {
        long timeBegin = System.currentTimeMillis();
        // A false flag means the query already failed and is skipped with an empty list; a
        // successful load never sets the flag, so the same query fetches again on each call.
        if (getLoadFlags().get(query) != null) {
            boolean canLoad = getLoadFlags().get(query);
            if (!canLoad) {
                return new ArrayList<>();
            }
        }
        List<Result> result = loadSearch(getSearchUrl(), query, page);
        long timeEnd = System.currentTimeMillis();
        // Truncating division: 10999 ms counts as 10 seconds and is a success, while 11000 ms
        // counts as 11 and is logged as a failure.
        long elapsedSeconds = (timeEnd - timeBegin) / 1000;
        // Any query other than "Islamic" gets an empty list from loadSearch, so it lands here, is
        // marked false and is not requested again.
        if (result == null || result.size() == 0) {
            getLoadFlags().put(query, false);
            if (!flags.FlagStore.isSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<>();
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
        // filter may itself return null; the return below maps that to an empty list.
        if (filter != null) {
            result = filter.filter(result);
        }
        return result == null ? new ArrayList<>() : result;
    }

    @Override
    public List<Result> parseHottest(String url) {
        return null;
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        // only the "Islamic" category is served by this source
        List<Result> result = new ArrayList<>();
        if ("Islamic".equals(query)) {
            okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
            // Both form fields are fixed, so neither the query nor the page number reaches the
            // server.
            formBuilder.add("package_name", "com.example.videostatus");
            formBuilder.add("slug", "islamic-video-status");
            okhttp3.FormBody formBody = formBuilder.build();
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(formBody);
            okhttp3.Request request = requestBuilder.build();
            IslamicVideoResponse response;
            try {
                String resultStr = HttpClientProvider.getClient().newCall(request).execute().body().string();
                Gson gson = new Gson();
                Type responseType = new TypeToken<IslamicVideoResponse>() {
                }.getType();
                response = gson.fromJson(resultStr, responseType);
            } catch (Exception e) {
                e.printStackTrace();
                // Network or JSON failures return null, which loadPage treats like an empty reply.
                return null;
            }
            if (response == null || response.getEntries() == null || response.getEntries().size() == 0) {
                return null;
            }
            for (IslamicVideoResponse.IslamicVideoEntry entry :
                    response.getEntries()) {
                Result item = new Result();
                item.setTag(query);
                item.setType(2);
                item.setStatus("wait");
                // Thumb and video URLs are used as the API gives them, with no prefix added.
                item.setThumb(entry.getThumb());
                item.setVideoName(entry.getName());
                item.setUrl(entry.getUrl());
                item.setSource("Islamic_Video");
                result.add(item);
            }
            return result;
        }
        return result;
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public String getSearchUrl() {
        // The host is read on every call, so changing the system property redirects later
        // requests.
        return "http://" + System.getProperty("islamic.video.host", "203.0.113.10") + "/api/video-list";
    }


}
