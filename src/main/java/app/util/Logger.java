/*
 * Writes error-level log lines only while the static debug flag is true.
 */
package app.util;

import android.util.Log;

public class Logger {
    /**
     * Defaults to false, so logging stays off until something sets it.
     */
    public static boolean debug;
    public static void logError(String tag, String info) {
        if(debug){
            Log.e(tag, info);
        }
    }
}
