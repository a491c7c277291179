/*
 * Decides whether a log was already done today by saving the day count since install under
 * "LogStorage" in the "log_storage" store and comparing it with today's count.
 */
package app.prefs;

import app.util.CommonUtils;
import app.util.PrefsStore;

import com.pririrel.statussaver.MApp;

public class LogFlag {
    
    public static boolean isLoggedToday() {
        PrefsStore prefs = new PrefsStore("log_storage");
        int loggedDate = prefs.getInt("LogStorage");

        if (loggedDate == -1) { //没有存入过记录的日期
            return false;
        }

        int today = CommonUtils.daysSinceInstall(MApp.getAppContext());

        // Equal day counts mean markLogged ran on this same day; any other stored day returns
        // false.
        return today == loggedDate;
    }

    public static void markLogged() {
        PrefsStore prefs = new PrefsStore("log_storage");
        prefs.putInt("LogStorage", CommonUtils.daysSinceInstall(MApp.getAppContext()));
    }
}
