/*
 * Reads and writes app-wide settings kept in the "config_prefer" store: an open count, install
 * time, first-open and wifi-reminder flags, the auto-save switch and the time the user last left.
 * Some accessors pass a Context to the store and others don't, and each getter returns its own
 * fallback when the store is null. Notification state is not stored at all but read from the
 * system on each call.
 */
package app.prefs;

import androidx.core.app.NotificationManagerCompat;

import android.content.Context;
import android.os.Build;

import app.util.PrefsStore;

public class ConfigPrefs {

    public static PrefsStore prefs = new PrefsStore("config_prefer");

    public static int getEnterAppCount() {
        if (prefs != null) {
            // Nothing in this class writes "enter_app", so this only reports what other code
            // stored, or 0.
            return prefs.getInt("enter_app", 0);
        }
        return 0;
    }

    // install at
    public static long getInstallDate() {
        if (prefs != null) {
            return prefs.getLong("install_date");
        }
        return 0;
    }

    public static boolean isWifiRemindEnabled() {
        if (prefs != null) {
            return prefs.getBoolean("wifi_remind", true);
        }
        return true;
    }

    public static boolean isFirstOpen() {
        if (prefs != null) {
            return prefs.getBoolean("open_first", true);
        }
        return true;
    }

    /**
     * save app install date.
     */
    public static void saveInstallDate() {
        if (prefs != null) {
            // Each call overwrites the previous value, so the stored time is from the latest call,
            // not the first.
            prefs.putLong("install_date", System.currentTimeMillis());
        }
    }

    /**
     * 关闭 wifi 提醒
     */
    public static void disableWifiRemind() {
        if (prefs != null) {
            prefs.putBoolean("wifi_remind", false);
        }
    }

    /**
     * disable first open.
     */
    public static void disableFirstOpen() {
        if (prefs != null) {
            prefs.putBoolean("open_first", false);
        }
    }


    public static boolean isAutoSaveEnabled(Context context) {
        if (prefs != null) {
            // A missing key reads as false, while a null store returns true below, so the two
            // fallbacks differ.
            return prefs.getBoolean(context, "auto_save_switch", false);
        }
        return true;
    }

    public static boolean isNotificationEnabled(Context context) {
        // Below KITKAT the check is skipped and notifications are reported as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            return true;
        }
    }

    /**
     * get recent departure from app time.
     */
    public static long getRecentDepartureTime(Context context) {
        if (prefs != null) {
            // 没有记录时默认返回当前时间
            return prefs.getLong(context, "recent_departure_time", System.currentTimeMillis());
        }
        // With no store this gives 0, not the current time used for a missing key.
        return 0;
    }

    public static void saveRecentDepartureTime(Context context) {
        if (prefs != null) {
            prefs.putLong(context, "recent_departure_time", System.currentTimeMillis());
        }
    }

    // 是否开启自动存储功能
    public static void setAutoSaveEnabled(Context context, boolean enableAutoSave) {
        if (prefs != null) {
            prefs.putBoolean(context, "auto_save_switch", enableAutoSave);
        }
    }
}
