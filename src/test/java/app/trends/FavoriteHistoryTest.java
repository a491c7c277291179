/*
 * Drives the favourites and history screens in Robolectric, with pages served by StubWeb and rows
 * seeded straight into their LitePal tables through the models' save calls. Each test stores rows
 * with favourite, watched or savedAndGone, starts a screen with start, and waits through
 * Host.await for the adapter to fill. It then taps a row view and reads what the app launched from
 * the shadow application's queue of started activities. The started-activity helpers drain that
 * queue, so an intent read once is gone for later calls. tearDown destroys the screens, then the
 * TempService built in setUp.
 */
package app.trends;

import static host.Host.await;
import static host.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.download.queue.QueuedDownloadManager;
import app.util.FavoriteDao;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.FavoriteInfo;
import com.pririrel.statussaver.model.HistoryInfo;
import com.pririrel.statussaver.service.TempService;
import com.pririrel.statussaver.ui.activity.FavoriteActivity;
import com.pririrel.statussaver.ui.activity.HistoryActivity;
import com.pririrel.statussaver.ui.activity.VideoPlayerActivity;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubweb.StubWeb;

/** Jobs 10 and 11 of the guide: the favourites and history screens. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryTest {
    /**
     * Holds controllers in the order start created them; tearDown walks it backwards so the last
     * screen opened is destroyed first.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Built anew for each test in setUp and destroyed only after every screen in tearDown.
     */
    ServiceController<TempService> service;

    @BeforeClass
    public static void web() throws IOException {
        // Runs once for the whole class, before any setUp, so the media URLs built by url resolve
        // when the screens load.
        StubWeb.start();
    }

    @Before
    public void setUp() {
        Host.device();
        Host.acceptShares(Host.WHATSAPP);
        Host.acceptShares("com.android.email");
        Host.freshFileProviderRoots();
        Host.androidSecurityChecks();
        // A new process: no download running.
        QueuedDownloadManager.instanceRef.set(null);
        // The service MApp starts; it keeps the download states.
        service = Robolectric.buildService(TempService.class).create();
    }

    @After
    public void tearDown() {
        // Drains pending main-looper work first, so callbacks posted by the last tap run while
        // their screens still exist.
        idle();
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        service.destroy();
        idle();
    }

    // ---- what the user has kept and watched before ----

    static String url(String name) {
        // Every seeded row points at this URL, so url(name) is also the value that player lists
        // and FavoriteDao lookups are compared against.
        return "https://swagvideostatus.com/media/" + name + ".mp4";
    }

    /**
     * The time field sets the order on screen, and the tests expect larger times first: with times
     * 1 to 21 and then 100, row 0 is the entry at 100, row 1 is clip-21 and row 2 is clip-20.
     */
    static void favourite(String name, int type, long time) {
        FavoriteInfo info = new FavoriteInfo();
        info.setVideoName(name);
        info.setUrl(url(name));
        info.setTag("Hottest");
        info.setSource("swagvideostatus");
        info.setType(type);
        info.setTime(time);
        info.save();
    }

    /**
     * Takes the same fields as favourite but writes them to the history table.
     */
    static void watched(String name, int type, long time) {
        HistoryInfo info = new HistoryInfo();
        info.setVideoName(name);
        info.setUrl(url(name));
        info.setTag("Hottest");
        info.setSource("swagvideostatus");
        info.setType(type);
        info.setTime(time);
        info.save();
    }

    /** A finished download of that video, recorded, whose file has since gone. */
    static void savedAndGone(String name) {
        // Status "over" with a path under the app folder records a finished download, but this
        // method writes only the record and never the file. The screen therefore finds a record
        // with no file behind it.
        DownloadInfo info = new DownloadInfo();
        info.setFileName(name + ".mp4");
        info.setUrl(url(name));
        info.setAbsolutePath(saved(name).getAbsolutePath());
        info.setDownloadStatus("over");
        info.setType(2);
        info.setFileType(999);
        info.save();
    }

    // ---- the means to reach what the screens show ----

    <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume, so its first page load has
        // begun before this returns.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        started.add(c);
        return c.get();
    }

    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        // The scroll only requests a layout, and idling runs it so the holder exists; otherwise
        // findViewHolderForAdapterPosition returns null and itemView throws.
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Scrolls to the end of the list, which asks for the next page. */
    static void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Advancing the main looper clock by 1.5 s lets the smooth scroll run to its end, where
        // the screen asks for its next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }



    /** The last started intent with that action, from those started since the previous call. */
    static Intent started(String action) {
        Intent found = null;
        Intent next;
        // Each call pops one intent, so the loop empties the queue: intents of other actions are
        // dropped, and only the last match is kept.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction())) found = next;
        }
        return found;
    }

    static Intent awaitStarted(String action) {
        // The one-slot array lets the lambda hand out the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] found = new Intent[1];
        // Host.await repeats the check, and each pass drains the queue again, so a match must be
        // started after the previous drain.
        await(() -> (found[0] = started(action)) != null);
        return found[0];
    }

    static Intent awaitPlayer() {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Matches by target class rather than by action, since the player is reached
                // through an explicit component; intents with no component are skipped.
                if (next.getComponent() != null && VideoPlayerActivity.class.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static File saved(String name) {
        // Points at the PririRel folder under external storage, where both a first and a repeated
        // download are expected to land.
        return new File(new File(Environment.getExternalStorageDirectory(), "PririRel"), name + ".mp4");
    }

    static long mediaLength(String name) {
        // Resolved against the working directory; equal lengths in the app folder show that the
        // whole file arrived.
        return new File("stubs/web/media", name + ".mp4").length();
    }

    /** The player intent's videos, checked to open on the one with that name. */
    static void assertPlayerOpensOn(Intent intent, String name, int videos, String from) {
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<DownloadInfo> list = (ArrayList<DownloadInfo>) intent.getSerializableExtra("media_info");
        // Counts only the videos handed to the player, so entries that are not videos are left out
        // of this list.
        assertEquals(videos, list.size());
        // video_position indexes media_info, and the -1 default would throw if the extra were
        // absent. The entry's absolute-path field carries the video's URL.
        assertEquals(url(name), list.get(intent.getIntExtra("video_position", -1)).getAbsolutePath());
        assertEquals(from, intent.getStringExtra("extra_from"));
    }

    // ---- jobs ----

    @Test
    public void favouritesPageThePlayerOpensOnTheTappedVideoAndTheHeartRemovesIt() {
        // Seeds twenty-one videos at times 1 to 21, one more than the first page of 20 can hold.
        for (int i = 1; i <= 21; i++) {
            favourite("clip-" + i, 2, i);
        }
        // Newest: an entry that is not a video, ahead of the videos.
        favourite("offer", 1, 100);
        FavoriteActivity screen = start(FavoriteActivity.class);
        // The first page holds 20 of the 22 rows: offer, then clip-21 down to clip-3.
        await(() -> screen.adapter.getItemCount() == 20);
        scrollToEnd(screen.recyclerView);
        // The scroll loads the last two rows, clip-2 and clip-1.
        await(() -> screen.adapter.getItemCount() == 22);

        // Row 2 is clip-20. In the player's list of 21 videos, which leaves out offer, it sits at
        // index 1.
        row(screen.recyclerView, 2).performClick();
        assertPlayerOpensOn(awaitPlayer(), "clip-20", 21, "favorite");

        // On this row the view with id download_button is the heart. The adapter drops the row at
        // once, but the stored favourite is removed later, hence the await.
        row(screen.recyclerView, 2).findViewById(R.id.download_button).performClick();
        assertEquals(21, screen.adapter.getItemCount());
        await(() -> !FavoriteDao.isFavorite(url("clip-20")));
    }

    @Test
    public void historyPagesAndThePlayerOpensOnTheTappedVideo() {
        for (int i = 1; i <= 21; i++) {
            watched("clip-" + i, 2, i);
        }
        // Newest: an entry shown as a status that is not a video.
        watched("offer", 57, 100);
        HistoryActivity screen = start(HistoryActivity.class);
        // Pages the same way as the favourites screen: 20 rows, then 22 after the scroll, with the
        // type 57 entry first.
        await(() -> screen.historyAdapter.getItemCount() == 20);
        scrollToEnd(screen.recyclerView);
        await(() -> screen.historyAdapter.getItemCount() == 22);

        // Here the tap goes to the thumbnail, not to the whole row.
        row(screen.recyclerView, 2).findViewById(R.id.thumbnail).performClick();
        assertPlayerOpensOn(awaitPlayer(), "clip-20", 21, "history");
    }

    @Test
    public void aShareOfAVideoNotYetSavedDownloadsItFirst() {
        // No download of this video exists before the share tap.
        favourite("funny-cat-dance", 2, 1);
        FavoriteActivity favourites = start(FavoriteActivity.class);
        await(() -> favourites.adapter.getItemCount() == 1);
        row(favourites.recyclerView, 0).findViewById(R.id.share_button).performClick();
        // The favourites screen wraps its share in a chooser, and the send intent sits in the
        // chooser's EXTRA_INTENT.
        Intent chooser = awaitStarted(Intent.ACTION_CHOOSER);
        // Checked once the chooser is out, so the file must be complete before the share starts.
        assertEquals(mediaLength("funny-cat-dance"), saved("funny-cat-dance").length());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("funny-cat-dance.mp4"));

        watched("good-morning-sunrise", 2, 1);
        HistoryActivity history = start(HistoryActivity.class);
        await(() -> history.historyAdapter.getItemCount() == 1);
        // The history row's WhatsApp button sends straight to Host.WHATSAPP as
        // ACTION_SEND_MULTIPLE, with a list of streams rather than a chooser.
        row(history.recyclerView, 0).findViewById(R.id.whatsapp_button).performClick();
        Intent whatsApp = awaitStarted(Intent.ACTION_SEND_MULTIPLE);
        assertEquals(Host.WHATSAPP, whatsApp.getPackage());
        assertEquals(mediaLength("good-morning-sunrise"), saved("good-morning-sunrise").length());
        ArrayList<Uri> streams = whatsApp.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.get(0).getPath().endsWith("good-morning-sunrise.mp4"));
    }

    @Test
    public void aFavouriteSavedOnceButGoneIsDownloadedAgainAndShared() {
        // Times 2 and 1 put love-rain-song at row 0 and sad-love-moment at row 1.
        favourite("love-rain-song", 2, 2);
        favourite("sad-love-moment", 2, 1);
        savedAndGone("love-rain-song");
        savedAndGone("sad-love-moment");
        FavoriteActivity favourites = start(FavoriteActivity.class);
        await(() -> favourites.adapter.getItemCount() == 2);

        row(favourites.recyclerView, 0).findViewById(R.id.share_button).performClick();
        Intent chooser = awaitStarted(Intent.ACTION_CHOOSER);
        // Equal lengths show the file was fetched again into the recorded path instead of the
        // share relying on the stale record.
        assertEquals(mediaLength("love-rain-song"), saved("love-rain-song").length());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("love-rain-song.mp4"));

        // Takes the WhatsApp path for the second recorded-but-missing video, which must also be
        // downloaded in full before it is sent.
        row(favourites.recyclerView, 1).findViewById(R.id.whatsapp_button).performClick();
        Intent whatsApp = awaitStarted(Intent.ACTION_SEND_MULTIPLE);
        assertEquals(Host.WHATSAPP, whatsApp.getPackage());
        assertEquals(mediaLength("sad-love-moment"), saved("sad-love-moment").length());
    }
}
