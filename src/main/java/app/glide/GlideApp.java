package app.glide;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public final class GlideApp {

    public static c.a.a.c_2 getGlide(Context context) {
        return c.a.a.c_2.a(context);
    }

    /**
     * The cast works only if the manager built for this context is an AppRequestManager. Otherwise
     * it throws ClassCastException.
     */
    public static AppRequestManager with(Context context) {
        return (AppRequestManager) c.a.a.c_2.d(context);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) c.a.a.c_2.a(activity);
    }
}
