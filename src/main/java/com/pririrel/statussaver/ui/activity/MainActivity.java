/*
 * Runs the app's main screen: a four-page pager (status lists, quotes, saved statuses, direct
 * chat) driven by a bottom tab bar, plus a gate that shows full-screen ads before some user
 * actions. A gated action arrives as an AdGateEvent on the EventBus; onAdEvent opens a loading
 * dialog and calls showAdForAction, which shows a ready interstitial or asks loadInterstitialAds
 * to fetch one, and the shared adListener posts AdGatePassedEvent once the ad closes or every load
 * fails. Static flags (started, resumed, adShowing) and MApp.currentScreenId/previousScreenId are
 * shared state read by the lifecycle methods, the back and home-key analytics, and the ad
 * callbacks. initViews must run before any tab or edit-mode method, because they read the
 * fragments list and the views it looks up. Leaving is a two-step flow: the first back press shows
 * an exit dialog with a native ad, and a back press while that dialog is open starts ExitActivity.
 */
package com.pririrel.statussaver.ui.activity;

import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.MediaPagerAdapter;
import app.adapter.StatusAdapter2;
import app.ads.AdManager;
import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;
import app.ads.UpdateChecker;
import app.dialog.AdDialog;
import app.dialog.ButtonDialog;
import app.dialog.ChoiceDialog;
import app.dialog.LoadingDialog;
import app.dialog.PrivacyDialog;
import app.dialog.RatingDialog;
import app.dialog.TipDialog;
import app.fragment.BaseFragment;
import app.fragment.StatusListFragment;
import app.model.InterstitialAdWrapper;
import app.model.AdGateEvent;
import app.model.AdGatePassedEvent;
import app.prefs.AdPrefs;
import app.prefs.ConfigPrefs;
import app.status.fragment.ContactFragment;
import app.status.fragment.QuotesFragment;
import app.status.fragment.RevealOptionsFragment;
import app.status.fragment.StatusPagerFragment;
import app.status.fragment.StatusTabsFragment;
import app.util.CommonUtils;
import app.util.HistoryDao;
import app.util.Logger;
import app.util.Navigator;
import app.util.PermissionHelper;
import app.util.RemoteUrlResolver;
import app.util.ScreenUtils;
import app.util.ThreadHelper;

import updater.task.UpdateTask;

import cn.jzvd.JZVideoPlayer;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.model.HistoryInfo;
import com.pririrel.statussaver.view.MyViewPager;

