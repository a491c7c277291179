/*
 * Tests the update prompt. resumeMainWithConfigured writes a remote update config naming a
 * version, has UpdateChecker read it, starts the main screen and idles the main looper for a
 * second so the check can run. A version newer than the app's must show a dialog whose positive
 * button opens the store page and closes it; the app's own version shows no dialog and leaves
 * updateAvailable false. The second test pins down isNewerVersion, whose first argument is the
 * current version and second the configured one.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.manager.RemoteManager;
import com.pririrel.statussaver.ui.activity.MainActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Host.device();
    }

    /** The remote config names a version; the main screen resumes and the store lookup finds none. */
    ActivityController<MainActivity> resumeMainWithConfigured(String version) {
        RemoteManager.get().updateConfig = "{\"currentVersion\":\"" + version + "\",\"isForced\":false,\"update_content\":\"Fixes\"}";
        UpdateChecker.getInstance().fetchUpdateConfig();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    @Test
    public void aNewerConfiguredVersionShowsTheUpdateDialog() {
        // The app is 1.2.26 (manifest versionName).
        ActivityController<MainActivity> main = resumeMainWithConfigured("1.2.27");
        assertTrue(main.get().dialog.isShowing());
        // The empty loop drains every started activity, so the next read returns only what the
        // button starts.
        while (shadowOf(application).getNextStartedActivity() != null) {
        }
        main.get().dialog.findViewById(R.id.btn_choice_dialog_positive).performClick();
        Intent store = shadowOf(application).getNextStartedActivity();
        // The button opens the market: details URI for the app's own package id.
        assertEquals("market://details?id=com.pririrel.statussaver", store.getDataString());
        assertFalse(main.get().dialog.isShowing());
        main.pause().stop().destroy();

        main = resumeMainWithConfigured("1.2.26");
        // With equal versions no dialog is ever created, so the field stays null.
        assertNull(main.get().dialog);
        assertFalse(UpdateChecker.updateAvailable);
        main.pause().stop().destroy();
    }

    @Test
    public void versionsCompareByTheirParts() {
        UpdateChecker checker = UpdateChecker.getInstance();
        assertTrue(checker.isNewerVersion("1.2.26", "1.3.0"));
        assertTrue(checker.isNewerVersion("1.2.9", "1.2.10"));
        // The last part of each version is read from that version itself.
        assertTrue(checker.isNewerVersion("1.02.9", "1.2.10"));
        assertFalse(checker.isNewerVersion("1.2.26", "1.2.26"));
        // Parts compare as numbers from the left: the minor 3 beats 2, so the patch values 0 and
        // 99 never count.
        assertFalse(checker.isNewerVersion("1.3.0", "1.2.99"));
        // An empty configured version is never newer.
        assertFalse(checker.isNewerVersion("1.2.26", ""));
        // A missing minor or patch reads as 0.
        assertTrue(checker.isNewerVersion("1.2.26", "1.3"));
        assertTrue(checker.isNewerVersion("1.2", "1.2.1"));
        // "1" reads as 1.0.0, which is older than 1.2.26, while "2" on the next line reads as
        // 2.0.0 and is newer.
        assertFalse(checker.isNewerVersion("1.2.26", "1"));
        assertTrue(checker.isNewerVersion("1.2.26", "2"));
    }
}
