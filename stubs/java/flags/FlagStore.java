// Stand-in for the once-flag store library the app used (not served): flags marked once, kept in SharedPreferences.
package flags;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One store of once-flags: a key, once set, stays set for the life of the install. The callers
 * name the two operations in several ways; each pair below is the same read and the same write.
 */
public class FlagStore {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("flag_store", Context.MODE_PRIVATE);
    }

    public static boolean isSet(String key) {
        return prefs.getBoolean(key, false);
    }

    public static void setFlag(String key) {
        prefs.edit().putBoolean(key, true).apply();
    }

    public static boolean has(String key) {
        return isSet(key);
    }

    public static boolean hasFlag(String key) {
        return isSet(key);
    }

    public static boolean isDone(String key) {
        return isSet(key);
    }

    /** Scope 0 is "since install", the only scope this store keeps. */
    public static boolean isDone(int scope, String key) {
        return isSet(key);
    }

    public static boolean isFlagSet(String key) {
        return isSet(key);
    }

    public static boolean isFlagged(String key) {
        return isSet(key);
    }

    public static boolean isMarked(String key) {
        return isSet(key);
    }

    public static void set(String key) {
        setFlag(key);
    }

    public static void mark(String key) {
        setFlag(key);
    }

    public static void markDone(String key) {
        setFlag(key);
    }

    public static void markSet(String key) {
        setFlag(key);
    }
}
