/*
 * Robolectric tests of the settings screen. One test clicks each row and reads the started intents
 * off the application's queue in click order. The other builds a settings screen under a focused
 * main screen and sends the back key twice. It then runs the exit screen and checks that it, the
 * settings screen and the app's activity list all end.
 */
package com.pririrel.statussaver.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsExitTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test: storage permissions are granted, WhatsApp is installed with its
        // status folder filled, and a store activity is registered for https links to
        // play.google.com.
        Host.device();
        Host.installStore();
    }

    @Test
    public void settingsRowsOpenGuideVideoFeedbackAndTheStore() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.guide).performClick();
        // getNextStartedActivity removes the intent it returns, so each check reads the intent of
        // the click just before it.
        assertEquals(GuideVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.rate).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pririrel.statussaver", store.getDataString());

        // The notification switch opens the system's notification setting for the app.
        settings.notifySwitch.performClick();
        Intent notify = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals(app.getPackageName(), notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void backKeyExitReachesExitActivityWhichClosesEveryActivity() throws Exception {
        // An activity left open beneath the main screen, which is on top and has the focus.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        // Runs what the two setups posted to the main looper before any key is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // The back key goes, down and up, to the focused window: the first opens the exit dialog,
        // the second goes to the dialog and leaves through the exit screen.
        pressBack();
        assertTrue(main.exitDialog.isShowing());
        pressBack();
        // The dialog's exit answer only queues this intent, and Robolectric does not launch it, so
        // the test builds ExitActivity from it below.
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());

        ExitActivity exitActivity = Robolectric.buildActivity(ExitActivity.class, exit).setup().visible().get();
        // Polls at most 40 times, each step advancing the looper clock by 100 ms and sleeping 100
        // ms of real time, so the exit screen gets about 4 s to finish through delayed or
        // background work.
        for (int i = 0; i < 40 && !exitActivity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(exitActivity.isFinishing());
        assertTrue(settings.isFinishing());
        // Every activity, including the settings screen built first, must have left the app's
        // list.
        assertTrue(MApp.getInstance().activities.isEmpty());
        mainScreen.pause().stop().destroy();
    }

    private static void pressBack() {
        // A down and then an up event, as a real press gives; the idle after them runs what the
        // key handlers posted before the caller checks.
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
