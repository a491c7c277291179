/*
 * Checks TempService's reaction to minute ticks, notification taps and download callbacks. setUp
 * builds the service from the start intent that the application recorded. Each tick sets the
 * clock, broadcasts the tick and runs the main looper, so the receivers' badge broadcasts and
 * notification 777 can be read straight after. The tests cover the badge count, which notification
 * each slot posts, the cap on the reminder, which page a tap opens, and how a finished download is
 * saved and posted on the event bus.
 */
package com.pririrel.statussaver.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import app.download.DownloadObserver;
import app.model.DownloadStateEvent;
import app.prefs.ConfigPrefs;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.MainActivity;

import flags.FlagStore;

import host.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TempServiceTest {
    Application application;
    NotificationManager notifications;
    File statuses;
    ServiceController<TempService> service;
    List<DownloadStateEvent> holders = new ArrayList<>();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.device();
        Host.launcher();
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        Host.videoFrames(statuses);
        // MApp.onCreate asked for the service; the system starts it with that intent.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(TempService.class.getName(), started.getComponent().getClassName());
        // Passes the recorded intent with flags 0 and start id 1, as the system would.
        service = Robolectric.buildService(TempService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        // Only the download test registers this class, so the check keeps the other tests from
        // unregistering a subscriber that was never added.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** A minute tick at the given local hour:minute of the next day. */
    void tickAt(int hour, int minute) {
        // The calendar starts from epoch 0 and then adds a day. In any zone from UTC-12 onward,
        // midnight local is then still after the epoch; for example, 0:00 at UTC-5 is 5:00 UTC on
        // the first day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        application.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling runs the tick receivers, which are posted to the main looper, before the caller
        // reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int lastBadge() {
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // Scans from the newest broadcast back, so the latest badge wins. It returns -1 if no
        // badge was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void tickSetsTheBadgeAndPostsTheSlotNotification() {
        // Three unsaved statuses at 7:00: badge 3, the new-statuses notification with a picture of the video.
        tickAt(7, 0);
        assertEquals(3, lastBadge());
        Notification n = shadowOf(notifications).getNotification(777);
        assertEquals("New statuses", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("3 "));
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // These are the size and centre colour of the picture built from the status video files.
        assertEquals(160, picture.getWidth());
        assertEquals(90, picture.getHeight());
        assertEquals(android.graphics.Color.BLUE, picture.getPixel(80, 45));
        assertEquals(555, tapIntent(n).getIntExtra("notifyType", 0));
        assertEquals(987, tapIntent(n).getIntExtra("destination", 0));

        // A minute off the slots: badge only.
        notifications.cancelAll();
        tickAt(8, 1);
        assertEquals(3, lastBadge());
        assertNull(shadowOf(notifications).getNotification(777));

        // No unsaved statuses at 9:00: the badge is cleared and the hot-statuses notification goes out.
        for (File f : statuses.listFiles()) {
            f.delete();
        }
        tickAt(9, 0);
        assertEquals(0, lastBadge());
        n = shadowOf(notifications).getNotification(777);
        assertEquals(567, tapIntent(n).getIntExtra("notifyType", 0));
        assertEquals(986, tapIntent(n).getIntExtra("destination", 0));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aDayAwayPostsTheReminderAtMostTwice() {
        for (int i = 0; i < 3; i++) {
            notifications.cancelAll();
            // The departure time is set 25 hours back before each tick, so only a count of posts
            // can explain why the third tick at 10:32 posts nothing.
            ConfigPrefs.prefs.putLong("recent_departure_time", System.currentTimeMillis() - 25 * 3600_000L);
            tickAt(10, 30 + i);
            Notification n = shadowOf(notifications).getNotification(777);
            if (i < 2) {
                assertEquals(559, tapIntent(n).getIntExtra("notifyType", 0));
                assertNotNull(n.contentView);
            } else {
                assertNull(n);
            }
        }
    }

    @Test
    public void aTapOpensThePageItsDestinationNames() throws Exception {
        FlagStore.markSet("declaration");
        for (File f : statuses.listFiles()) {
            f.delete();
        }
        tickAt(12, 0);
        Notification hot = shadowOf(notifications).getNotification(777);
        // Sending the pending intent records the activity start, so the tap can be read back as
        // the next started activity.
        hot.contentIntent.send();
        Intent tap = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The app was not running: the tap starts the main screen on the quotes page.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A cold start with the hot notification's tap intent opens page 1.
        assertEquals(1, main.get().viewPager.getCurrentItem());

        // The main screen is running: a tap on a new-statuses notification brings it to the statuses page.
        main.newIntent(new Intent(application, MainActivity.class).putExtra("destination", 987));
        assertEquals(0, main.get().viewPager.getCurrentItem());
        main.pause().stop().destroy();
    }

    @Subscribe
    public void onHolder(DownloadStateEvent holder) {
        holders.add(holder);
    }

    @Test
    public void downloadStatesAreSavedAndPassedOn() {
        EventBus.getDefault().register(this);
        DownloadInfo info = new DownloadInfo();
        info.setUrl("http://127.0.0.1/clip.mp4");
        info.setTotal(1000);
        // Progress stays below the total of 1000, so the first callback must not count as
        // completion.
        info.setProgress(980);
        info.setDownloadStatus("wait");
        info.save();

        // The download manager's observer reports progress, then completion.
        DownloadObserver observer = new DownloadObserver();
        observer.onNext(info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wait", LitePal.where("url = ?", info.getUrl()).find(DownloadInfo.class).get(0).getDownloadStatus());
        assertTrue(holders.isEmpty());

        // Completion marks the row over, sets a complete time and sets the total to the progress
        // of 980. It posts one event carrying the same DownloadInfo instance that was passed to
        // onNext.
        observer.onComplete();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadInfo row = LitePal.where("url = ?", info.getUrl()).find(DownloadInfo.class).get(0);
        assertEquals("over", row.getDownloadStatus());
        assertEquals(980, row.getTotal());
        assertTrue(row.getCompleteTime() > 0);
        assertEquals(1, holders.size());
        assertSame(info, holders.get(0).getInfo());
    }
}
