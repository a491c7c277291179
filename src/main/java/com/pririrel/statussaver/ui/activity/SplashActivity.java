/*
 * Shows the launch screen, runs one-time setup and first-run analytics, then waits in the
 * background for an ad before it opens the main screen and finishes. loadAndNavigate starts two
 * background tasks, and the waiting task posts a progress tick and a showAd attempt to the UI
 * thread each second. initViews must run before loadAndNavigate, since those steps read
 * progressBar and adContainer.
 */
package com.pririrel.statussaver.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ads.AdManager;
import app.ads.AnalyticsLogger;
import app.ads.LinkOpener;
import app.ads.StatusRepository;
import app.model.PagedResult;
import app.prefs.AdPrefs;
import app.prefs.ConfigPrefs;
import app.util.AdSelector;
import app.util.CommonUtils;
import app.util.Navigator;
import app.util.NetUtils;
import app.util.ThreadHelper;
import app.util.ThrottledClickListener;
import app.glide.ImageDownloader;

import com.facebook.ads.AdSettings;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.manager.RemoteManager;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.service.TempService;

import helper.ServiceStarter;

import flags.FlagStore;

import java.util.List;

import org.litepal.LitePal;

public class SplashActivity extends BaseActivity {
    public ProgressBar progressBar;
    public View adContainer;

    /**
     * Returns without change for a null item, before initViews has set adContainer, or once the
     * container is visible, so repeated calls from the wait loop keep the first ad shown. The
     * item's title goes to the image loader, and its thumb is the click link.
     */
    public final void showAd(final PagedResult.PagedItem item) {
        if (item == null || adContainer == null || adContainer.getVisibility() != View.GONE) {
            return;
        }
        ImageView adImage = findViewById(R.id.iv_splash_ad);
        ImageDownloader.getInstance().loadImage(this, item.getTitle(), adImage);
        adContainer.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                LinkOpener.open(SplashActivity.this, item.getThumb());
                // The thumb string itself is the FlagStore key, so one flag is kept per promoted
                // link.
                FlagStore.markDone(item.getThumb());
                AnalyticsLogger.getInstance(MApp.getAppContext())
                        .logStringEvent("互推统计", "闪屏页", "点击");
            }
        });
        adContainer.setVisibility(View.VISIBLE);
    }

    public final void initViews() {
        TextView tvAppVersion = findViewById(R.id.tv_app_version);
        progressBar = findViewById(R.id.progressBar);
        tvAppVersion.setText(CommonUtils.getAppVersion(MApp.getAppContext()));
        adContainer = findViewById(R.id.ad_container_splash);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        setContentView(R.layout.activity_splash);

        // Each guarded block below marks its FlagStore key after running, so its work happens only
        // while that flag is unset, not on every launch.
        if (!FlagStore.isDone("first_view_splash")) {
            AnalyticsLogger.getInstance(this).logAction("访问闪屏页",
                    StatusRepository.getInstance().hasStatusFiles() ? "本地有状态" : "本地无状态"
            );
            FlagStore.markDone("first_view_splash");
        }
        if (!FlagStore.isDone("one_save_guide")) {
            // The guide record is built each time, but it is saved only when no completed guide
            // row (status over, source guide) exists, so clearing the flag does not add a
            // duplicate.
            DownloadInfo downloadInfo = StatusRepository.createGuideVideo(this);
            List<DownloadInfo> downloadInfoList = LitePal.where("downloadStatus =? and Source = ?", "over", "guide").find(DownloadInfo.class);
            if (downloadInfoList == null || downloadInfoList.size() == 0) {
                downloadInfo.setCompleteTime(System.currentTimeMillis());
                downloadInfo.save();
            }
            FlagStore.markDone("one_save_guide");
        }
        if (!FlagStore.isDone(0, "save_install_time")) {
            ConfigPrefs.saveInstallDate();
            FlagStore.markDone("save_install_time");
        }

        // initViews needs the layout set above, and it must come before loadAndNavigate, whose
        // background steps touch progressBar.
        initViews();
        AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);

        if (AdManager.getInstance().adEnabled) {
            AdManager.getInstance().reloadAds();
        }
        loadAndNavigate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceStarter.start(TempService.class);
    }

    public final void loadAndNavigate() {
        if (!FlagStore.isDone("net_status")) {
            if (NetUtils.isConnected(MApp.getAppContext())) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("启动应用_1", "有网络");
            } else {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("启动应用_1", "无网络");
            }
            FlagStore.markDone("net_status");
        }
        // Runs as its own task, and nothing here waits for it, though the ad wait below checks
        // getmXAdList for non-null.
        ThreadHelper.getDeferredManager().when(() -> {
            RemoteManager.get().init();
        });

        ThreadHelper.getDeferredManager().when(() -> {

            final long startTime = System.currentTimeMillis();
            if (AdManager.getInstance().adEnabled) {
                if (AdManager.isAppAdReady()) {
                    // Returning ends this task and lets the done step navigate, so an ad that is
                    // already ready skips the wait.
                    return;
                }
                // Wait up to ten seconds for an ad, advancing the progress bar every second
                for (int iCount = 0; AdPrefs.getShowCount(SplashActivity.this) < AdPrefs.sessionShowLimit || iCount < 3; iCount++) {
                    // Trace: at or above sessionShowLimit the loop ends after three ticks; below
                    // it, the loop runs until iCount reaches 10, or until it reaches 3 when
                    // fbReady is set and the remote ad list exists.
                    if (iCount >= 10) {
                        return;
                    }
                    if (AdManager.fbReady && RemoteManager.get().getmXAdList() != null) {
                        if (iCount >= 3) {
                            return;
                        }
                    }
                    runOnUiThread(() -> {
                        progressBar.setProgress(progressBar.getProgress() + 1);
                        PagedResult.PagedItem adItem = AdSelector.getFirstMatchedAd();
                        showAd(adItem);
                    });
                    ThreadHelper.sleep(1000);
                }
            } else {
                // With ads disabled, the splash is held for 2000 ms minus the time since
                // startTime, which is taken at the start of this task.
                final long elapsed = System.currentTimeMillis() - startTime;
                final long remaining = 2000 - elapsed;
                if (remaining > 0) {
                    ThreadHelper.sleep(remaining);
                }
            }
        }).done(result -> {
            progressBar.setProgress(progressBar.getMax());
            // The click_to_main flag picks which toMain overload opens the main screen, and finish
            // then closes the splash.
            if (FlagStore.isDone("click_to_main")) {
                Navigator.toMain(this, null);
            } else {
                Navigator.toMain(this);
            }
            finish();

            // Logs a failed promotion display only when no matching ad exists and none was ever
            // made visible.
            if (AdSelector.getFirstMatchedAd() == null && adContainer.getVisibility() == View.GONE) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("互推统计", "闪屏页", "展示失败");
            }
        });
    }
}
