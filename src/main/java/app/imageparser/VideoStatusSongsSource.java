/*
 * Loads trending and searched videos from one JSON API that answers form posts. Each entry becomes
 * a Result through ItemMapper, and its video and thumbnail URLs are then set from the entry id.
 * loadPage wraps loadSearch with the inherited per-query load flag, the elapsed-time check with
 * its analytics events, and the optional inherited filter. The trend and search endpoints and the
 * media URLs sit on a host read from the video.status.songs.host system property on every call,
 * with a built-in default. Search sends the page number, while the trending call always asks for
 * page 1.
 */
package app.imageparser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pririrel.statussaver.MApp;

import app.ads.AnalyticsLogger;
import app.model.MediaEnvelope;
import app.model.Result;
import app.util.HttpClientProvider;
import app.util.ItemMapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VideoStatusSongsSource extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadPage(String query, int page) {
        long timeBegin = System.currentTimeMillis();
        // A query already marked false is not fetched again; a successful load leaves the flag
        // untouched, so later pages of the same query still load.
        if (getLoadFlags().get(query) != null) {
            boolean canLoad = getLoadFlags().get(query);
            if (!canLoad) {
                return new ArrayList<Result>();
            }
        }
        List<Result> result = loadSearch(getSearchUrl(), query, page);
        long timeEnd = System.currentTimeMillis();
        // Truncated to whole seconds: 10999 ms gives 10 and is logged as success, while 11000 ms
        // gives 11 and is logged as failure.
        long elapsedSeconds = (timeEnd - timeBegin) / 1000;
        // A null result, from a request or parse error or an empty reply, and an empty list both
        // end the query here.
        if (result == null || result.size() == 0) {
            getLoadFlags().put(query, false);
            // Unlike the other sources, every failure logs an event: the name ending in _1 when
            // FlagStore.isSet("load_trend_fail") is false, followed by FlagStore.setFlag with that key,
            // otherwise the name without _1.
            if (flags.FlagStore.isSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25", query, getSearchUrl());
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<Result>();
        }
        // loads slower than 10 seconds are reported as failures
        if (elapsedSeconds > 10) {
            if (flags.FlagStore.isSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25", query, getSearchUrl());
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u5931\u8d25_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_fail");
            }
        } else {
            // Mirrors the failure branch: the first success logs the _1 name and sets the flag,
            // and later successes log the plain name.
            if (flags.FlagStore.isSet("load_trend_success")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u6210\u529f", query, getSearchUrl());
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("\u89c6\u9891\u52a0\u8f7d\u6210\u529f_1", query, getSearchUrl());
                flags.FlagStore.setFlag("load_trend_success");
            }
        }
        // The filter runs only on lists that passed the checks above, and a null result from it
        // becomes an empty list.
        if (filter != null) {
            result = filter.filter(result);
        }
        return result == null ? new ArrayList<Result>() : result;
    }

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> result = new ArrayList<>();
        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
        // The pwd and pkg fields are fixed and sent on every request; pn set to 1 asks for the
        // first page only.
        formBuilder.add("pwd", "YOUR_API_PASSWORD");
        formBuilder.add("pkg", "com.pkg.id.here");
        formBuilder.add("pn", "1");
        okhttp3.FormBody formBody = formBuilder.build();
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBody);
        okhttp3.Request request = requestBuilder.build();
        MediaEnvelope response;
        try {
            String resultStr = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Gson gson = new Gson();
            Type responseType = new TypeToken<MediaEnvelope>() {
            }.getType();
            response = gson.fromJson(resultStr, responseType);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in sending, reading or parsing returns null rather than an empty list.
            return null;
        }
        if (response == null || response.getEntries() == null || response.getEntries().size() == 0) {
            return null;
        }
        for (MediaEnvelope.BannerEntry entry :
                response.getEntries()) {
            // ItemMapper fills the item from the entry; the tag, URL, thumbnail and source set
            // next replace whatever it put there.
            Result item = ItemMapper.fromBannerEntry(entry);
            item.setTag("Hottest");
            // Media paths are built from the entry id; e.g. id 57 gives ".../res/video/57.mp4" and
            // ".../res/videothum/57.jpg" on the configured host.
            item.setUrl("http://" + System.getProperty("video.status.songs.host", "203.0.113.20") + "/app/VideoStatus/res/video/" + entry.getId() + ".mp4");
            item.setThumb("http://" + System.getProperty("video.status.songs.host", "203.0.113.20") + "/app/VideoStatus/res/videothum/" + entry.getId() + ".jpg");
            item.setSource("Video_Status_Songs");
            result.add(item);
        }
        return result;
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        List<Result> result = new ArrayList<>();
        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
        formBuilder.add("pwd", "YOUR_API_PASSWORD");
        formBuilder.add("pkg", "com.pkg.id.here");
        formBuilder.add("searchWord", query);
        // The page number is sent as text; e.g. page 3 becomes "3".
        formBuilder.add("pn", page + "");
        okhttp3.FormBody formBody = formBuilder.build();
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBody);
        okhttp3.Request request = requestBuilder.build();
        MediaEnvelope response;
        try {
            String resultStr = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Gson gson = new Gson();
            Type responseType = new TypeToken<MediaEnvelope>() {
            }.getType();
            response = gson.fromJson(resultStr, responseType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // As in parseHottest, an empty or unreadable reply returns null, which loadPage treats as
        // a finished query.
        if (response == null || response.getEntries() == null || response.getEntries().size() == 0) {
            return null;
        }
        for (MediaEnvelope.BannerEntry entry :
                response.getEntries()) {
            Result item = ItemMapper.fromBannerEntry(entry);
            item.setTag(query);
            item.setUrl("http://" + System.getProperty("video.status.songs.host", "203.0.113.20") + "/app/VideoStatus/res/video/" + entry.getId() + ".mp4");
            item.setThumb("http://" + System.getProperty("video.status.songs.host", "203.0.113.20") + "/app/VideoStatus/res/videothum/" + entry.getId() + ".jpg");
            item.setSource("Video_Status_Songs");
            result.add(item);
        }
        return result;
    }

    @Override
    public String getBaseUrl() {
        // The host is read on each call, so setting the property later changes where later
        // requests go.
        return "http://" + System.getProperty("video.status.songs.host", "203.0.113.20") + "/app/VideoStatus/script/V1/appGetTrendVideoList.php";
    }

    @Override
    public String getSearchUrl() {
        return "http://" + System.getProperty("video.status.songs.host", "203.0.113.20") + "/app/VideoStatus/script/V1/appSearchVideoList.php";
    }

}