import flags.FlagStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Of the page-change callbacks, only onPageSelected does any work: it copies the selected position
 * into currentPage.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared with the ad code: onStart and showAdForAction set it to true and
     * adListener.onAdClosed clears it. onStop kills the whole process when it is false while the
     * screen is on, so any path that hides this activity must set it first.
     */
    public static boolean started = false;
    public static boolean adDismissed = false;
    /**
     * True between onResume and onPause. The exit, confirm, praise and join-group dialogs return
     * early when it is false, so none of them is shown over a paused activity.
     */
    public static boolean resumed;
    public static boolean dialogShowing;

    /**
     * Set by onAdOpened and cleared at the end of onAdClosed. While it is true, showAdForAction
     * and both onAdLoaded callbacks will not show a second interstitial.
     */
    public static boolean adShowing = false;

    public static boolean isAdShowing() {
        return adShowing;
    }

    /**
     * Index into fragments (0 to 3). selectTab reads it and the WhatsApp click uses it to pick an
     * analytics page name.
     */
    public int currentPage = 0;
    public FrameLayout savedTab;
    public ImageView toolbarLogo;
    public AdManager adManager;
    public boolean pendingAdShow = false;
    public boolean onceBackPressed = false;
    public boolean initialized = false;

    public RelativeLayout tabLayout;
    public UnifiedNativeAd nativeAd;
    /**
     * A new instance is built on each showExitDialog call. onBackPressed treats a showing instance
     * as the second back press and leaves the app.
     */
    public AdDialog exitDialog;
    public HomeKeyReceiver homeKeyReceiver;
    public LoadingDialog loadingDialog;
    /**
     * Update confirmation dialog, built only once. While it is non-null, showPraiseDialog never
     * builds its rating dialog.
     */
    public ChoiceDialog dialog;
    public TextView titleView;
    public TextView newStatusTab;
    public TextView quotesTab;
    public TextView tabDownloaded;
    public TextView badgeCount;
    public TextView tabContact;
    public ImageView filterButton, searchButton, whatsappIcon;
    public CheckBox selectAllCheckBox;
    public View actionBar;
    public View bottomContainer;
    public AdView bannerAd;
    public PopupWindow filterPopup;
    /**
     * Title of the status page: the first entry of tabTitles, or the generic status string when
     * that list is empty. setCurrentTitle compares against it so that picking the same account
     * does nothing.
     */
    public String currentTitle;
    /**
     * Fixed order: 0 StatusPagerFragment, 1 QuotesFragment, 2 StatusTabsFragment, 3
     * ContactFragment. Many methods cast index 0 or 2 to a concrete type, so reordering this list
     * breaks those casts.
     */
    public ArrayList<BaseFragment> fragments;
    /**
     * One title per string id returned by getInstalledAppIds. Its index is the position passed to
     * setCurrentTitle and to switchAccount.
     */
    public ArrayList<String> tabTitles;
    /**
     * The page selectTab chose last. The filter popup calls setupViews on it, and the multi-delete
     * and multi-download buttons act only when it is a StatusPagerFragment.
     */
    public BaseFragment currentFragment;
    /**
     * Name of the action the ad gate is serving. onAdEvent and the multi-download click set it,
     * and every adListener callback and loadInterstitialAds switch on it to pick the event to post
     * or the analytics label.
     */
    public String currentAction;

    /**
     * Built in initViews and handed to UpdateChecker on each resume. Until initViews runs,
     * registerObservers passes null.
     */
    public MainHandler handler;

    /**
     * Starts the native-ad requests before the dialog exists. Ads that arrive later reach the
     * dialog through setAdLoaded and showAd in loadNativeAds. The close button destroys the
     * current native ad and finishes the activity.
     */
    public final void showExitDialog() {
        if (isFinishing() || isDestroyed() || !resumed) {
            return;
        }
        loadNativeAds();
        exitDialog = new AdDialog(this);
        exitDialog.getWindow().setGravity(Gravity.BOTTOM);
        exitDialog.setCloseListener(() -> {
            exitDialog.dismiss();
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            finish();
        });
        // A back press on the open dialog reaches onBackPressed, which leaves through ExitActivity.
        exitDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            // Returning true for both the down and up events of the back key stops the dialog from
            // cancelling itself, so only the explicit ACTION_UP path above acts.
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        exitDialog.show();
    }


    /**
     * 广告监听
     */
    public AdManager.AdManagerListener adListener = new AdManager.AdManagerListener() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailed(int errorCode) {
            // loadInterstitialAds calls this only after failedAdCount reaches maxFailed times the
            // number of wrappers. Resetting it here lets the next round of requests count up from
            // zero again.
            failedAdCount = 0;
            if (currentAction == null) {
                return;
            }
            // Only these three actions have a caller waiting on AdGatePassedEvent. For them a failed ad
            // still dismisses the loading dialog and lets the action continue; other actions are
            // simply dropped.
            switch (currentAction) {
                case "view_status": //view_status
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        pendingAdShow = false;
                        loadingDialog.dismissNow();
                    }
                    EventBus.getDefault().post(new AdGatePassedEvent("view_status"));
                    break;
                case "into_contact": //into_contact
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        pendingAdShow = false;
                        loadingDialog.dismissNow();
                    }
                    EventBus.getDefault().post(new AdGatePassedEvent("into_contact"));
                    break;
                case "download_status": //download_status
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        pendingAdShow = false;
                        loadingDialog.dismissNow();
                    }
                    EventBus.getDefault().post(new AdGatePassedEvent("download_status"));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAdOpened(InterstitialAdWrapper ad) {
            // Set before the action check, so any opened interstitial blocks a second show, even
            // one with no current action.
            adShowing = true;
            if (currentAction == null) {
                return;
            }
            // Maps the action name to its analytics label. Any action outside the four cases, such
            // as multi_download, is logged with an empty label.
            String actionName = "";
            switch (currentAction) {
                case "enter_app":
                    actionName = "进入应用";
                    break;
                case "view_status":
                    actionName = "查看状态";
                    break;
                case "download_status":
                    actionName = "保存状态";
                    break;
                case "into_contact":
                    actionName = "直接聊天";
                    break;
            }
            // pendingAdShow is cleared first so the loading dialog's own callback cannot post
            // AdGatePassedEvent. For a gated action, that event comes later from onAdClosed.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                pendingAdShow = false;
                loadingDialog.dismissNow();
            }
            // Raises the count that onAdEvent and onStop compare with AdPrefs.sessionShowLimit.
            // Once it reaches the limit, later gates pass at once and onStop no longer kills the
            // process.
            AdPrefs.incrementShowCount(MainActivity.this);
            AnalyticsLogger.getInstance(MainActivity.this).logStringEvent("广告展示", actionName, AdManager.getPlacementName(ad.getAdUnitOrPlacement()));
            CommonUtils.lastRequestTime = System.currentTimeMillis();
        }

        // Reached from AdMob's leave-application callback and from Facebook's click callback, and
        // used only for click analytics.
        @Override
        public void onAdLeftApplication(InterstitialAdWrapper ad) {
            if (currentAction == null) {
                return;
            }
            String actionName = "";
            switch (currentAction) {
                case "enter_app":
                    actionName = "进入应用";
                    break;
                case "view_status":
                    actionName = "查看状态";
                    break;
                case "download_status":
                    actionName = "保存状态";
                    break;
                case "into_contact":
                    actionName = "直接聊天";
                    break;
            }
            AnalyticsLogger.getInstance(MainActivity.this).logStringEvent("广告点击", actionName, AdManager.getPlacementName(ad.getAdUnitOrPlacement()));
        }

        @Override
        public void onAdClosed() {
            if (TextUtils.isEmpty(currentAction)) {
                return;
            }
            // After an ad closes, the activity counts as not started until onStart sets the flag
            // again. A stop in that window, with the screen on, lets onStop kill the process.
            MainActivity.started = false;
            if (currentAction == null) {
                return;
            }
            switch (currentAction) {
                case "status_details_ad": //status detail
                    // The rating dialog is offered only after first open and only once per
                    // formatted date, because showPraiseDialog sets the date-keyed flag. Otherwise
                    // the join-group dialog is tried. Both run after a 500 ms sleep on
                    // ThreadHelper's deferred manager.
                    if (!ConfigPrefs.isFirstOpen() && !FlagStore.isSet("show_praise_" + CommonUtils.formatDate(System.currentTimeMillis()))) {
                        ThreadHelper.getDeferredManager().when(() -> {
                            ThreadHelper.sleep(500); //waiting for while
                        }).done(v -> showPraiseDialogFrom(MainActivity.this));
                    } else {
                        ThreadHelper.getDeferredManager().when(() -> {
                            ThreadHelper.sleep(500); //waiting for while
                        }).done(v -> showJoinGroupDialogFrom(MainActivity.this));
                    }
                    break;
                case "view_status": //view_status
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        pendingAdShow = false;
                        loadingDialog.dismissNow();
                    }
                    EventBus.getDefault().post(new AdGatePassedEvent("view_status"));
                    break;
                case "into_contact": //into_contact
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        pendingAdShow = false;
                        loadingDialog.dismissNow();
                    }
                    EventBus.getDefault().post(new AdGatePassedEvent("into_contact"));
                    break;
                case "download_status": //download_status
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        pendingAdShow = false;
                        loadingDialog.dismissNow();
                    }
                    EventBus.getDefault().post(new AdGatePassedEvent("download_status"));
                    break;
            }
            // Reached only when currentAction is non-empty; the early returns above leave
            // adShowing as it was.
            adShowing = false;
        }
    };
    /**
     * Shared by every wrapper in one loadInterstitialAds round. For example, with maxFailed 3 and
     * two wrappers, onAdFailed fires only once the sixth failure has been counted.
     */
    public int failedAdCount = 0;

    public MyViewPager viewPager;
    public RatingDialog praiseDialog = null;

    /**
     * Static accessors so the anonymous ad listeners and handler can reach instance members
     * through an explicit activity argument.
     */
    public static AdManager.AdManagerListener getAdListener(MainActivity activity) {
        return activity.adListener;
    }

    public static void showPraiseDialogFrom(MainActivity activity) {
        activity.showPraiseDialog();
    }

    public static void showJoinGroupDialogFrom(MainActivity activity) {
        activity.showJoinGroupDialog();
    }

    public static LoadingDialog getLoadingDialog(MainActivity activity) {
        return activity.loadingDialog;
    }

    public static String getCurrentAction(MainActivity activity) {
        return activity.currentAction;
    }

    public static void requestNativeAds(MainActivity activity) {
        activity.loadNativeAds();
    }

    /**
     * Sets the shared flag and returns the same value it was given.
     */
    public static boolean setAdShowing(boolean adShowing) {
        MainActivity.adShowing = adShowing;
        return adShowing;
    }


    /**
     * The EventBus registration happens before the permission check, so events are received even
     * when the UI is not built. Views, the home-key receiver and the banner are set up only when
     * checkPermissions reports storage write access.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (PermissionHelper.checkPermissions(this, permissions)) {
            initViews();
            registerHomeKeyReceiver();
            initBannerAds();
            // A start intent with a destination extra goes through onNewIntent, so it picks the
            // same tab a later intent would.
            if (getIntent().hasExtra("destination")) {
                onNewIntent(getIntent());
            }
        }
    }

    /**
     * Any denied entry skips initViews. An empty grantResults array leaves granted true, so
     * initViews still runs. For example, results {GRANTED, DENIED} end with granted false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                granted = false;
            }
        }
        if (granted) {
            initViews();
        }
    }

    /**
     * registerObservers runs on every resume, so an update check is started each time the activity
     * returns. The three first-launch actions are logged only once, guarded by the start_app flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        registerObservers();
        if (!FlagStore.isSet("start_app")) {
            AnalyticsLogger.getInstance(this).logAction("启动应用_1", "新状态页");
            AnalyticsLogger.getInstance(this).logAction("启动应用_1", "已下载状态");
            AnalyticsLogger.getInstance(this).logAction("启动应用_1", "功能页");
            FlagStore.markSet("start_app");
        }
    }

    /**
     * Hands the weak-reference handler to the UpdateChecker singleton. A result posted with what
     * 10 then reaches showConfirmDialog on this activity.
     */
    public final void registerObservers() {
        UpdateChecker updateChecker = UpdateChecker.getInstance();
        updateChecker.setHandler(handler);
        updateChecker.checkForUpdate(MApp.getAppContext());
    }

    /**
     * Uses the AdManager singleton and installs adListener as its listener. onDestroy sets that
     * listener back to null and releases the manager.
     */
    public final void initAdManager() {
        adManager = AdManager.getInstance();
        adManager.setListener(adListener);
    }


    /**
     * Keeps one receiver instance across calls. onDestroy unregisters it only when it was created.
     */
    public final void registerHomeKeyReceiver() {
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyReceiver();
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);
    }

    /**
     * Turns each string id from getInstalledAppIds into a title. For example, two installed apps
     * give two titles, and the first becomes currentTitle. With none, the generic status string is
     * used.
     */
    public final void initTitle() {
        titleView = findViewById(R.id.toolbar_punishment);
        int[] appIds = StatusRepository.getInstance().getInstalledAppIds(this);
        tabTitles = new ArrayList<>();
        for (int appId : appIds) {
            tabTitles.add(getString(appId));
        }
        if (tabTitles.size() > 0) {
            currentTitle = tabTitles.get(0);
        } else {
            currentTitle = getString(R.string.status);
        }
        titleView.setText(currentTitle);
    }

    /**
     * Holds the activity weakly, so a queued message does not keep a destroyed activity in memory.
     * It drops messages once the activity is gone or finishing and handles only what == 10.
     */
    public static class MainHandler extends Handler {
        public WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (msg.what == 10) {
                showConfirmDialogFrom(activity, (UpdateTask.TaskResult) msg.obj);
            }
        }
    }

    public static void showConfirmDialogFrom(MainActivity activity, UpdateTask.TaskResult obj) {
        activity.showConfirmDialog(obj);
    }

    /**
     * With BACKGROUND mode, EventBus delivers a post made on the main thread on a background
     * thread, so saving history does not block the UI.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void addHistory(HistoryInfo info) {
        HistoryDao.saveHistory(info);
    }

    /**
     * Follows page 0, then its current list fragment, then the adapter, and stops at the first
     * missing link. Only the status pager's visible list enters edit mode.
     */
    public void startEditMode() {
        // get StatusPage
        if (fragments == null || fragments.size() == 0) {
            return;
        }
        StatusPagerFragment statusPage = (StatusPagerFragment) fragments.get(0);
        if (statusPage == null) {
            return;
        }
        StatusListFragment<RecyclerView.Adapter> listFragment = statusPage.getCurrentFragment();
        if (listFragment == null) {
            return;
        }
        //start edit mode
        StatusAdapter2 adapter = (StatusAdapter2) listFragment.getAdapter();
        // This puts the current list into edit mode; the select-all
        // checkbox calls it when checked.
        if (adapter != null) {
            adapter.startEditMode();
        }
    }

    /**
     * Counts unplayed items off the UI thread, then sets the badge in the done callback. A count
     * of 0 hides the badge. After the first successful download, the guide bubble is shown once,
     * guarded by guiding_bubbles_3.
     */
    public void updateDownloadBadge() {
        ThreadHelper.getDeferredManager().when(() -> StatusRepository.getInstance().countUnplayed()).done(count -> {
            if (count != 0) {
                badgeCount.setText(String.valueOf(count));
                badgeCount.setVisibility(View.VISIBLE);
            } else {
                badgeCount.setText("0");
                badgeCount.setVisibility(View.GONE);
            }
            if (FlagStore.isSet("first_download_success") && !FlagStore.isSet("guiding_bubbles_3")) {
                showGuidingBubble();
                FlagStore.markSet("guiding_bubbles_3");
            }
        });
    }

    /**
     * Points the bubble at the saved tab. Tapping it calls selectTab(2), which opens the
     * saved-status page.
     */
    public final void showGuidingBubble() {
        //mine tab show guiding bubble
        TipDialog tipDialog = new TipDialog(this, getResources().getString(R.string.guide_download), dialog1 -> selectTab(2));
        tipDialog.setBackgroundStyle(2);
        tipDialog.showPopupWindow(savedTab);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Only requestCode 789 with RESULT_OK acts: it switches to page 2. Other codes and cancelled
     * results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (789 == requestCode) {
                //MediaPage
                currentPage = 2;
                selectTab(currentPage);
            }
        }
    }

    /**
     * Runs on the main thread because it opens dialogs. For example, with show count 3 and
     * sessionShowLimit 3, the pass event is posted at once and no ad is requested.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdEvent(AdGateEvent holder) {
        // Past the session show limit no ad and no loading dialog appear; posting AdGatePassedEvent at
        // once lets the waiting action go ahead.
        if (AdPrefs.getShowCount(this) >= AdPrefs.sessionShowLimit) {
            EventBus.getDefault().post(new AdGatePassedEvent(holder.getAction()));
            return;
        }
        // Arms the show-on-load path: the first interstitial to load in loadInterstitialAds clears
        // this flag and shows itself, so later loads in the same round stay hidden.
        AdManager.admobReady = true;
        currentAction = holder.getAction();
        // Only the three user-facing actions get a loading dialog. Any other action, such as
        // enter_app, goes straight to showAdForAction with no dialog.
        switch (currentAction) {
            case "view_status": //view_status
                loadingDialog = new LoadingDialog(this, getString(R.string.ad_opening), (dialog) -> {
                    if (dialog.isShowing() && pendingAdShow) {
                        pendingAdShow = false;
                        EventBus.getDefault().post(new AdGatePassedEvent("view_status"));
                    }
                    dialog.dismiss();
                });
                // pendingAdShow makes sure the action's AdGatePassedEvent is posted at most once. The
                // dialog callback posts only while it is true, and every ad callback that
                // dismisses the dialog clears it first.
                pendingAdShow = true;
                loadingDialog.showPopupWindow();
                break;
            case "into_contact": //into_contact
                loadingDialog = new LoadingDialog(this, getString(R.string.go_whatsapp_tips), (dialog) -> {
                    if (dialog.isShowing() && pendingAdShow) {
                        pendingAdShow = false;
                        EventBus.getDefault().post(new AdGatePassedEvent("into_contact"));
                    }
                    dialog.dismiss();
                });
                pendingAdShow = true;
                loadingDialog.showPopupWindow();
                break;
            case "download_status": //download_status
                loadingDialog = new LoadingDialog(this, getString(R.string.status_download_tip), (dialog) -> {
                    if (dialog.isShowing() && pendingAdShow) {
                        pendingAdShow = false;
                        EventBus.getDefault().post(new AdGatePassedEvent("download_status"));
                    }
                    dialog.dismiss();
                });
                pendingAdShow = true;
                loadingDialog.showPopupWindow();
                break;
            default:
                break;
        }
        showAdForAction();
    }

    /**
     * Shows a loaded interstitial for the current action, or requests one.
     */
    public final void showAdForAction() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (TextUtils.isEmpty(currentAction)) {
            return;
        }
        boolean isNeedShow = CommonUtils.isRecentRequest();
        boolean isLoad = false;
        boolean isShow = false;
        if (adManager != null) {
            isLoad = adManager.hasAd(currentAction);
        }
        try {
            //ad should show
            switch (currentAction) {
                case "enter_app":
                case "view_status": //view_status
                case "into_contact": //into_contact
                case "download_status": //download_status
                    // adManager is used here without a null check. If it is null, the catch below
                    // posts the action's AdGatePassedEvent so the user's action still completes.
                    InterstitialAdWrapper ad = adManager.getAdRecord(currentAction);
                    if (ad != null && ad.isLoaded() && !adShowing) {
                        if (ad.isAdMob()) {
                            // Set before show(), so when the interstitial covers this activity,
                            // onStop finds started true and does not kill the process.
                            started = true;
                            ad.getAdMobAd().show();
                        } else {
                            started = true;
                            ad.getFacebookAd().show();
                        }
                        // Dismissing the loading dialog with pendingAdShow cleared leaves the pass
                        // event to onAdClosed.
                        isShow = true;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            pendingAdShow = false;
                            loadingDialog.dismissNow();
                        }
                    }
                    break;
                default:
                    break;
            }
            String actionName = "";
            switch (currentAction) {
                case "enter_app":
                    actionName = "进入应用";
                    break;
                case "view_status":
                    actionName = "查看状态";
                    break;
                case "download_status":
                    actionName = "保存状态";
                    break;
                case "into_contact":
                    actionName = "直接聊天";
                    break;
            }
            // Records the cached-ad check for this gate. The message carries isNeedShow, whether
            // an ad was cached, and whether one was shown.
            AnalyticsLogger.getInstance(this).logStringEvent("广告统计", actionName, "NeedShow:trueFastShow:" + isNeedShow + ", isLoad:" + isLoad + ", isShow:" + isShow);
            if (!isShow) {
                if (!"enter_app".equals(currentAction)) {
                    loadInterstitialAds();
                }
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new AdGatePassedEvent(currentAction));
        }
    }


    /**
     * Order matters: analytics by screen id, then the StatusMenu overlay gets first chance to take
     * the press. Then the status list's edit mode is cleared, then the exit dialog is handled.
     * When page 0, its list or its adapter is missing, the press is dropped entirely.
     */
    @Override
    public void onBackPressed() {
        //回退键统计
        switch (MApp.currentScreenId) {
            case 0:
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态页", "退出应用", "返回键");
                break;
            case 3:
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态页", "退出应用", "返回键");
                break;
            case 5:
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("直接聊天页", "退出应用", "返回键");
                break;
            case 14:
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("状态索引页", "退出应用", "返回键");
                break;
        }

        //StatusMenu
        RevealOptionsFragment fragment = (RevealOptionsFragment) getSupportFragmentManager().findFragmentByTag("StatusMenu");
        if (fragment != null && fragment.isVisible()) {
            // handleBackPress returning true means the menu took the press; false lets the normal
            // back flow go on.
            if (fragment.handleBackPress()) {
                return;
            }
        }
        if (fragments == null || fragments.size() == 0) {
            return;
        }
        StatusPagerFragment statusPage = (StatusPagerFragment) fragments.get(0);
        if (statusPage == null) {
            return;
        }
        StatusListFragment<RecyclerView.Adapter> tabFragment = statusPage.getCurrentFragment();
        if (tabFragment == null) {
            return;
        }
        if (tabFragment.getAdapter() == null) {
            return;
        }
        //cancelEditMode
        StatusAdapter2 adapter = (StatusAdapter2) tabFragment.getAdapter();
        // Leaving edit mode means ending it on the adapter, unchecking select-all and sliding the
        // selection bar away.
        if (adapter.isEditMode()) {
            setSelectionMode(false);
            //set checkbox to unCheck
            selectAllCheckBox.setChecked(false);
            setSelectionBarVisibility(View.GONE);
        }
        // Second back press while the exit dialog is open: the native ad is destroyed and
        // ExitActivity is started. super.onBackPressed then finishes this activity.
        if (exitDialog != null && exitDialog.isShowing()) {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            Navigator.start(this, ExitActivity.class, null);
            super.onBackPressed();
            return;
        }
        //show exit dialog
        showExitDialog();
    }

    /**
     * Marks the activity as visible again after any ad or other screen covered it, which keeps
     * onStop from killing the process.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    /**
     * Kills the app when the activity stops without started set while the screen is on. For
     * example, show count 1 with limit 3 leads to finishAllActivities and killProcess, while count
     * 3 returns early. Any exception is only logged.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean screenOn = false;
        try {
            // screenOn stays false when bottomContainer has not been looked up or has no display, and
            // when the display reports STATE_OFF, as when the screen turns off; none of these
            // cases reach the kill below.
            if (bottomContainer != null && bottomContainer.getDisplay() != null) {
                screenOn = bottomContainer.getDisplay().getState() != Display.STATE_OFF;
            }
            Logger.logError("MMC", " is = " + screenOn);
            if (!started && screenOn) {
                if (AdPrefs.getShowCount(this) >= AdPrefs.sessionShowLimit) {
                    return;
                }
                Logger.logError("MMC", "88888888888888888888888889999999999999999999999999999");
                MApp.getInstance().finishAllActivities();
                Process.killProcess(Process.myPid());
            }
        } catch (Exception e) {
            Logger.logError("MMC", e.getMessage());
        }
    }


    /**
     * The departure time is saved before the cleanup steps. Because they share one try block with
     * an empty catch, an exception in one step skips every step after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ConfigPrefs.saveRecentDepartureTime(this);
        MApp.getInstance().setImageListLoading(false);
        try {
            EventBus.getDefault().unregister(this);
            // Nulling the listener makes the ad callbacks that are still pending skip their
            // forwarding, since each checks getAdListener for null.
            adListener = null;
            if (adManager != null) {
                adManager.setListener(null);
                adManager.release();
                adManager = null;
            }
            if (homeKeyReceiver != null) {
                unregisterReceiver(homeKeyReceiver);
            }
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops and releases every JZVideoPlayer video, so playback does not continue while the
     * activity is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        JZVideoPlayer.releaseAllVideos();
    }

    /**
     * A missing extra reads as 987. Only 986 selects page 1; every other value selects page 0.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int destination = intent.getIntExtra("destination", 987);
        if (destination == 986) {
            selectTab(1);
        } else {
            selectTab(0);
        }
    }

    /**
     * Click
     */
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.first_status_tab: //status page
                AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "点击", "标签栏_新状态");
                AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "页面访问", "1");
                currentPage = 0;
                selectTab(currentPage);
                break;
            case R.id.select_done://cancel edit mode
                setSelectionMode(false);
                selectAllCheckBox.setChecked(false);
                setSelectionBarVisibility(View.GONE);
                break;
            // Runs shareSelectedToEmail on the pager's visible list, then leaves selection mode
            // and hides the bar, but only when the current page is the status pager.
            case R.id.multi_delete://delete check status
                if (currentFragment != null && currentFragment instanceof StatusPagerFragment) {
                    if (((StatusPagerFragment) currentFragment).getCurrentFragment() != null) {
                        ((StatusPagerFragment) currentFragment).getCurrentFragment().shareSelectedToEmail();
                        setSelectionMode(false);
                        selectAllCheckBox.setChecked(false);
                        setSelectionBarVisibility(View.GONE);
                    }
                }
                break;
            // Saves the selected items, then runs the ad step directly instead of through
            // onAdEvent. That skips the session limit check, the loading dialog and the admobReady
            // flag.
            case R.id.multi_download://download check status
                if (currentFragment != null && currentFragment instanceof StatusPagerFragment) {
                    if (((StatusPagerFragment) currentFragment).getCurrentFragment() != null) {
                        ((StatusPagerFragment) currentFragment).getCurrentFragment().saveSelected();
                        currentAction = "multi_download";
                        showAdForAction();
                        selectAllCheckBox.setChecked(false);
                        setSelectionBarVisibility(View.GONE);
                    }
                }
                break;
            case R.id.quotes_tab: //quotes page
                currentPage = 1;
                selectTab(currentPage);
                if (!FlagStore.isSet("first_click_quotes_tab")) {
                    //首次点击状态索引标签
                    AnalyticsLogger.getInstance(this).logAction("点击状态索引标签", "1");
                    FlagStore.markSet("first_click_quotes_tab");
                }
                break;
            // Page 3 is selected before the gate event is posted, so the contact page is already
            // visible while the ad gate runs.
            case R.id.contact_tab://direct chat
                AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "点击", "标签栏_直接聊天");
                currentPage = 3;
                selectTab(currentPage);
                EventBus.getDefault().post(new AdGateEvent("into_contact"));
                break;
            case R.id.downloaded_status_tab_container://saved status page
                AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "点击", "标签栏_保存的状态");
                AnalyticsLogger.getInstance(this).logStringEvent("已保存状态页", "页面访问", "1");
                currentPage = 2;
                selectTab(currentPage);
                break;
            // Adds the menu fragment once, under the StatusMenu tag that onBackPressed looks up.
            // commitAllowingStateLoss lets the add go through even after the state is saved.
            case R.id.tabs_plate:
                if (tabTitles != null && tabTitles.size() != 0) {
                    RevealOptionsFragment fragment = (RevealOptionsFragment) getSupportFragmentManager().findFragmentByTag("StatusMenu");
                    if (fragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.container, new RevealOptionsFragment(), "StatusMenu");
                        transaction.commitAllowingStateLoss();
                    }
                    //统计 点击应用菜单
                    AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "点击", "应用菜单");
                }
                break;
            case R.id.start_search://search
                Navigator.openTrends(this);
                if (!FlagStore.isSet("Trends")) {
                    AnalyticsLogger.getInstance(this).logAction("状态趋势页_1", "状态趋势页");
                    FlagStore.markSet("Trends");
                }
                AnalyticsLogger.getInstance(this).logStringEvent("状态索引页", "点击", "热门视频状态");
                break;
            case R.id.start_whatsapp:
                Navigator.launchWhatsApp(this);
                // WhatsApp always opens; the click is logged only on pages 1 and 2.
                if (currentPage == 1) {
                    AnalyticsLogger.getInstance(this).logStringEvent("状态索引页", "点击", "WhatsApp图标");
                } else if (currentPage == 2) {
                    AnalyticsLogger.getInstance(this).logStringEvent("我的状态页", "点击", "WhatsApp图标");
                }
                break;
            // Checking calls startEditMode. Unchecking calls setSelectionMode(true), which ends
            // edit mode, sets it back to true and leaves the box unchecked.
            case R.id.select_all:
                final CheckBox checkBox = (CheckBox) view;
                if (checkBox.isChecked()) {
                    startEditMode();
                } else {
                    setSelectionMode(true);
                }
                break;
            // Logs the settings click for screen ids 0, 3 and 14 only, then opens settings.
            case 2131296578:
                //settings
                if (MApp.currentScreenId == 0) {
                    AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "点击", "设置");
                } else if (MApp.currentScreenId == 3) {
                    AnalyticsLogger.getInstance(this).logStringEvent("我的状态页", "点击", "设置");
                } else if (MApp.currentScreenId == 14) {
                    AnalyticsLogger.getInstance(this).logStringEvent("状态索引页", "点击", "设置");
                }
                Navigator.openSettings(this, null);
                // currentScreenId is 8 while settings are open; the page value from before is kept in
                // previousScreenId.
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 8;
                break;
            default:
                break;
        }
    }

    /**
     * A tap while the popup is open just closes it. The entries call setupViews on currentFragment
     * with 777 for only_audio, 999 for only_video and 888 for all_file. The anchor view is used
     * only to place the window.
     */
    public void showPopupWindow(final View filterButton) {
        if (MApp.currentScreenId == 0) {
            AnalyticsLogger.getInstance(this).logStringEvent("新状态页", "点击", "文件类型");
        } else if (MApp.currentScreenId == 3) {
            AnalyticsLogger.getInstance(this).logStringEvent("已保存状态页", "点击", "文件类型");
        }
        if (isFinishing()) {
            return;
        }
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            return;
        }
        View popupView = getLayoutInflater().inflate(R.layout.popup_window_list, null);
        TextView audio = popupView.findViewById(R.id.only_audio);
        TextView video = popupView.findViewById(R.id.only_video);
        final TextView all = popupView.findViewById(R.id.all_file);
        audio.setOnClickListener(view -> {
            currentFragment.setupViews(777);
            filterPopup.dismiss();
        });
        video.setOnClickListener(v -> {
            currentFragment.setupViews(999);
            filterPopup.dismiss();
        });
        all.setOnClickListener(v -> {
            currentFragment.setupViews(888);
            filterPopup.dismiss();
        });
        //Create a window with our parameters
        int width = ScreenUtils.getScreenWidth(this) / 2;
        filterPopup = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setTouchable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        filterPopup.setFocusable(true);
        filterPopup.setElevation(4);
        filterPopup.update();
        filterPopup.showAtLocation(filterButton, Gravity.END | Gravity.TOP, CommonUtils.dpToPx(this, 8),
                CommonUtils.dpToPx(this, 70));
    }

    /**
     * Sets up the page fragments.
     */
    public final void initViewPager() {
        fragments = new ArrayList<>();
        fragments.add(StatusPagerFragment.newInstance());
        fragments.add(QuotesFragment.newInstance());
        fragments.add(StatusTabsFragment.newInstance());
        fragments.add(ContactFragment.newInstance());
        MediaPagerAdapter adapter = new MediaPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
    }

    /**
     * Order matters: initTitle looks up titleView, the views must be found and the pager built
     * before onClickEvent calls selectTab, and updateDownloadBadge needs badgeCount.
     */
    public final void initViews() {
        //init Title
        initTitle();
        //init Ad
        initAdManager();
        handler = new MainHandler(this);
        //init Tab views
        newStatusTab = findViewById(R.id.first_status_tab);
        quotesTab = findViewById(R.id.quotes_tab);
        tabDownloaded = findViewById(R.id.downloaded_status_tab);
        viewPager = findViewById(R.id.media_container);
        toolbarLogo = findViewById(R.id.toolbar_logo);
        tabLayout = findViewById(R.id.tabs_plate);
        filterButton = findViewById(R.id.toolbar_menu);
        searchButton = findViewById(R.id.start_search);
        whatsappIcon = findViewById(R.id.start_whatsapp);
        selectAllCheckBox = findViewById(R.id.select_all);
        actionBar = findViewById(R.id.bottom_plate);
        bottomContainer = findViewById(R.id.bottom);
        badgeCount = findViewById(R.id.badge_count);
        tabContact = findViewById(R.id.contact_tab);
        savedTab = findViewById(R.id.downloaded_status_tab_container);
        filterButton.setOnClickListener(this::showPopupWindow);
        initViewPager();
        onClickEvent(newStatusTab);
        updateDownloadBadge();
        //My first open
        if (ConfigPrefs.isFirstOpen()) {
            ConfigPrefs.disableFirstOpen();
        }
        //loadLocalDownloads
        if (!FlagStore.isSet("init_data")) {
            // The init_data flag is set right after the load is scheduled, not when it finishes,
            // so this import runs at most once even if it fails. On completion, the saved page is
            // set to 777 and the badge is refreshed.
            ThreadHelper.getDeferredManager().when(() -> StatusRepository.getInstance().loadLocalDownloads()).done(result -> {
                if (fragments == null || fragments.get(2) == null) {
                    return;
                }
                StatusTabsFragment page = (StatusTabsFragment) fragments.get(2);
                if (page != null) {
                    page.setupViews(777);
                    updateDownloadBadge();
                }
            });
            FlagStore.markSet("init_data");
        }
        //quotes page guide tip
        if (FlagStore.isSet("once_open_app") && !FlagStore.isSet("once_quotes_status") && !FlagStore.isSet("guiding_bubbles_1")) {
            TipDialog tip2Dialog = new TipDialog(this, getString(R.string.ui_four_tip), null);
            tip2Dialog.showPopupWindow(quotesTab);
            FlagStore.markSet("guiding_bubbles_1");
        }
        //首次进入应用
        if (!FlagStore.isSet("once_open_app")) {
            FlagStore.markSet("once_open_app");
        }
    }

    public void showQuotesTab() {
        currentPage = 1;
        selectTab(currentPage);
    }

    /**
     * 请求广告
     */
    public final void loadInterstitialAds() {
        final int maxFailed = AdPrefs.dailyShowLimit;
        List<InterstitialAdWrapper> ads = adManager.getAdRecords(currentAction);
        if (ads == null || ads.size() == 0) {
            return;
        }
        switch (currentAction) {
            case "enter_app":
                break;
            case "view_status": //view_status
                break;
            case "download_status": //download_status
                break;
            case "into_contact": //into_contact
                break;
        }
        for (final InterstitialAdWrapper adWrapper : ads) {
            // Once an earlier wrapper has shown its ad and cleared admobReady, the loop stops, and
            // the wrappers after it are not loaded.
            if (!AdManager.admobReady) {
                return;
            }
            // A one-element array, so this wrapper's own retry count can be changed inside its
            // anonymous listener.
            final int[] failedAttempts = {0};
            if (adWrapper.isAdMob()) {
                adWrapper.getAdMobAd().setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdClosed();
                        }
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        failedAdCount++;
                        // Pre-increment: with maxFailed 3, the first and second failures reload
                        // this wrapper and the third gives up.
                        if (++failedAttempts[0] < maxFailed) {
                            adWrapper.loadAd();
                        } else {
                            //AdFailed
                            if (getAdListener(MainActivity.this) != null && failedAdCount >= maxFailed * ads.size()) {
                                getAdListener(MainActivity.this).onAdFailed(errorCode);
                            }
                        }
                        // Only these four AdMob error codes are logged; other codes are counted
                        // but not logged.
                        switch (errorCode) {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告即时请求", AdManager.getPlacementName(adWrapper.getAdMobAd().getAdUnitId()), "请求失败_内部错误");
                                break;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告即时请求", AdManager.getPlacementName(adWrapper.getAdMobAd().getAdUnitId()), "请求失败_请求无效");
                                break;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告即时请求", AdManager.getPlacementName(adWrapper.getAdMobAd().getAdUnitId()), "请求失败_网络问题");
                                break;
                            case AdRequest.ERROR_CODE_NO_FILL:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告即时请求", AdManager.getPlacementName(adWrapper.getAdMobAd().getAdUnitId()), "请求失败_缺少资源");
                                break;
                        }
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdLeftApplication(adWrapper);
                        }
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告统计", AdManager.getPlacementName(adWrapper.getAdMobAd().getAdUnitId()), "请求成功");
                        // The first ad to load while the gate is armed clears admobReady, so no
                        // second ad shows in the same round.
                        if (AdManager.admobReady && !isAdShowing()) {
                            AdManager.admobReady = false;
                            adWrapper.getAdMobAd().show();
                        }
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdOpened(adWrapper);
                        }
                        super.onAdOpened();
                    }
                });
            } else {
                adWrapper.getFacebookAd().setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdOpened(adWrapper);
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdClosed();
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError error) {
                        failedAdCount++;
                        if (++failedAttempts[0] < maxFailed) {
                            adWrapper.loadAd();
                        } else {
                            // Same all-wrappers condition as the AdMob path, reporting Facebook's
                            // error code to onAdFailed.
                            if (getAdListener(MainActivity.this) != null && failedAdCount >= maxFailed * ads.size()) {
                                getAdListener(MainActivity.this).onAdFailed(error.getErrorCode());
                            }
                        }
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告即时请求", AdManager.getPlacementName(adWrapper.getFacebookAd().getPlacementId()), "请求失败_" + error.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdLoaded();
                        }
                        // Same first-loaded-wins rule as the AdMob path, using the same admobReady
                        // flag.
                        if (AdManager.admobReady && !isAdShowing()) {
                            AdManager.admobReady = false;
                            adWrapper.getFacebookAd().show();
                        }
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告即时请求", AdManager.getPlacementName(adWrapper.getFacebookAd().getPlacementId()), "请求成功");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        if (getAdListener(MainActivity.this) != null) {
                            getAdListener(MainActivity.this).onAdLeftApplication(adWrapper);
                        }
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
            }
            adWrapper.loadAd();
        }
    }


    /**
     * Loads the native ads shown in the exit dialog.
     */
    public final void loadNativeAds() {
        for (String adUnitId : adManager.getMainUnitIds()) {
            AdLoader.Builder builder = new AdLoader.Builder(MApp.getAppContext(), adUnitId);
            // Each new native ad replaces and destroys the previous one, and takes its place in
            // the dialog, so the dialog never shows a destroyed ad.
            builder.forUnifiedNativeAd(unifiedNativeAd -> {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = unifiedNativeAd;
                if (exitDialog != null) {
                    exitDialog.setAdLoaded(true);
                    exitDialog.showAd(nativeAd);
                }
                AnalyticsLogger.getInstance(MainActivity.this).logStringEvent("广告统计","加载成功","退出应用原生广告");
            });
            AdListener listener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    AnalyticsLogger.getInstance(MainActivity.this).logStringEvent("广告统计","加载失败："+errorCode,"退出应用原生广告");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    AnalyticsLogger.getInstance(MainActivity.this).logStringEvent("广告统计","点击","退出应用原生广告");
                    // A click starts a fresh round of loads, so the exit dialog gets a new ad to
                    // replace the clicked one.
                    MainActivity.requestNativeAds(MainActivity.this);
                }
            };
            AdLoader adLoader = builder.withAdListener(listener).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The banner request is made right after initialize is called; the empty completion listener
     * means the load does not wait for initialization to finish.
     */
    public final void initBannerAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        bannerAd = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Positions outside 0 to 3 are ignored. Page 1 is gated by PrivacyDialog: its button sets the
     * declaration flag and calls selectTab(1) again, which then gets past this check.
     */
    public void selectTab(int position) {
        if (fragments == null || position > fragments.size() - 1 || position < 0) {
            return;
        }
        if(position==1 && !FlagStore.isSet("declaration")){
            PrivacyDialog dialog = new PrivacyDialog(MainActivity.this,view -> {
                FlagStore.markSet("declaration");
                view.dismiss();
                selectTab(1);
            });
            dialog.showPopupWindow();
            return;
        }

        // currentFragment is updated before the pager moves, so the filter popup and multi buttons
        // act on the new page.
        currentFragment = fragments.get(position);
        viewPager.setCurrentItem(position);
        switch (position) {
            case 0:
                // Every page stores the previous currentScreenId in previousScreenId before setting its
                // own value. The home-key receiver and the back-press log read these values.
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 0;
                toolbarLogo.setVisibility(View.VISIBLE);
                titleView.setText(currentTitle);
                newStatusTab.setSelected(true);
                quotesTab.setSelected(false);
                tabDownloaded.setSelected(false);
                tabContact.setSelected(false);
                tabLayout.setEnabled(true);
                filterButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
                whatsappIcon.setVisibility(View.VISIBLE);
                if (!FlagStore.isSet("status")) {
                    AnalyticsLogger.getInstance(this).logAction("新状态页_1", "新状态页");
                    FlagStore.markSet("status");
                } else {
                    AnalyticsLogger.getInstance(this).logStringEvent("页面访问", "页面名称", "新状态页");
                }
                break;
            // The quotes page sets currentScreenId 14, the value the back-press and home-key logs
            // use for it.
            case 1:
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 14;
                toolbarLogo.setVisibility(View.GONE);
                titleView.setText(R.string.status_index_title);
                newStatusTab.setSelected(false);
                quotesTab.setSelected(true);
                tabDownloaded.setSelected(false);
                tabLayout.setEnabled(false);
                tabContact.setSelected(false);
                filterButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                whatsappIcon.setVisibility(View.VISIBLE);
                if (!FlagStore.isSet("first_view_quotes")) {
                    AnalyticsLogger.getInstance(this).logAction("点击首页推荐_查看更多", "1");
                    FlagStore.markSet("first_view_quotes");
                } else {
                    AnalyticsLogger.getInstance(this).logStringEvent("页面访问", "页面名称", "状态索引页");
                }
                break;
            case 2:
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 3;
                toolbarLogo.setVisibility(View.GONE);
                titleView.setText(R.string.saved_status_title);
                newStatusTab.setSelected(false);
                quotesTab.setSelected(false);
                tabDownloaded.setSelected(true);
                tabLayout.setEnabled(false);
                tabContact.setSelected(false);
                // Marks downloads as played off the UI thread. The badge is cleared at once,
                // without waiting for that work.
                ThreadHelper.getDeferredManager().when(() -> {
                    StatusRepository.getInstance().markDownloadsPlayed();
                });
                badgeCount.setText(String.valueOf(0));
                badgeCount.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                whatsappIcon.setVisibility(View.VISIBLE);
                if (!FlagStore.isSet("Downloaded")) {
                    AnalyticsLogger.getInstance(this).logAction("已下载状态页_1", "已下载状态");
                    FlagStore.markSet("Downloaded");
                }

                break;
            // The direct-chat page sets currentScreenId 5. Its first visit is logged once under
            // the contact flag, and every visit is logged as a page view.
            case 3:
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 5;
                toolbarLogo.setVisibility(View.GONE);
                titleView.setText(R.string.direct_to_whatsapp);
                newStatusTab.setSelected(false);
                quotesTab.setSelected(false);
                tabDownloaded.setSelected(false);
                tabContact.setSelected(true);
                tabLayout.setEnabled(false);
                filterButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                whatsappIcon.setVisibility(View.VISIBLE);

                if (!FlagStore.isSet("contact")) {
                    AnalyticsLogger.getInstance(this).logLongEvent("功能页_1", "功能页", 0L);
                    FlagStore.markSet("contact");
                }
                AnalyticsLogger.getInstance(this).logStringEvent("页面访问", "页面名称", "直接聊天页");
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on a change. VISIBLE shows the bar first and then slides it in; GONE slides it out
     * and hides it when the animation ends.
     */
    @SuppressWarnings("SameParameterValue")
    public void setSelectionBarVisibility(final int visibility) {
        if (selectAllCheckBox.getVisibility() != visibility) {
            selectAllCheckBox.setVisibility(visibility);
        }
        if (actionBar.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                actionBar.setVisibility(visibility);
                slideInBar(actionBar);
            } else {
                slideOutBar(actionBar);
            }
        }
    }

    /**
     * A single target value animates from the current translation. For example, with
     * bottomContainer 120 px high, the bar moves to -120.
     */
    public final void slideInBar(View bar) {
        if (bar == null) {
            return;
        }
        bar.clearAnimation();
        final ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "translationY", -bottomContainer.getHeight());
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Moves the bar down by the container's height, for example to 120 for 120 px. It sets GONE
     * only at the end of the animation, so the slide stays visible.
     */
    public final void slideOutBar(final View bar) {
        if (bar == null) {
            return;
        }
        bar.clearAnimation();
        final ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "translationY", bottomContainer.getHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bar.setVisibility(View.GONE);
            }
        });
        animator.setDuration(400);
        animator.start();
    }


    /**
     * Always ends edit mode on the adapter before applying the new state, and resets the
     * select-all box, whichever mode is passed.
     */
    public void setSelectionMode(boolean editMode) {
        if (fragments == null || fragments.size() == 0) {
            return;
        }
        StatusPagerFragment statusPage = (StatusPagerFragment) fragments.get(0);
        if (statusPage == null) {
            return;
        }
        StatusListFragment<RecyclerView.Adapter> listFragment = statusPage.getCurrentFragment();
        if (listFragment == null) {
            return;
        }
        StatusAdapter2 adapter = (StatusAdapter2) listFragment.getAdapter();
        if (adapter != null) {
            adapter.endEditMode();
            adapter.setEditMode(editMode);
            selectAllCheckBox.setChecked(false);
        }
    }

    // switches the status page to the account at the given index
    public void setCurrentTitle(int position) {
        // Ignores an empty title list and any position not below its size. For example, titles {A,
        // B} with current A and position 1 set the title to B and call switchAccount(1).
        if (fragments == null || fragments.size() == 0 || tabTitles == null || tabTitles.size() == 0 || tabTitles.size() <= position) {
            return;
        }
        if (!currentTitle.equals(tabTitles.get(position))) {
            StatusPagerFragment statusPage = (StatusPagerFragment) fragments.get(0);
            if (statusPage == null) {
                return;
            }
            currentTitle = tabTitles.get(position);
            titleView.setText(currentTitle);
            statusPage.switchAccount(position);
        }
    }

    /**
     * The praise dialog is dismissed before the resumed check, so it closes even when the update
     * dialog is not shown. The ChoiceDialog is built only once; later calls do nothing while it
     * exists.
     */
    public final void showConfirmDialog(final UpdateTask.TaskResult result) {
        if (praiseDialog != null && praiseDialog.isShowing()) {
            praiseDialog.dismiss();
        }
        if (isDestroyed() || isFinishing() || !resumed) {
            return;
        }
        dialogShowing = true;
        if (dialog == null) {
            dialog = new ChoiceDialog(this, R.style.CustomAlertDialog);
            // Confirming runs result.proceed() for the update task, then closes the dialog.
            dialog.setPositiveListener((view, which) -> {
                result.proceed();
                view.dismiss();
            });
            dialog.showDialog();
            dialog.show();
        }
    }

    /**
     * The rating dialog is built only while no update dialog exists. Whenever it is shown, the
     * flag for today's date is set, which stops onAdClosed from offering it again that day.
     */
    public final void showPraiseDialog() {
        if (isFinishing() || isDestroyed() || !resumed) {
            return;
        }
        if (praiseDialog == null && dialog == null) {
            praiseDialog = new RatingDialog(this, R.style.CustomAlertDialog);
            praiseDialog.setRatingListener((view, which, stars) -> {
                // Zero stars keeps the dialog open with a prompt. Five stars calls
                // Navigator.launchWhatsApp and sets show_praise, and one to four stars opens
                // feedback, with currentScreenId 13.
                if (stars > 0) {
                    if (stars > 4) {
                        Navigator.launchWhatsApp(this);
                        FlagStore.markSet("show_praise");
                    } else {
                        Navigator.openFeedback(this, null);
                        MApp.previousScreenId = MApp.currentScreenId;
                        MApp.currentScreenId = 13;
                    }
                    view.dismiss();
                } else {
                    Toast.makeText(this, R.string.rating_prompt, Toast.LENGTH_SHORT).show();
                }
            });
            praiseDialog.setCloseListener((view, which) -> {
            });
            praiseDialog.showDialog();
        }
        if (resumed && praiseDialog != null) {
            praiseDialog.show();
            FlagStore.markSet("show_praise_" + CommonUtils.formatDate(System.currentTimeMillis()));
        }
    }

    /**
     * Shown at most once per formatted date, and never after the join flag is set. An empty URL
     * for the device language returns before the date flag is set, so the check is repeated on a
     * later call.
     */
    public final void showJoinGroupDialog() {
        if (isFinishing() || isDestroyed() || !resumed) {
            return;
        }
        if (FlagStore.isSet("join_user_group") || FlagStore.isSet("show_user_group_" + CommonUtils.formatDate(System.currentTimeMillis()))) {
            return;
        }
        String language = getResources().getConfiguration().locale.getLanguage();
        final String url = RemoteUrlResolver.getRemoteUrl(language);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The join flag is set even when opening the URL fails, because the exception is swallowed
        // inside the try.
        ButtonDialog buttonDialog = new ButtonDialog(this, view -> {
            try {
                Intent urlIntent = new Intent();
                urlIntent.setData(Uri.parse(url));
                urlIntent.setAction(Intent.ACTION_VIEW);
                startActivity(urlIntent);
            } catch (Exception e) {
            }
            FlagStore.markSet("join_user_group");
            view.dismiss();
        });
        buttonDialog.showPopupWindow();
        FlagStore.markSet("show_user_group_" + CommonUtils.formatDate(System.currentTimeMillis()));
    }


    /**
     * Inner, not static, class registered for ACTION_CLOSE_SYSTEM_DIALOGS. It reads the reason
     * extra and logs which page was left by the home key or the recent-apps key.
     */
    public class HomeKeyReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        /**
         * Compared with the reason extra like the other constants; a match only writes a log line.
         */
        final String SYSTEM_DIALOG_REASON_LOCK = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        //Home键统计
                        switch (MApp.currentScreenId) {
                            case 0:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态页", "退出应用", "Home键");
                                break;
                            case 3:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态页", "退出应用", "Home键");
                                break;
                            case 5:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("直接聊天页", "退出应用", "Home键");
                                break;
                            case 14:
                                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("状态索引页", "退出应用", "Home键");
                                break;
                            default:
                                // currentScreenId 9 or 10 with previousScreenId 3 counts as a detail page
                                // opened from the saved page, since 3 is the value page 2 sets.
                                if ((MApp.currentScreenId == 9 || MApp.currentScreenId == 10) && MApp.previousScreenId == 3) {
                                    AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态详情页", "退出应用", "Home键");
                                }
                                break;
                        }
                    } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                        Logger.logError("MMC", "SYSTEM_DIALOG_REASON_RECENT_APPS");
                        if (MApp.currentScreenId == 0) {
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态页", "退出应用", "多任务键");
                        } else if (MApp.currentScreenId == 3) {
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态页", "退出应用", "多任务键");
                        } else if (MApp.currentScreenId == 5) {
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("直接聊天页", "退出应用", "多任务键");
                        } else if (MApp.currentScreenId == 14) {
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("状态索引页", "退出应用", "多任务键");
                        } else if ((MApp.currentScreenId == 9 || MApp.currentScreenId == 10) && MApp.previousScreenId == 3) {
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态详情页", "退出应用", "多任务键");
                        }
                    } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                        Logger.logError("MMC", "锁屏 1111111");
                    }
                }
            }
        }
    }


}
