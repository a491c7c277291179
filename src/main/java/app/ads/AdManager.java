/*
 * Preloads interstitial ads from Facebook Audience Network and Google AdMob for the whole process
 * and hands them out per placement. reloadAds first calls the two load methods, which on their
 * first run build one ad per configured id and keep them in static lists. It then calls cacheAds,
 * which wraps slices of those lists into the AdCache under placement names that hasAd, getAdRecord
 * and getAdRecords query. Ad callbacks go to the single AdManagerListener, and load failures are
 * counted per id to limit retries. Requests stop once the show count kept by AdPrefs exceeds its
 * session limit, and each request, success and failure is logged through AnalyticsLogger with a
 * label from getPlacementName.
 */
package app.ads;

import android.content.Context;

import app.model.AdCache;
import app.model.InterstitialAdWrapper;
import app.prefs.AdPrefs;
import app.util.Logger;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pririrel.statussaver.MApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdManager {

    /**
     * Maps placement names to the wrappers cacheAds adds; hasAd, getAdRecord and getAdRecords all
     * read from it.
     */
    public AdCache adCache;
    private AdManagerListener listener;
    public boolean flagA = false;
    public boolean loading = false;
    public String[] mainUnitIds;
    public String[] fbPlacementIds; // fb id
    private String[] admobUnitIds; // admob id
    /**
     * Load failures per Facebook placement id or AdMob unit id, shared by both networks'
     * callbacks; an id has no entry until its first failure.
     */
    public Map<String, Integer> failureCounts = new HashMap<>();
    public boolean adEnabled = true;
    /**
     * Static and built once: an empty list means the first load has not happened yet, and the
     * AdMob list keeps the order of admobUnitIds, which the offsets in cacheAds rely on.
     */
    public static List<InterstitialAd> admobInterstitials = new ArrayList<>();
    public static List<com.facebook.ads.InterstitialAd> fbInterstitials = new ArrayList<>();
    /**
     * In this class fbReady is set to true only by an AdMob load of one of the first three unit
     * ids, not by any Facebook callback.
     */
    public static boolean fbReady;
    public static boolean admobReady;

    public interface AdManagerListener {
        void onAdLoaded();
        void onAdFailed(int errorCode);
        void onAdOpened(InterstitialAdWrapper adWrapper);
        void onAdClosed();
        void onAdLeftApplication(InterstitialAdWrapper adWrapper);
    }

    /**
     * Reads every id from string resources through the application context, so MApp's context must
     * exist before the first getInstance call.
     */
    private AdManager() {
        Context context = MApp.getAppContext();
        adCache = new AdCache();
        mainUnitIds = new String[]{context.getString(2131689511), context.getString(2131689512),
                context.getString(2131689513)};
        fbPlacementIds = new String[]{context.getString(2131689613), context.getString(2131689614),
                context.getString(2131689615)};
        // Twelve AdMob ids, read by cacheAds in groups of three: indexes 0 to 2 for offset 0, 3 to
        // 5 for offset 3, 6 to 8 for offset 6 and 9 to 11 for offset 9.
        admobUnitIds = new String[]{context.getString(2131689606), context.getString(2131689608),
                context.getString(2131689607), context.getString(2131689816), context.getString(2131689818),
                context.getString(2131689817), context.getString(2131689597), context.getString(2131689599),
                context.getString(2131689598), context.getString(2131689664), context.getString(2131689666),
                context.getString(2131689665)};
    }

    /**
     * The JVM initializes this holder class, and so builds the one AdManager, on the first
     * getInstance call, and does it once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static AdManager INSTANCE = new AdManager();

        private static AdManager getInstance() {
            return INSTANCE;
        }
    }

    public static AdManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public void setListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isFlagSet() {
        return flagA;
    }

    /**
     * Cleared at the start of each reloadAds and set again by any AdMob interstitial that finishes
     * loading.
     */
    private static boolean appAdReady = false;

    public static boolean isAppAdReady() {
        return appAdReady;
    }

    /**
     * Order matters: both load methods must fill the static lists before cacheAds indexes them,
     * since on a first run an empty list would make get throw IndexOutOfBoundsException. Each
     * placement gets its own three AdMob ads, for example download_status gets AdMob indexes 3 to
     * 5, while every placement except into_contact shares the same three Facebook ads.
     */
    public void reloadAds() {
        appAdReady = false;
        loadFbInterstitials();
        loadAdmobInterstitials();
        cacheAds("enter_app", 0);
        cacheAds("download_status", 3);
        cacheAds("view_status", 6);
        cacheAds("into_contact", 9);
    }

    public final void loadFbInterstitials() {
        // 首次缓存
        if (fbInterstitials.size() == 0) { //size为0，直接重新加载
            // First run: one ad object per placement id, each kept in the list whether or not a
            // request was sent. Later runs reuse those objects and only re-request the ones not
            // yet loaded.
            for (String pid : fbPlacementIds) {
                final com.facebook.ads.InterstitialAd fbAd = new com.facebook.ads.InterstitialAd(MApp.getAppContext(), pid);
                fbAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                        if (listener != null) { // 展示广告
                            InterstitialAdWrapper wrapper = new InterstitialAdWrapper(false);
                            wrapper.setFacebookAd(fbAd);
                            listener.onAdOpened(wrapper);
                        }
                        Logger.logError("AdManager", "Interstitial ad displayed.");
                    }

                    @Override
                    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                        if (listener != null) { // 跳过广告
                            listener.onAdClosed();
                        }
                        Logger.logError("AdManager", "Interstitial ad dismissed.");
                    }

                    @Override
                    public void onError(com.facebook.ads.Ad ad, AdError adError) {
                        // The first failure for an id is only recorded; each later failure raises
                        // the count and reloads while the count is at most AdPrefs.dailyShowLimit.
                        // With a limit of 3, failures two and three retry and the fourth does not.
                        // Unlike the AdMob path, this retry does not check the show count.
                        if (failureCounts.get(pid) == null) {
                            failureCounts.put(pid, 1); // 初始化失败次数
                        } else {
                            int currentFailures = failureCounts.get(pid);
                            currentFailures++;
                            failureCounts.put(pid, currentFailures); // 更新失败次数
                            if (currentFailures <= AdPrefs.dailyShowLimit) {
                                fbAd.loadAd();
                            }
                        }
                        if (listener != null) {
                            listener.onAdFailed(adError.getErrorCode());
                        }
                        // 日志
                        String message = adError.getErrorMessage();
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(fbAd.getPlacementId()), "请求失败_" + message);
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                        // 日志
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(fbAd.getPlacementId()), "请求成功");
                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad ad) {
                        if (listener != null) { // 点击广告
                            InterstitialAdWrapper wrapper = new InterstitialAdWrapper(false);
                            wrapper.setFacebookAd(fbAd);
                            listener.onAdLeftApplication(wrapper);
                        }
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad ad) {
                    }
                });
                // A request is sent only while the stored show count is at or below
                // AdPrefs.sessionShowLimit; the ad is still added to the list so a later
                // loadFbInterstitials call can request it.
                if (AdPrefs.getShowCount(MApp.getAppContext()) <= AdPrefs.sessionShowLimit) {
                    fbAd.loadAd();
                }
                // 日志
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(fbAd.getPlacementId()), "发起请求");
                fbInterstitials.add(fbAd); // 保存预缓存的页面广告
            }
        } else {
            // The show count does not change inside this loop, so once it is over the limit the
            // first unloaded ad ends the loop and no ad is requested.
            for (com.facebook.ads.InterstitialAd ad : fbInterstitials) {
                if (!ad.isAdLoaded()) { // 页面广告未加载完成
                    if (AdPrefs.getShowCount(MApp.getAppContext()) <= AdPrefs.sessionShowLimit) {
                        ad.loadAd();
                    } else {
                        break;
                    }
                }
            }
        }
    }

    public final void loadAdmobInterstitials() {
        // 首次缓存
        if (admobInterstitials.size() == 0) {
            // Same shape as loadFbInterstitials, over the twelve AdMob unit ids, with each request
            // also gated by the show count.
            for (String unitId : admobUnitIds) { // 加载admob
                InterstitialAd admobAd = new InterstitialAd(MApp.getAppContext());
                admobAd.setAdUnitId(unitId);
                if (!admobAd.isLoaded() && !admobAd.isLoading()) {
                    admobAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() { // 关闭广告，重新加载
                            // A closed ad is requested again at once so the same object can be
                            // shown later; this reload does not check the show count.
                            if (listener != null) { // 跳过广告
                                listener.onAdClosed();
                            }
                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            admobAd.loadAd(adRequest);
                            //日志
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(admobAd.getAdUnitId()), "发起请求");
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Same failure counting as the Facebook path, but a retry here also
                            // needs the show count to be within sessionShowLimit.
                            if (failureCounts.get(unitId) == null) {
                                failureCounts.put(unitId, 1); // 初始化失败次数
                            } else {
                                int currentFailures = failureCounts.get(unitId);
                                currentFailures++;
                                failureCounts.put(unitId, currentFailures); // 更新失败次数
                                if (currentFailures <= AdPrefs.dailyShowLimit) {
                                    AdRequest adRequest = new AdRequest.Builder()
                                            .build();
                                    if (AdPrefs.getShowCount(MApp.getAppContext()) <= AdPrefs.sessionShowLimit) {
                                        admobAd.loadAd(adRequest);
                                    }
                                }
                            }
                            if (listener != null) {
                                listener.onAdFailed(errorCode);
                            }
                            // 日志
                            String message = "";
                            // Only these four error codes get a reason label; any other code is
                            // logged with nothing after the underscore.
                            switch(errorCode) {
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR: // 内部错误
                                    message = "失败原因_内部错误";
                                    break;
                                case AdRequest.ERROR_CODE_INVALID_REQUEST: // 请求无效
                                    message = "失败原因_请求无效";
                                    break;
                                case AdRequest.ERROR_CODE_NETWORK_ERROR: // 网络问题
                                    message = "失败原因_网络问题";
                                    break;
                                case AdRequest.ERROR_CODE_NO_FILL: // 缺少资源
                                    message = "失败原因_缺少资源";
                                    break;
                            }
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(admobAd.getAdUnitId()), "请求失败_" + message);
                            super.onAdFailedToLoad(errorCode);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            if (listener != null) {
                                InterstitialAdWrapper wrapper = new InterstitialAdWrapper(true);
                                wrapper.setAdMobAd(admobAd);
                                listener.onAdLeftApplication(wrapper);
                            }
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdLoaded() { // 加载完成
                            // app广告加载完成
                            appAdReady = true;

                            // 查找admobAd的广告单元ID所在位置
                            for (int i = 0; i < admobUnitIds.length; i++) {
                                // Finds the loaded ad's position in admobUnitIds and sets fbReady
                                // only for indexes 0 to 2, the slice cacheAds gives enter_app; a
                                // load at index 4, for example, leaves it unchanged.
                                if (admobAd.getAdUnitId().equals(admobUnitIds[i])) {
                                    if (i < 3) { //只有匹配到前3个元素时才设置标记
                                        fbReady = true;
                                    }
                                    break;
                                }
                            }
                            // 日志
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(admobAd.getAdUnitId()), "请求成功");
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdOpened() { // 展示广告
                            if (listener != null) {
                                InterstitialAdWrapper wrapper = new InterstitialAdWrapper(true);
                                wrapper.setAdMobAd(admobAd);
                                listener.onAdOpened(wrapper);
                            }
                            // The count that gates every request rises on each AdMob open;
                            // Facebook displays do not change it.
                            AdPrefs.incrementShowCount(MApp.getAppContext()); // 记录展示次数
                            super.onAdOpened();
                        }
                    });
                }
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                if (AdPrefs.getShowCount(MApp.getAppContext()) <= AdPrefs.sessionShowLimit) {
                    admobAd.loadAd(adRequest);
                }
                // 日志
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("广告预请求", AdManager.getPlacementName(admobAd.getAdUnitId()), "发起请求");
                admobInterstitials.add(admobAd); // 保存预缓存的页面广告
            }
        } else {
            for (InterstitialAd ad : admobInterstitials) {
                if (!ad.isLoaded() && !ad.isLoading()) { // 页面广告未加载完成
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    if (AdPrefs.getShowCount(MApp.getAppContext()) <= AdPrefs.sessionShowLimit) {
                        ad.loadAd(adRequest);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    // 检查指定位置是否有广告
    public boolean hasAd(String placement) {
        // True when the cache returns a loaded wrapper for the placement; getAdRecord returns that
        // wrapper, or null when there is none.
        return adCache.getLoadedAd(placement) != null;
    }

    // 获取有效的广告记录
    public InterstitialAdWrapper getAdRecord(String placement) {
        return adCache.getLoadedAd(placement);
    }

    public String[] getMainUnitIds() {
        return mainUnitIds;
    }

    /**
     * Maps an ad id to its analytics label; an id not among the cases yields an empty string, and
     * the event is still logged with that empty label.
     */
    public static String getPlacementName(String id) {
        String placementName = "";
        switch(id) {
            case "YOUR_ADMOB_UNIT_ID_1":
                placementName = "Admob_进入应用_H";
                break;
            case "YOUR_ADMOB_UNIT_ID_2":
                placementName = "Admob_进入应用_M";
                break;
            case "YOUR_ADMOB_UNIT_ID_3":
                placementName = "Admob_进入应用_L";
                break;
            case "YOUR_ADMOB_UNIT_ID_4":
                placementName = "Admob_查看状态_H";
                break;
            case "YOUR_ADMOB_UNIT_ID_5":
                placementName = "Admob_查看状态_M";
                break;
            case "YOUR_ADMOB_UNIT_ID_6":
                placementName = "Admob_查看状态_L";
                break;
            case "YOUR_ADMOB_UNIT_ID_7":
                placementName = "Admob_保存状态_H";
                break;
            case "YOUR_ADMOB_UNIT_ID_8":
                placementName = "Admob_保存状态_M";
                break;
            case "YOUR_ADMOB_UNIT_ID_9":
                placementName = "Admob_保存状态_L";
                break;
            case "YOUR_ADMOB_UNIT_ID_10":
                placementName = "Admob_直接聊天_H";
                break;
            case "YOUR_ADMOB_UNIT_ID_11":
                placementName = "Admob_直接聊天_M";
                break;
            case "YOUR_ADMOB_UNIT_ID_12":
                placementName = "Admob_直接聊天_L";
                break;
            case "YOUR_FB_PLACEMENT_ID_1":
                placementName = "FB_插页广告_H";
                break;
            case "YOUR_FB_PLACEMENT_ID_2":
                placementName = "FB_插页广告_M";
                break;
            case "YOUR_FB_PLACEMENT_ID_3":
                placementName = "FB_插页广告_L";
                break;
        }
        return placementName;
    }

    /**
     * Requires admobInterstitials to hold at least offset + 3 entries and, except for "into_contact",
     * fbInterstitials to hold at least 3. Wrappers alternate AdMob then Facebook, and each is
     * added only while getLoadedAd returns null for the placement.
     */
    public final void cacheAds(String placement, int offset) {
        // into_contact gets AdMob wrappers only, so it needs no Facebook ads.
        if ("into_contact".equals(placement)) {
            for (int i = offset; i < offset + 3; i++) {
                InterstitialAdWrapper wrapper = new InterstitialAdWrapper(true);
                wrapper.setAdMobAd(admobInterstitials.get(i));
                if (adCache.getLoadedAd(placement) == null) {
                    adCache.addAd(placement, wrapper);
                }
            }
        } else {
            // i walks the AdMob slice from offset while j walks Facebook indexes 0 to 2, so each
            // round offers one AdMob wrapper and then one Facebook wrapper.
            for (int i = offset, j = 0; i < offset + 3; i++, j++) {
                InterstitialAdWrapper wrapper = new InterstitialAdWrapper(true);
                wrapper.setAdMobAd(admobInterstitials.get(i));
                if (adCache.getLoadedAd(placement) == null) {
                    adCache.addAd(placement, wrapper);
                }
                InterstitialAdWrapper wrapperFb = new InterstitialAdWrapper(false);
                wrapperFb.setFacebookAd(fbInterstitials.get(j));
                if (adCache.getLoadedAd(placement) == null) {
                    adCache.addAd(placement, wrapperFb);
                }
            }
        }
    }

    // 获取所有有效的广告记录
    public List<InterstitialAdWrapper> getAdRecords(String placement) {
        return adCache.getAds(placement);
    }

    public void release() {
    }

}
