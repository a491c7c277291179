/*
 * Wraps Android SharedPreferences for one named preferences file per instance and caches each
 * opened file by name in a static map that all instances share. Every getter and putter resolves
 * its file through getPrefs, and every write goes through commit, which applies asynchronously on
 * newer platforms and commits synchronously on older ones.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pririrel.statussaver.MApp;

import java.util.HashMap;
import java.util.Map;

public class PrefsStore {
    /**
     * Keyed by file name and shared by all instances, so two stores with the same name reuse one
     * SharedPreferences object.
     */
    public static Map<String, SharedPreferences> cache = new HashMap<String, SharedPreferences>();
    /**
     * The constructor always replaces this value with its argument.
     */
    public String prefsName = "AppHider";

    public PrefsStore(String name) {
        prefsName = name;
    }

    /**
     * On the first request for a name, opens the file through the application instance and caches
     * it, so later calls for that name skip the platform lookup.
     */
    public static SharedPreferences getPrefs(String name) {
        SharedPreferences prefs = cache.get(name);
        if (prefs == null) {
            prefs = MApp.getInstance().getSharedPreferences(name,
                    Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            cache.put(name, prefs);
        }
        return prefs;
    }

    public String getString(String key, String value) {
        return getPrefs(prefsName).getString(key, value);
    }

    public boolean putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putString(key, value);
        return commit(editor);
    }

    public String getStringOrNull(String key) {
        return getString(key, null);
    }

    /**
     * Returns -1 when the key is absent.
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    /**
     * The context argument is unused; this and the other Context overloads read and write this
     * store's file exactly as the forms without a context do.
     */
    public int getInt(Context context, String key, int dflt) {
        return getPrefs(prefsName).getInt(key, dflt);
    }

    public int getInt(String key, int dflt) {
        return getPrefs(prefsName).getInt(key, dflt);
    }

    public boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putInt(key, value);
        return commit(editor);
    }

    public long getLong(Context context, String key, long dflt) {
        return getPrefs(prefsName).getLong(key, dflt);
    }

    public long getLong(String key, long dflt) {
        return getPrefs(prefsName).getLong(key, dflt);
    }

    public boolean getBoolean(Context context, String key, boolean dflt) {
        return getPrefs(prefsName).getBoolean(key, dflt);
    }

    public boolean putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putInt(key, value);
        return commit(editor);
    }

    public boolean getBoolean(String key, boolean dflt) {
        return getPrefs(prefsName).getBoolean(key, dflt);
    }

    /**
     * Above Gingerbread, apply queues the write in the background and the method reports true
     * without knowing the outcome; on older levels, commit blocks and returns the real result.
     */
    public static boolean commit(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
            return true;
        } else {
            return editor.commit();
        }
    }

    public boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putLong(key, value);
        return commit(editor);
    }

    public boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putLong(key, value);
        return commit(editor);
    }

    /**
     * Returns -1 when the key is absent.
     */
    public long getLong(String key) {
        return getLong(key, -1L);
    }

    public boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putBoolean(key, value);
        return commit(editor);
    }

    public boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putBoolean(key, value);
        return commit(editor);
    }
}
