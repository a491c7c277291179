/*
 * Shows short toasts through the application object, throttled as a group: every method reads and
 * writes the shared lastToastTime, so a toast from any of them suppresses all the others for 750
 * ms. Most methods also drop the toast unless MainActivity.resumed is true; the two Forced
 * variants skip that check but keep the throttle. The methods are static synchronized and lock the
 * class, so the time check and update cannot interleave between them.
 */
package app.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.ui.activity.MainActivity;

public class ToastHelper {

    /**
     * Renders text in the R.layout.toast view, which is set as the toast's custom view and
     * replaces the plain text passed to makeText.
     */
    public static synchronized void showToast(String text)
    {
       if (!MainActivity.resumed)
           return;

        // Example: a toast shown at 1000 ms blocks a call at 1700 (700 is not above 750) and
        // allows one at 1751. A dropped call leaves lastToastTime unchanged, so it does not extend
        // the wait.
        if ((System.currentTimeMillis()- lastToastTime)>750  ) {
            LayoutInflater inflater = LayoutInflater.from(MApp.getAppContext());
            View layout = inflater.inflate(R.layout.toast, null);
            ((TextView) layout.findViewById(R.id.text)).setText(text);
            lastToastTime = System.currentTimeMillis();
            Toast t = Toast.makeText(MApp.getInstance(), text, Toast.LENGTH_SHORT);
            t.setView(layout);
            t.show();
        }

    }
    public static synchronized void showToastText(CharSequence text)
    {
        if (!MainActivity.resumed)
            return;

        if ((System.currentTimeMillis()- lastToastTime)>750  ) {
            lastToastTime = System.currentTimeMillis();
            Toast t = Toast.makeText(MApp.getInstance(), text, Toast.LENGTH_SHORT);
            t.show();
        }

    }

    public static synchronized void showToastResId(int resid)
    {
        if (!MainActivity.resumed)
            return;

        if ((System.currentTimeMillis()- lastToastTime)>750  ) {
            lastToastTime = System.currentTimeMillis();
            Toast t = Toast.makeText(MApp.getInstance(), resid, Toast.LENGTH_SHORT);
            t.show();
        }

    }

    public static synchronized void showToastResIdForced(int resid)
    {
        if ((System.currentTimeMillis()- lastToastTime)>750  ) {
            lastToastTime = System.currentTimeMillis();
            Toast t = Toast.makeText(MApp.getInstance(), resid, Toast.LENGTH_SHORT);
            t.show();
        }

    }


    /**
     * Resource-id version of showToast, using the same custom layout.
     */
    public static synchronized void showCustomToastResId(int resid)
    {
        if (!MainActivity.resumed)
            return;

        if ((System.currentTimeMillis()- lastToastTime)>750  ) {
            LayoutInflater inflater = LayoutInflater.from(MApp.getAppContext());
            View layout = inflater.inflate(R.layout.toast, null);
            ((TextView) layout.findViewById(R.id.text)).setText(resid);
            lastToastTime = System.currentTimeMillis();
            Toast t = Toast.makeText(MApp.getInstance(), resid, Toast.LENGTH_SHORT);
            t.setView(layout);
            t.show();
        }

    }

    public static synchronized void showToastTextForced(CharSequence text)
    {
        if ((System.currentTimeMillis()- lastToastTime)>750  ) {
            lastToastTime = System.currentTimeMillis();
            Toast t = Toast.makeText(MApp.getInstance(), text, Toast.LENGTH_SHORT);
            t.show();
        }

    }

    // time of the last shown toast, used to throttle toasts to one per 750 ms
    public static long lastToastTime=0;

}
