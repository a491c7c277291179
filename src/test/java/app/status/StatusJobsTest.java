package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StatusAdapter2;
import app.ads.AdManager;
import app.dialog.ResultDialog;
import app.model.NoteHolder;
import app.prefs.AdPrefs;
import app.status.fragment.DownloadStatusFragment;
import app.status.fragment.RevealOptionsFragment;
import app.status.fragment.StatusFragment;
import app.status.fragment.StatusPagerFragment;
import app.status.fragment.StatusTabsFragment;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.service.TempService;
import com.pririrel.statussaver.ui.activity.GuideVideoActivity;
import com.pririrel.statussaver.ui.activity.ImgPagerActivity;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.ui.activity.VideoPlayerActivity;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 2–5 of the guide: the Statuses tab, viewing, saving and sharing statuses, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {
    final List<ActivityController<?>> started = new ArrayList<>();
    final List<NoteHolder> notes = new ArrayList<>();
    MainActivity main;

    @Before
    public void setUp() {
        Host.device();
        Host.acceptShares(Host.WHATSAPP);
        Host.acceptShares("com.android.email");
        // A new process: the statics a process starts with.
        StatusFragment.statusLoaded = false;
        StatusFragment.welcomeShown = false;
        AdManager.getInstance().setLoading(false);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        idle();
    }

    @Subscribe
    public void onNote(NoteHolder note) {
        synchronized (notes) {
            notes.add(note);
        }
    }

    // ---- the app's start and the means to reach what it shows ----

    /** The ad gate answers at once on a day whose interstitial limit is used up, as the app does then. */
    static void adsSeenToday() {
        for (int i = 0; i < AdPrefs.sessionShowLimit; i++) {
            AdPrefs.incrementShowCount(RuntimeEnvironment.getApplication());
        }
    }

    /** The service the app starts from MApp, run as the system runs a started service. */
    void runService() {
        Robolectric.buildService(TempService.class).create().startCommand(0, 1);
    }

    MainActivity startApp() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        main = c.get();
        await(() -> statusFragment() != null && statusFragment().statusAdapter != null
                && statusFragment().statusAdapter.getItemCount() + (statusFragment().emptyView.getVisibility() == View.VISIBLE ? 1 : 0) > 0);
        return main;
    }

    <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    StatusPagerFragment pager() {
        return (StatusPagerFragment) main.fragments.get(0);
    }

    StatusFragment statusFragment() {
        return (StatusFragment) (Object) pager().getCurrentFragment();
    }

    StatusAdapter2 grid() {
        return statusFragment().statusAdapter;
    }

    int indexOf(String fileName) {
        List<DownloadInfo> items = grid().items;
        for (int i = 0; i < items.size(); i++) {
            if (fileName.equals(items.get(i).getFileName())) return i;
        }
        return -1;
    }

    /** The tile of that file in the grid, laid out. */
    View tile(String fileName) {
        idle();
        RecyclerView.ViewHolder holder = statusFragment().statusRecycler.findViewHolderForAdapterPosition(indexOf(fileName));
        assertNotNull(fileName, holder);
        return holder.itemView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the condition waits for is done. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "PririRel");
    }

    static List<DownloadInfo> savedRows() {
        return LitePal.where("downloadStatus = ?", "over").find(DownloadInfo.class);
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    List<String> notes() {
        List<String> texts = new ArrayList<>();
        synchronized (notes) {
            for (NoteHolder n : notes) texts.add(n.getNote());
        }
        return texts;
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    // ---- jobs ----

    @Test
    public void statusesTabListsTheFolderWithTheGuideItemAndFilters() {
        startApp();
        List<DownloadInfo> items = grid().items;
        assertEquals(3, items.get(1).getType());
        assertEquals("guide", items.get(1).getSource());
        assertTrue(indexOf("blue-evening.jpg") > 0);
        assertTrue(indexOf("green-morning.jpg") > 0);
        assertTrue(indexOf("short-clip.mp4") > 0);
        assertEquals(3, grid().countSelectable());
        assertEquals(View.GONE, statusFragment().emptyView.getVisibility());

        main.filterButton.performClick();
        main.filterPopup.getContentView().findViewById(R.id.only_video).performClick();
        await(() -> grid().countSelectable() == 1);
        assertTrue(indexOf("short-clip.mp4") > 0);
        assertTrue(indexOf("Guide Video.mp4") > 0);

        main.filterButton.performClick();
        main.filterPopup.getContentView().findViewById(R.id.all_file).performClick();
        await(() -> grid().countSelectable() == 2);
        assertEquals(-1, indexOf("short-clip.mp4"));
        assertEquals(-1, indexOf("Guide Video.mp4"));

        main.filterButton.performClick();
        main.filterPopup.getContentView().findViewById(R.id.only_audio).performClick();
        await(() -> grid().countSelectable() == 3);
    }
}
