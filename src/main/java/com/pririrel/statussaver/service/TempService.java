/*
 * Runs as a sticky background service that registers one broadcast receiver for clock ticks and
 * connectivity changes in onCreate and joins the default EventBus, undoing both in onDestroy. Each
 * minute tick first syncs the launcher badge with the saved-status count. It then may post an
 * inactivity reminder, capped at two in total, and finally checks the four slot times. EventBus
 * delivers DownloadInfo updates on the main thread, and the four handled statuses are written back
 * through LitePal and re-posted as DownloadStateEvent for screens such as the favorites list.
 */
package com.pririrel.statussaver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;
import app.notification.NotificationHelper;
import app.model.DownloadStateEvent;
import app.model.NetworkStateEvent;
import app.prefs.ConfigPrefs;
import app.util.CommonUtils;
import app.util.Logger;
import app.util.NetUtils;
import app.util.PermissionHelper;
import app.util.PrefsStore;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.StatusInfo;
import com.xd.daemon.AbsWorkService;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Long-running work service. Each minute tick refreshes the launcher badge and, at four fixed
 * clock times, posts a status notification. It also posts NetworkStateEvent(false) when the network is
 * lost, and persists download status events.
 */
public class TempService extends AbsWorkService {

    /**
     * Static entry point that forwards to showStatusNotification on the given instance; despite
     * the name it only refreshes the launcher badge and posts no notification.
     */
    public static void refreshNotification(TempService tempService) {
        tempService.showStatusNotification();
    }

    /**
     * Static wrapper around the instance pickFilePath, with the same precondition: the list must
     * hold at least one entry.
     */
    public static String pickFilePath(TempService tempService, List<StatusInfo> savedStatuses) {
        return tempService.pickFilePath(savedStatuses);
    }

    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    public BroadcastReceiver tickReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // The badge update runs first on every tick, so it happens each minute even when a
                // later check returns early.
                showStatusNotification();
                long recentTime = ConfigPrefs.getRecentDepartureTime(context);
                // Inactivity reminder: it fires once 24 or more hours have passed since the stored
                // time. A time stored 25 hours ago passes; one stored 23 hours ago does not.
                if (CommonUtils.hoursSince(recentTime)>=24){
                    if (!PermissionHelper.isNotificationEnabled()){
                        // With notifications off this returns before the stored time is renewed,
                        // so the 24-hour condition stays true and is re-checked every minute; the
                        // return also skips the slot checks below for that tick.
                        return;
                    }
                    // The time is renewed before the cap check, so after two reminders the check
                    // still resets the clock once a day and then returns.
                    ConfigPrefs.saveRecentDepartureTime(context);
                    PrefsStore prefUtils= new PrefsStore("leave_one_day");
                    int showTimes = prefUtils.getInt("leave_one_day", 0);
                    // Lifetime cap: the counter starts at 0 and nothing here resets it. With
                    // stored values 0 and 1 a reminder is posted, and from 2 on none is.
                    if (showTimes>=2){
                        return;
                    }
                    AnalyticsLogger.getInstance(context).logLongEvent("24小时未打开应用通知","发起推送",0L);
                    NotificationHelper.showNotification(MApp.getAppContext(),559,0,null);
                    showTimes++;
                    prefUtils.putInt("leave_one_day",showTimes);
                }

