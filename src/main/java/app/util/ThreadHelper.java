/*
 * Holds one shared jdeferred AndroidDeferredManager and a main-looper Handler as static state,
 * plus a sleep that prints and swallows interruption.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import org.jdeferred.android.AndroidDeferredManager;

public class ThreadHelper {

    final public static AndroidDeferredManager deferredManager = new AndroidDeferredManager();
    final static private Handler mMainHandler = new Handler(Looper.getMainLooper()) ;

    public static AndroidDeferredManager getDeferredManager() {
        return deferredManager;
    }


    /**
     * Catching InterruptedException clears the thread's interrupt flag, so callers cannot see the
     * interruption.
     */
    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
