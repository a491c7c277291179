/*
 * Acts as the process-wide Application object. attachBaseContext stores the static instance first,
 * so getAppContext and getInstance work before onCreate runs. onCreate then sets up flags, the
 * LitePal database, WebView directories, Firebase, Crashlytics, a background service and the ad
 * SDKs. It keeps a list of BaseActivity objects, filled and emptied through registerActivity and
 * unregisterActivity, which finishAllActivities closes in one pass. The downloading id and the
 * image-list loading flag are shared state with plain getters and setters.
 */
package com.pririrel.statussaver;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;
import app.util.PrefsStore;

import app.glide.GlideApp;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.service.TempService;

import io.fabric.sdk.android.Fabric;

import flags.FlagStore;

import app.ads.AnalyticsLogger;

import app.imageparser.StatusImageParser;

import helper.ServiceStarter;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * Memory callbacks clear Glide's in-memory cache, and onTerminate releases the StatusImageParser
 * singleton.
 */
public class MApp extends Application {

    public static MApp instance;

    public RefWatcher refWatcher = null;

    public String downloadingId;

    public boolean imageListLoading = false;

    public List<BaseActivity> activities;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static int previousScreenId;

    public static int currentScreenId;

    public static MApp getInstance() {
        return instance;
    }

    public final String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the name of the entry whose pid matches this process, or null when none matches.
        for (ActivityManager.RunningAppProcessInfo info : am
                .getRunningAppProcesses()) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Assigned before anything else, since getAppContext reads this static and would fail
        // while it is still unset.
        instance = this;

        // MultiDex must be installed here, before onCreate loads any class that lives in a
        // secondary dex file.
        MultiDex.install(this);
    }

    public RefWatcher getRefWatcher(Context context) {
        MApp application = (MApp) context.getApplicationContext();
        return application.refWatcher;
    }

    public final void initRefWatcher() {
        refWatcher = createDefaultRefWatcher();
    }

    // Since API 28 each process needs its own WebView data directory
    public final void configureWebViewSuffix() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                String processName = getProcessName(this);
                String packageName = "com.pririrel.statussaver";
                // Only secondary processes get a suffix, so the main process keeps the default
                // WebView directory. A null process name still differs from the package and gives
                // the suffix "null.test".
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName + ".test");
                }
            }
        } catch (Exception e) {
        }
    }

    public final RefWatcher createDefaultRefWatcher() {
        // Leak watching is switched off, so getRefWatcher hands out this disabled watcher.
        return RefWatcher.DISABLED;
    }

    public boolean isImageListLoading() {
        return imageListLoading;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.activities = new ArrayList<>();

        // FlagStore is initialised first because the first-start check at the end of onCreate
        // reads it.
        FlagStore.init(getAppContext());

        LitePal.initialize(getAppContext());

        configureWebViewSuffix();

        FirebaseApp.initializeApp(getAppContext());
        FirebaseAnalytics.getInstance(this);

        Fabric.with(this, new Crashlytics());
        initRefWatcher();

        ServiceStarter.start(getAppContext(), TempService.class, 360000);

        // The "leave_one_day" value is reset to 0 on every process start.
        new PrefsStore("leave_one_day").putInt("leave_one_day", 0);

        AudienceNetworkAds.initialize(this);
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // The flag is set after logging, so this event is sent only on the first launch that
        // reaches this point.
        if (!FlagStore.has("first_start_app")) {
            AnalyticsLogger.getInstance(this).logAction("启动应用", "1");
            FlagStore.set("first_start_app");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        GlideApp.getGlide(this).clearMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        StatusImageParser.getInstance().release();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the UI-hidden level clears the cache; other trim levels are passed to the
        // superclass and nothing more.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            GlideApp.getGlide(this).clearMemory();
        }
    }

    public void unregisterActivity(BaseActivity activity) {
        activities.remove(activity);
    }

    public String getDownloadingId() {
        return downloadingId;
    }

    public void finishAllActivities() {
        try {
            // Null entries are skipped. An exception from any close call stops the loop, is
            // swallowed, and leaves the list uncleared.
            for (BaseActivity activity : activities) {
                if (activity != null) {
                    activity.close();
                }
            }
            activities.clear();
        } catch (Exception e) {
        }
    }

    public void registerActivity(BaseActivity activity) {
        activities.add(activity);
    }

    public void setDownloadingId(String downloadingId) {
        this.downloadingId = downloadingId;
    }

    public void setImageListLoading(boolean imageListLoading) {
        this.imageListLoading = imageListLoading;
    }

}
