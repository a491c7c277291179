/*
 * Tracks ad showings per calendar day in the "ad_prefer" store, using one key per formatted date
 * so each new day starts again from zero, and holds the interval and show limits as static fields
 * set once at class load.
 */
package app.prefs;

import android.content.Context;

import app.util.CommonUtils;
import app.util.PrefsStore;

public class AdPrefs {

    public static PrefsStore prefs = new PrefsStore("ad_prefer");

    public static long adIntervalMillis;
    public static int dailyShowLimit;
    public static int sessionShowLimit;

    static {
        adIntervalMillis = 5000L;
        dailyShowLimit = 3;
        sessionShowLimit = 5;
    }

    /**
     * 获取当天广告已展示次数
     */
    public static int getShowCount(Context context) {
        if (prefs != null) {
            // The key embeds today's formatted date, so on a new day no entry exists yet and the
            // count reads 0.
            String key = "ad_show_count_" + CommonUtils.formatDate(System.currentTimeMillis());
            return prefs.getInt(context, key, 0);
        }
        return 0;
    }

    /**
     * 广告展示次数 +1（当天）
     */
    public static void incrementShowCount(Context context) {
        if (prefs != null) {
            String key = "ad_show_count_" + CommonUtils.formatDate(System.currentTimeMillis());
            // Reads the current count through getShowCount, then writes it back plus one.
            int count = getShowCount(context);
            prefs.putInt(context, key, count + 1);
        }
    }
}
