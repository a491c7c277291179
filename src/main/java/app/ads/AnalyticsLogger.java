/*
 * Sends Firebase Analytics events whose names and parameter keys are first forced into Firebase's
 * name format and whose string values are capped at 100 characters. A shared instance lazily
 * obtains the FirebaseAnalytics client. Each log method builds a one-entry Bundle and logs it only
 * when that client could be obtained; otherwise the event is dropped silently.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    public static AnalyticsLogger instance;
    public Context context;
    public FirebaseAnalytics analytics;

    public AnalyticsLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The instance is created from the first context passed in; later calls return it and ignore
     * their argument.
     */
    public static AnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsLogger(context);
        }
        return instance;
    }

    // Firebase names must start with a letter, be at most 40 chars and contain only letters, digits and '_'
    public final String sanitizeKey(String key) {
        // Null or empty keys come back unchanged. Example: "9 days!" becomes "K9 days!", then
        // "K9_days_". Truncation happens after the prefix is added, so the result is at most 40
        // characters.
        if (!TextUtils.isEmpty(key)) {
            if (!Character.isLetter(key.charAt(0))) {
                key = "K" + key;
            }
            if (key.length() > 40) {
                key = key.substring(0, 40);
            }
            for (int i = 0; i < key.length(); i++) {
                if (!Character.isLetterOrDigit(key.charAt(i)) && key.charAt(i) != '_') {
                    // String.replace changes every copy of the offending character at once; the
                    // length stays the same, so the loop index remains valid.
                    key = key.replace(key.charAt(i), '_');
                }
            }
        }
        return key;
    }

    public final FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            // Any exception leaves analytics null, so the next call tries again and the log
            // methods skip logging meanwhile.
            try {
                analytics = FirebaseAnalytics.getInstance(context);
            } catch (Exception e) {
            }
        }
        return analytics;
    }

    public void logAction(String event, String action) {
        FirebaseAnalytics firebase = getAnalytics();
        Bundle params = new Bundle();
        params.putString("action", truncateValue(action));
        if (firebase != null) firebase.logEvent(sanitizeKey(event), params);
    }

    public void logStringEvent(String event, String key, String value) {
        FirebaseAnalytics firebase = getAnalytics();
        Bundle params = new Bundle();
        params.putString(sanitizeKey(key), truncateValue(value));
        if (firebase != null) firebase.logEvent(sanitizeKey(event), params);
    }

    public void logLongEvent(String event, String key, long value) {
        FirebaseAnalytics firebase = getAnalytics();
        Bundle params = new Bundle();
        params.putLong(sanitizeKey(key), value);
        if (firebase != null) firebase.logEvent(sanitizeKey(event), params);
    }

    public final String truncateValue(String value) {
        // Null, empty and short values pass through unchanged; longer ones keep their first 100
        // characters.
        return (TextUtils.isEmpty(value) || value.length() <= 100) ? value : value.substring(0, 100);
    }
}
