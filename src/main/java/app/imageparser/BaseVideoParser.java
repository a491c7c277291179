/*
 * Base for parsers that fetch lists of videos. Subclasses supply a trending URL, a search URL
 * template and the scraping. loadHottest and loadPage wrap that work with timing, one-time
 * analytics events, the shared filter and an empty-list fallback. loadHottest passes getBaseUrl to
 * parseHottest, while loadPage formats getSearchUrl with the query and page and passes the result
 * to loadSearch. loadFlags records queries that returned nothing or have only one page, so later
 * loadPage calls for them return empty without a request until clearFlag removes the mark.
 */
package app.imageparser;

import android.text.TextUtils;

import app.ads.AnalyticsLogger;
import app.filter.MediaFilter;
import app.filter.StatusFilter;
import flags.FlagStore;

import com.pririrel.statussaver.MApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseVideoParser<T> {

    /**
     * Applied to every non-empty result in both load methods; setting it to null returns the
     * parser's list unfiltered.
     */
    public MediaFilter filter = StatusFilter.getInstance();
    public String url;
    public String pageUrl;

    /**
     * Per-query switch read by loadPage: an absent key means the query may be fetched and false
     * means stop; this class never stores true.
     */
    public Map<String, Boolean> loadFlags = new HashMap<>();

    public Map<String, Boolean> getLoadFlags() {
        return loadFlags;
    }

    public List<T> loadHottest() {
        List<T> res = null;

        long startTime = System.currentTimeMillis();

        url = getBaseUrl();
        res = parseHottest(url);

        long endTime = System.currentTimeMillis();
        // Elapsed whole seconds. Integer division turns 10.9 s into 10, so only loads of 11 s or
        // more take the slow branch below.
        long diff = (endTime - startTime) / 1000;

        //add the logic to log the loading and not loading status of the trending videos.
        if (res == null || (res.size() == 0)) {
            // Each event is logged only while its FlagStore flag is unset, so failure and success
            // are each reported once while the flag stays set.
            if (!FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        "hottest", url);
                FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<T>();
        } else if (diff > 10) {
            if (!FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        "hottest", url);
                FlagStore.setFlag("load_trend_fail");
            }
        } else {
            if (!FlagStore.isFlagSet("load_trend_success")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载成功_1",
                        "hottest", url);
                FlagStore.setFlag("load_trend_success");
            }
        }
        if (filter != null) {
            res = filter.filter(res);
        }
        return res == null ? new ArrayList<T>() : res;
    }

    public List<T> loadPage(String q, int page) {
        List<T> res = null;
        long startTime = System.currentTimeMillis();

        //avoid redundant request
        if (loadFlags.get(q) != null && !loadFlags.get(q)) {
            return new ArrayList<>();
        }

        String baseUrl = getSearchUrl();
        // Parsers whose search URL is null or empty offer no search, so loadPage always returns
        // empty for them.
        if (TextUtils.isEmpty(baseUrl)) {
            return new ArrayList<>();
        }

        if (page <= 0) {
            page = 1;
        }

        try {
            // For example, a template ending in find/%1$s/page/%2$d with q love and page 2 gives
            // find/love/page/2. A template with only %1$s ignores the page. A malformed template
            // throws and yields an empty list.
            pageUrl = String.format(baseUrl, q, page);
        } catch (Exception e) {
            return new ArrayList<>();
        }

        res = loadSearch(pageUrl, q, page);

        long endTime = System.currentTimeMillis();
        long diff = (endTime - startTime) / 1000;
        if (res == null || res.size() == 0) {
            // An empty page ends the query, so later pages for q are skipped.
            loadFlags.put(q, false);

            if (!FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        q, pageUrl);
                FlagStore.setFlag("load_trend_fail");
            }
            return new ArrayList<T>();
        } else if (diff > 10) {
            if (!FlagStore.isFlagSet("load_trend_fail")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载失败_1",
                        q, pageUrl);
                FlagStore.setFlag("load_trend_fail");
            }
        } else {
            if (!FlagStore.isFlagSet("load_trend_success")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("视频加载成功_1",
                        q, pageUrl);
                FlagStore.setFlag("load_trend_success");
            }
        }

        // search URLs without a page placeholder have only one page
        if (!baseUrl.contains("%2$d")) {
            // After the first successful page such a query is marked false, so a request for page
            // 2 returns empty without fetching.
            loadFlags.put(q, false);
        }

        if (filter != null) {
            res = filter.filter(res);
        }

        return res == null ? new ArrayList<T>() : res;
    }

    /**
     * Removes q's stop mark so the next loadPage for it fetches again.
     */
    public void clearFlag(String key) {
        if (loadFlags != null) {
            loadFlags.remove(key);
        }
    }

    /**
     * Fetches one search page from the already formatted url; q and page are passed so subclasses
     * can tag items or build their own request.
     */
    public abstract List<T> loadSearch(String url, String q, int page);

    public abstract String getBaseUrl();

    public abstract List<T> parseHottest(String url);

    public abstract String getSearchUrl();
}
