/*
 * Drives a cold start from the launcher intent through the splash screen under Robolectric. The
 * launch helper records which activity the splash starts. The first test shows that until the
 * guide's button is pressed, each launch returns to the guide, while the install date and the
 * guide download row are written once. The second test presses that button and then checks that a
 * launch opens the main screen with its four pages in order.
 */
package com.pririrel.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.prefs.ConfigPrefs;
import app.status.fragment.ContactFragment;
import app.status.fragment.QuotesFragment;
import app.status.fragment.StatusPagerFragment;
import app.status.fragment.StatusTabsFragment;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.service.TempService;
import com.pririrel.statussaver.ui.activity.GuideActivity;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.ui.activity.SplashActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.device();
    }

    /** Starts the launcher and runs the main looper until the splash starts the next screen. */
    Intent launch() throws InterruptedException {
        // The launcher intent must resolve to the splash activity, or every later check would test
        // the wrong entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent next = null;
        // With no ad loaded the splash waits ten seconds.
        for (int i = 0; i < 150 && next == null; i++) {
            // Each round moves the looper clock and the wall clock forward 100 ms. Up to 150
            // rounds gives a 15 s bound, which covers the splash's ten-second wait. The loop stops
            // at the first started activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void firstLaunchReachesTheGuideAndSavesTheGuideRowOnce() throws Exception {
        // MApp.onCreate started the service.
        assertEquals(TempService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
        // The install date is read after the first launch, so the second launch can prove it is
        // left unchanged.
        long installed = ConfigPrefs.getInstallDate();
        assertTrue(installed > 0);
        // Until the guide's button is pressed, a launch goes to the guide again and saves nothing twice.
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(1, LitePal.where("source = ?", "guide").count(DownloadInfo.class));
        assertEquals(installed, ConfigPrefs.getInstallDate());
    }

    @Test
    public void afterTheGuidesButtonALaunchReachesTheMainScreenWithItsPages() throws Exception {
        // The guide is started directly here rather than through the splash. Its button must
        // finish it and start the main activity.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btn_to_main).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main activity is built with the intent the splash sent, so it sees the same extras a
        // real launch would.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, main.viewPager.getAdapter().getCount());
        assertTrue(main.fragments.get(0) instanceof StatusPagerFragment);
        assertTrue(main.fragments.get(1) instanceof QuotesFragment);
        assertTrue(main.fragments.get(2) instanceof StatusTabsFragment);
        assertTrue(main.fragments.get(3) instanceof ContactFragment);
        assertEquals(app.getString(R.string.whatsapp), main.titleView.getText().toString());
        // Ends the activity's lifecycle so it does not carry over into later tests.
        mainScreen.pause().stop().destroy();
    }
}
