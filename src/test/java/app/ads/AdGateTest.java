/*
 * Drives the real main screen under Robolectric to check the gate shown before a status opens.
 * await polls a supplier, idling the main looper between tries, until it yields non-null or 15
 * seconds pass; tap finds a row by file name in the grid's adapter and clicks its view. The test
 * waits for the status grid to fill and drains activities started during setup. It then checks
 * that a tap shows the loading dialog rather than the viewer, that the viewer opens once the
 * dialog's bar is full, and that once the daily count is reached the viewer opens straight away.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.LoadingDialog;
import app.prefs.AdPrefs;
import app.status.fragment.StatusFragment;
import app.status.fragment.StatusPagerFragment;
import app.util.PrefsStore;

import com.pririrel.statussaver.manager.RemoteManager;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.ImgPagerActivity;
import com.pririrel.statussaver.ui.activity.MainActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.Supplier;

/** Issue 9: the ad gate in front of viewing a status (AdGateEvent → MainActivity.onAdEvent → AdGatePassedEvent). */
@RunWith(RobolectricTestRunner.class)
public class AdGateTest {

    /**
     * A null result means not yet. Between tries the main looper is idled so posted work runs, and
     * the 20 ms sleep lets work on other threads progress; after 15 seconds the test fails.
     */
    static <T> T await(Supplier<T> found) {
        long end = System.currentTimeMillis() + 15000;
        for (T t; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((t = found.get()) != null) return t;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The row is found by file name because the grid's order is not set by the test. Its holder
     * has to be laid out, or findViewHolderForAdapterPosition returns null; a name that is not
     * listed fails the test.
     */
    static void tap(StatusFragment grid, String fileName) {
        List<DownloadInfo> items = grid.statusAdapter.items;
        for (int i = 0; i < items.size(); i++) {
            if (fileName.equals(items.get(i).getFileName())) {
                grid.statusRecycler.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(fileName);
    }

    @Before
    public void newProcess() {
        // Clearing the prefs cache and replacing the RemoteManager instance make each test start
        // like a fresh process, with no counts or remote settings left from earlier tests.
        PrefsStore.cache.clear();
        RemoteManager.instance = new RemoteManager();
    }

    @Test
    public void theActionGoesOnWhenNoAdShowsAndAtOnceOnceTheDailyCapIsReached() {
        Host.device();
        // The interstitials the splash preloads; offline, as here, none of them loads.
        AdManager.getInstance().reloadAds();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits until the first pager tab's current fragment has an adapter with more than three
        // items, that is, until the device's statuses are listed.
        StatusFragment grid = await(() -> {
            StatusFragment f = (StatusFragment) (Object) ((StatusPagerFragment) main.fragments.get(0)).getCurrentFragment();
            return f != null && f.statusAdapter != null && f.statusAdapter.getItemCount() > 3 ? f : null;
        });

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Activities started during setup were drained just above, so the null check below sees
        // only what this tap starts.
        tap(grid, "green-morning.jpg");
        LoadingDialog dialog = MainActivity.getLoadingDialog(main);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The dialog's last second: with no ad shown it ends and the viewer opens.
        dialog.progressBar.setProgress(dialog.progressBar.getMax());
        Intent viewer = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ImgPagerActivity.class.getName(), viewer.getComponent().getClassName());

        // The day's cap reached: no dialog, no ad, the viewer opens at once.
        for (int i = 0; i < AdPrefs.sessionShowLimit; i++) {
            AdPrefs.incrementShowCount(main);
        }
        tap(grid, "blue-evening.jpg");
        // The held dialog is still the same object, so this tap created no new one.
        assertSame(dialog, MainActivity.getLoadingDialog(main));
        viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImgPagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer's media_info extra is the single tapped DownloadInfo, not a list.
        assertEquals("blue-evening.jpg", ((DownloadInfo) viewer.getSerializableExtra("media_info")).getFileName());

        controller.pause().stop().destroy();
    }
}
