/*
 * Static access to Glide's shared instance and to request managers cast to AppRequestManager. Each
 * cast throws ClassCastException if Glide returns a plain RequestManager.
 */
package app.glide;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public final class GlideApp {

    public static com.bumptech.glide.Glide getGlide(Context context) {
        return com.bumptech.glide.Glide.get(context);
    }

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(context);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(activity);
    }
}