                // Slots are matched by exact string, so they rely on getCurrentTime giving an
                // unpadded hour and minute. Only the tick in the first minute of each slot hour
                // matches, and any other format matches no slot.
                String currentTime = CommonUtils.getCurrentTime();
                // First slot: with saved statuses it posts a notification carrying their count and
                // one file path; with none it posts a different id with count 0 and no path. When
                // notifications are disabled it only logs an event.
                if ("7:0".equals(currentTime)){
                    List<StatusInfo> savedStatuses = StatusRepository.getInstance().getSavedStatuses();
                    if (savedStatuses.size()>0){
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知1","开启",0L);
                            // The size check above guarantees the non-empty list that pickFilePath
                            // needs.
                            String filePath = pickFilePath(savedStatuses);
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知1","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),555,savedStatuses.size(),filePath);
                        }else{
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知1","关闭",0L);
                        }
                    }else{
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知1","开启",0L);
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知1","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),557,0,null);
                        }else{
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知1","关闭",0L);
                        }
                    }

                    // Returning keeps a tick to at most one slot, though the slot strings already
                    // exclude each other.
                    return;
                }

                // Second slot, with the same logic as the first but its own ids and event names.
                if ("9:0".equals(currentTime)){
                    List<StatusInfo> savedStatuses = StatusRepository.getInstance().getSavedStatuses();
                    if (savedStatuses.size()>0){
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知2","开启",0L);
                            String filePath = pickFilePath(savedStatuses);
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知2","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),565,savedStatuses.size(),filePath);
                        }else {
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知2","关闭",0L);
                        }
                    }else{
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知2","开启",0L);
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知2","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),567,0,null);
                        }else{
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知2","关闭",0L);
                        }
                    }
                    return;
                }

                // Third slot, again with the same branch structure and its own ids.
                if ("12:0".equals(currentTime)){
                    List<StatusInfo> savedStatuses = StatusRepository.getInstance().getSavedStatuses();
                    if (savedStatuses.size()>0){
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知3","开启",0L);
                            String filePath = pickFilePath(savedStatuses);
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知3","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),556,savedStatuses.size(),filePath);
                        }else{
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知3","关闭",0L);
                        }
                    }else{
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知3","开启",0L);
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知3","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),558,0,null);
                        }else {
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知3","关闭",0L);
                        }
                    }

                    return;
                }

                if ("15:0".equals(currentTime)){
                    List<StatusInfo> savedStatuses = StatusRepository.getInstance().getSavedStatuses();
                    if (savedStatuses.size()>0){
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知4","开启",0L);
                            String filePath = pickFilePath(savedStatuses);
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知4","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),566,savedStatuses.size(),filePath);
                        }else{
                            AnalyticsLogger.getInstance(context).logLongEvent("新状态通知4","关闭",0L);
                        }
                    }else{
                        if (PermissionHelper.isNotificationEnabled()){
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知4","开启",0L);
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知4","发起推送",0L);
                            NotificationHelper.showNotification(MApp.getAppContext(),568,0,null);
                        }else {
                            AnalyticsLogger.getInstance(context).logLongEvent("热门状态通知4","关闭",0L);
                        }
                    }
                    return;
                }
                return;
            }
            // Only loss of connectivity is reported; a restored network posts nothing.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (!NetUtils.isNetworkAvailable(context)) { // 无网络
                    EventBus.getDefault().post(new NetworkStateEvent(false));
                }
                return;
            }

        }
    };
    
    
    /**
     * Called from onDestroy so the app's RefWatcher watches this service for leaks.
     */
    public final void watchForLeaks() {
        MApp.getInstance().getRefWatcher(this).watch(this);
    }

    // Updates the launcher badge with the number of saved statuses
    public final void showStatusNotification() {
        List<StatusInfo> savedStatuses = StatusRepository.getInstance().getSavedStatuses();
        // The badge shows the exact saved count, so 3 statuses give a badge of 3; a null or empty
        // list clears it.
        if (savedStatuses!=null &&savedStatuses.size()>0){
            ShortcutBadger.applyCount(MApp.getAppContext(),savedStatuses.size());
        }else{
            ShortcutBadger.removeCount(MApp.getAppContext());
        }
    }

    // Prefers a video status; otherwise falls back to the first one
    public final String pickFilePath(List<StatusInfo> savedStatuses) {
        // Returns the path of the first entry with type 999 in list order, else the first entry's
        // path. For types [1, 999, 999] the second entry wins. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        for (StatusInfo info:savedStatuses){
            if (info.getType()==999){
                return info.getFileAbsolutePath();
            }
        }
        return savedStatuses.get(0).getFileAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        // ACTION_TIME_TICK is only delivered to receivers registered at runtime, which is why the
        // filter is built here rather than in a manifest.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(tickReceiver,intentFilter);

        // The guard avoids the exception EventBus throws when the same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        watchForLeaks();
        if(tickReceiver!=null){
            // unregisterReceiver throws if the receiver is not registered; any such failure is
            // swallowed so the EventBus unregistration below still runs.
            try {
                unregisterReceiver(tickReceiver);
            } catch(Throwable ignored)  {
            }
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. Only "over", "pause", "cancel" and "error" are persisted by id and
     * re-posted as DownloadStateEvent; any other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoDownloadUpdateEvent(DownloadInfo downloadInfo) {
        // A finished download gets its completion time, and total is clamped to progress so both
        // report the bytes actually received. For example, total 1000 and progress 980 store 980
        // for both.
        if ("over".equals(downloadInfo.getDownloadStatus())) {
            downloadInfo.setCompleteTime(System.currentTimeMillis());
            if (downloadInfo.getTotal() != downloadInfo.getProgress()) {
                downloadInfo.setTotal(downloadInfo.getProgress());
            }
            downloadInfo.setDownloadStatus("over");
            // Writes the changed fields to the LitePal row with this id before re-posting, so
            // subscribers that query the database see the new state.
            downloadInfo.update(downloadInfo.getId());
            // The re-posted event is a DownloadStateEvent, not a DownloadInfo, so this subscriber
            // does not receive it again.
            EventBus.getDefault().post(new DownloadStateEvent(downloadInfo));
            Logger.logError("###LOKI###", "下载完成：");

        } else if ("pause".equals(downloadInfo.getDownloadStatus())) {
            // Pause, cancel and error persist the incoming fields unchanged and re-post them the
            // same way as a finished download.
            Logger.logError("###LOKI###", "下载暂停：");
            downloadInfo.update(downloadInfo.getId());
            EventBus.getDefault().post(new DownloadStateEvent(downloadInfo));
        } else if ("cancel".equals(downloadInfo.getDownloadStatus())) {
            Logger.logError("###LOKI###", "下载取消：");
            downloadInfo.update(downloadInfo.getId());
            EventBus.getDefault().post(new DownloadStateEvent(downloadInfo));
        } else if ("error".equals(downloadInfo.getDownloadStatus())) {
            downloadInfo.update(downloadInfo.getId());
            EventBus.getDefault().post(new DownloadStateEvent(downloadInfo));
            Logger.logError("###LOKI###", "下载出错：");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs in its started form.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which this method ignores.
        return START_STICKY;
    }

}
