/*
 * Drives the trending-video screen in Robolectric: its tabs come from VideoTagConfig, and each tab
 * is a TrendsFragment whose presenter loads rows from the StatusLoader sources through StubWeb.
 * The tests also cover each row's download, share, favourite and watch buttons. setUp registers
 * the test on EventBus, so onPage records the next-page value of every ResultPage posted; tests
 * poll that list alongside presenter.loading to know a load has ended. Helpers wait for a loaded
 * page, scroll a row into view, answer the download dialog, advance the main looper and drain
 * started intents. tearDown unregisters, releases players and destroys screens newest first.
 */
package app.trends;

import static host.Host.await;
import static host.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.TrendsAdapter;
import app.ads.VideoTagConfig;
import app.download.queue.QueuedDownloadManager;
import app.model.Result;
import app.model.ResultPage;
import app.status.fragment.TrendsFragment;
import app.util.FavoriteDao;
import app.util.StatusLoader;

import cn.jzvd.JZVideoPlayer;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.HistoryInfo;
import com.pririrel.statussaver.service.TempService;
import com.pririrel.statussaver.ui.activity.FavoriteActivity;
import com.pririrel.statussaver.ui.activity.HistoryActivity;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.ui.activity.TrendVideoActivity;
import com.pririrel.statussaver.ui.activity.VideoPlayerActivity;

import flags.FlagStore;

import host.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubweb.StubWeb;

/** Job 9 of the guide: the trending-video screen, its pages and each row's actions, against the stand-in web. */
@RunWith(RobolectricTestRunner.class)
public class TrendJobsTest {
    /**
     * Holds controllers in start order; tearDown destroys them in reverse.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Synchronized because EventBus by default calls subscribers on the posting thread, which need
     * not be the test thread that clears and reads this list.
     */
    final List<String> pages = Collections.synchronizedList(new ArrayList<>());
    ServiceController<TempService> service;

    @BeforeClass
    public static void web() throws IOException {
        StubWeb.start();
    }

    @Before
    public void setUp() {
        Host.device();
        Host.acceptShares(Host.WHATSAPP);
        Host.freshFileProviderRoots();
        Host.androidSecurityChecks();
        // A new process: no download running.
        QueuedDownloadManager.instanceRef.set(null);
        // The service MApp starts; it keeps the download states.
        service = Robolectric.buildService(TempService.class).create();
        // Registered before any screen starts, so the first page's event is not missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Each test runs on a new instance, and without this call the old one would stay
        // subscribed to the shared default bus.
        EventBus.getDefault().unregister(this);
        // No media surface here: nothing was prepared, so nothing may be paused.
        JZVideoPlayer.releaseAllVideos();
        idle();
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        service.destroy();
        idle();
    }

    @Subscribe
    public void onPage(ResultPage page) {
        // Records only the next-page value; tests look for an event by the tag text it carries,
        // such as "Love" or "Hottest".
        pages.add(page.getNextPage());
    }

    // ---- the means to reach what the screen shows ----

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    TrendVideoActivity openTrends(boolean agreed) {
        if (agreed) {
            // Set before the activity is built, so the screen sees the agreement as given when it
            // is created; passing false leaves the flag untouched.
            FlagStore.markDone("agree_agreement");
        }
        // With a null intent, Robolectric builds the default launch intent.
        return start(TrendVideoActivity.class, null);
    }

    /** The current page once every source has answered. */
    static TrendsFragment loaded(TrendVideoActivity a) {
        await(() -> {
            TrendsFragment p = a.pagerAdapter.getCurrentPage();
            // A non-empty list alone is not enough, because rows can arrive source by source; the
            // presenter must also have stopped loading.
            return p != null && p.adapter != null && p.adapter.getItemCount() > 0 && !p.presenter.loading;
        });
        idle();
        // Reads the page again after idling, since the pending work that idling runs may change
        // the current page.
        return a.pagerAdapter.getCurrentPage();
    }

    /** Row {@code i}, scrolled into view. */
    static TrendsAdapter.TrendsViewHolder row(TrendsFragment page, int i) {
        page.recyclerView.scrollToPosition(i);
        idle();
        // Returns null if the row is not laid out after the idle; the cast expects every row to be
        // a TrendsViewHolder.
        return (TrendsAdapter.TrendsViewHolder) page.recyclerView.findViewHolderForAdapterPosition(i);
    }

    /** A tap on a row's download button, answered with "start download" when the app asks. */
    static void download(TrendsAdapter.TrendsViewHolder row) {
        row.downloadButton.performClick();
        // Expects the tap to have raised the confirm dialog as the latest dialog, then presses its
        // positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive_button).performClick();
        // Idles so the work queued by the positive click runs before the caller checks the row's
        // status.
        idle();
    }


    /** Lets time pass on the main looper: posted delays, scroll animations, the tap throttle. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The app drops a second tap on a button within 620 ms (real time) of the first. */
    static void tapAgain() {
        try {
            // Sleeps in real time, not looper time, because the throttle measures the wall clock;
            // 650 ms clears the 620 ms window by 30 ms.
            Thread.sleep(650);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }


    static Intent nextStarted() {
        // Pops one intent from the queue, or returns null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent awaitStarted(Class<?> type) {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = nextStarted()) != null) {
                // Later matches overwrite earlier ones, so the newest intent for the class wins,
                // and every intent is consumed.
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static int drawableOf(ImageView view) {
        // Returns the resource id the drawable was created from, so icons are compared by id
        // rather than by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static File appFile(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "PririRel"), name);
    }

    /** The stand-in web's media file that a URL names. */
    static File media(String url) {
        // Maps a URL to the file the server sends for it; for example, a URL ending in name.mp4
        // maps to stubs/web/media/name.mp4.
        return new File("stubs/web/media", Uri.parse(url).getLastPathSegment());
    }

    // ---- jobs ----

    @Test
    public void tabsFollowTheTagsAndTheAgreementGatesTheScreen() {
        TrendVideoActivity a = openTrends(false);
        String[] tags = VideoTagConfig.getLocalizedTags();
        // Expects one tab per localized tag, titled in the same order.
        assertEquals(tags.length, a.tabLayout.getTabCount());
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], a.tabLayout.getTitleView(i).getText().toString());
        }
        // Without agreement, the agreement view is shown and both header buttons are hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.agreement_view).getVisibility());
        assertEquals(View.GONE, a.favoriteButton.getVisibility());
        assertEquals(View.GONE, a.historyButton.getVisibility());
        TrendsFragment hottest = loaded(a);
        settle();
        // Rows still load behind the agreement, but even after time passes no row player has been
        // chosen.
        assertNull(hottest.currentPlayer);

        a.findViewById(R.id.btn_agree).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.agreement_view).getVisibility());
        assertEquals(View.VISIBLE, a.favoriteButton.getVisibility());
        assertEquals(View.VISIBLE, a.historyButton.getVisibility());

        // A swipe to the next tab marks it selected and counts its first visit once.
        ViewPager pager = a.findViewById(R.id.vp_trend_video);
        // Switching the pager to tab 1 is the swipe; the selected tab is then drawn with larger
        // title text than the tab it left.
        pager.setCurrentItem(1);
        idle();
        assertTrue(a.tabLayout.getTitleView(1).getTextSize() > a.tabLayout.getTitleView(0).getTextSize());
        assertTrue(FlagStore.isDone(tags[1]));
        // After a single visit only the first-visit key is set; the key with "two" appended stays
        // unset.
        assertFalse(FlagStore.isDone(tags[1] + "two"));

        // Back to top shows once the list has scrolled down, and takes it up again.
        TrendsFragment page = loaded(a);
        // Scrolls smoothly to the last row; settle then lets the scroll run far enough for the
        // button to show.
        page.recyclerView.smoothScrollToPosition(page.adapter.getItemCount() - 1);
        settle();
        assertEquals(View.VISIBLE, a.backToTopButton.getVisibility());
        a.backToTopButton.performClick();
        settle();
        // canScrollVertically(-1) returning false means the list is back at its top.
        assertFalse(page.recyclerView.canScrollVertically(-1));
        assertEquals(View.GONE, a.backToTopButton.getVisibility());
    }

    @Test
    public void eachPageLoadsItsVideosPlaysTheVisibleRowAndLoadsMoreOnScroll() {
        TrendVideoActivity a = openTrends(true);
        TrendsFragment hottest = loaded(a);
        List<Result> rows = hottest.adapter.getItems();
        Set<String> sources = new HashSet<>();
        for (Result r : rows) {
            assertEquals("Hottest", r.getTag());
            sources.add(r.getSource());
        }
        // The distinct sources among the rows match the source count, so each source supplied at
        // least one row.
        assertEquals(StatusLoader.sources.length, sources.size());
        settle();
        assertNotNull(hottest.currentPlayer);
        // Once time passes, row 0's player is chosen and left in the preparing state, since
        // nothing here reports it ready.
        assertSame(rows.get(0), hottest.currentPlayer.getResult());
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, hottest.currentPlayer.currentState);

        // A tag's page searches the tag; scrolling to its end asks for the next page, which adds no repeats.
        ViewPager pager = a.findViewById(R.id.vp_trend_video);
        pager.setCurrentItem(1);
        TrendsFragment love = loaded(a);
        int count = love.adapter.getItemCount();
        for (Result r : love.adapter.getItems()) {
            // The Love tab searches by its tag, so each row name contains it, ignoring case.
            assertTrue(r.getVideoName().toLowerCase().contains("love"));
        }
        // Cleared so that only events from this scroll count.
        pages.clear();
        love.recyclerView.smoothScrollToPosition(count - 1);
        settle();
        // The Love event alone can arrive before the rows are merged, so the loading flag is
        // checked too.
        await(() -> pages.contains("Love") && !love.presenter.loading);
        idle();
        // The next page added nothing new: the count is unchanged, and a set of the rows, built
        // with Result's equality, is just as large.
        assertEquals(count, love.adapter.getItemCount());
        assertEquals(count, new HashSet<>(love.adapter.getItems()).size());

        // A page whose view the pager dropped loads again when it comes back.
        int total = rows.size();
        // Jumping to the last tab without animation takes Hottest out of the pager's kept range,
        // so its view is destroyed.
        pager.setCurrentItem(a.tabTitles.length - 1, false);
        idle();
        assertNull(hottest.getView());
        pager.setCurrentItem(0, false);
        // The same fragment instance comes back with a new view and reloads to as many rows as it
        // had before.
        assertSame(hottest, loaded(a));
        assertEquals(total, hottest.adapter.getItemCount());
    }

    @Test
    public void aRowDownloadsIntoTheAppFolderAfterTheMobileDataQuestion() throws IOException {
        TrendsFragment hottest = loaded(openTrends(true));
        Result item = hottest.adapter.getItems().get(0);

        // On mobile data the app asks first; "next time" leaves the video alone.
        row(hottest, 0).downloadButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's positive and negative labels are the start-download and next-time strings.
        assertEquals(string(R.string.dialog_start_download),
                ((TextView) dialog.findViewById(R.id.confirm_positive_text)).getText().toString());
        assertEquals(string(R.string.dialog_next_time),
                ((TextView) dialog.findViewById(R.id.confirm_negative_text)).getText().toString());
        dialog.findViewById(R.id.confirm_negative_button).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // Declining changes neither the row's status nor the download table.
        assertFalse("download".equals(item.getStatus()));
        assertTrue(LitePal.findAll(DownloadInfo.class).isEmpty());

        // Waits out the throttle, which would otherwise drop this second tap on the same button.
        tapAgain();
        TrendsAdapter.TrendsViewHolder row = row(hottest, 0);
        download(row);
        // The status becomes "download" at once, before any bytes arrive, and the icon switches to
        // the downloading drawable.
        assertEquals("download", item.getStatus());
        assertEquals(R.drawable.ic_trend_downloading, drawableOf(row.downloadIcon));
        await(() -> "over".equals(item.getStatus()));
        File file = appFile(item.getVideoName());
        // The file is named after the row's video name, and its length equals that of the served
        // file.
        assertEquals(media(item.getUrl()).length(), file.length());
        DownloadInfo saved = LitePal.where("url = ?", item.getUrl()).find(DownloadInfo.class).get(0);
        assertEquals("over", saved.getDownloadStatus());
        assertEquals(file.getAbsolutePath(), saved.getAbsolutePath());
        // completeTime is filled in once the download finishes.
        assertTrue(saved.getCompleteTime() > 0);
        // Calls row() on each poll, because the holder may be rebound when the status changes.
        await(() -> drawableOf(row(hottest, 0).downloadIcon) == R.drawable.ic_trend_downloaded);
    }

    @Test
    public void shareDownloadsTheVideoFirstThenSendsItToWhatsAppOnce() {
        TrendsFragment hottest = loaded(openTrends(true));
        Result first = hottest.adapter.getItems().get(0);
        Result second = hottest.adapter.getItems().get(1);

        row(hottest, 0).shareButton.performClick();
        // Share asks no question first: it starts the download, and the share follows only once
        // the status is "over".
        await(() -> "over".equals(first.getStatus()));
        // Drains the queue and keeps the last multi-send intent, leaving it empty for the check
        // after the plain download.
        Intent sent = lastShare();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(Host.WHATSAPP, sent.getPackage());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.get(0).getPath().endsWith(first.getVideoName()));

        // A later plain download is not shared.
        settle();
        // settle() first lets looper time pass; then row 1 goes through the ordinary download with
        // its confirm dialog.
        download(row(hottest, 1));
        await(() -> "over".equals(second.getStatus()));
        // Null here means no multi-send intent was started since the drain after the share.
        assertNull(lastShare());
    }

    @Test
    public void aShareOfAVideoSavedBeforeSendsItAtOnce() {
        TrendsFragment hottest = loaded(openTrends(true));
        Result first = hottest.adapter.getItems().get(0);
        download(row(hottest, 0));
        await(() -> "over".equals(first.getStatus()));
        // Drains the intents from the download so that the check below sees only the share.
        lastShare();

        // The row reads as not saved, as a row drawn before the video was saved does.
        first.setStatus("wait");
        // The status was reset to "wait" although the file is saved; the throttle is waited out
        // before the share tap.
        tapAgain();
        ((TrendsAdapter.TrendsViewHolder) hottest.recyclerView.findViewHolderForAdapterPosition(0)).shareButton.performClick();
        // Checked with no await: the share finds the saved file at once and does not download it
        // again.
        assertNotNull(lastShare());
        assertEquals("over", first.getStatus());
        // No share is left waiting on a download.
        assertFalse(hottest.pendingShare);
    }

    @Test
    public void aRefreshWhileRowsAreShownKeepsTheListScrollable() throws Exception {
        TrendsFragment hottest = loaded(openTrends(true));
        int count = hottest.adapter.getItemCount();
        pages.clear();
        // The list is pulled down, then flicked while the new rows load.
        java.lang.reflect.Field pull = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The refresh listener is a private field of SwipeRefreshLayout; reflection reads it so
        // the test can call onRefresh as a pull-down would, without a drag gesture.
        pull.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(hottest.refreshLayout)).onRefresh();
        // Polls the real clock for up to 5 s until the refresh has emptied the list; after that
        // the test scrolls anyway.
        for (long end = System.currentTimeMillis() + 5000; !hottest.adapter.getItems().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // Scrolls by one screen height while the list is empty or refilling.
        hottest.recyclerView.scrollBy(0, hottest.recyclerView.getHeight());
        await(() -> pages.contains("Hottest") && !hottest.presenter.loading);
        idle();
        // After the reload, the list holds as many rows as before the refresh.
        assertEquals(count, hottest.adapter.getItemCount());
    }

    /** The last WhatsApp share started since the previous call, or null. */
    static Intent lastShare() {
        Intent share = null;
        Intent next;
        while ((next = nextStarted()) != null) {
            // Checks only the action; the package is asserted by the caller where it matters.
            if (Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) share = next;
        }
        return share;
    }

    @Test
    public void favouriteKeepsTheRowInFavourites() {
        TrendVideoActivity a = openTrends(true);
        TrendsFragment hottest = loaded(a);
        Result item = hottest.adapter.getItems().get(0);

        row(hottest, 0).favoriteButton.performClick();
        // Polls the stored favourite, since its write may finish after the click returns.
        await(() -> FavoriteDao.isFavorite(item.getUrl()));
        assertEquals(R.drawable.ic_qq_userinfo_praise, drawableOf(row(hottest, 0).favoriteIcon));

        a.favoriteButton.performClick();
        // Builds the favourites screen from the intent the header button sent, so it opens as the
        // app asked.
        FavoriteActivity favourites = start(FavoriteActivity.class, awaitStarted(FavoriteActivity.class));
        await(() -> favourites.adapter.getItemCount() == 1);
        assertEquals(item.getUrl(), favourites.adapter.getFavorites().get(0).getUrl());

        tapAgain();
        row(hottest, 0).favoriteButton.performClick();
        await(() -> !FavoriteDao.isFavorite(item.getUrl()));
        // A second tap, after the throttle, removes the favourite, and the row's icon goes back to
        // the other drawable.
        assertEquals(R.drawable.ic_like, drawableOf(row(hottest, 0).favoriteIcon));
    }

    @Test
    public void watchOpensTheVideoPlayerOnTheRow() {
        TrendsFragment hottest = loaded(openTrends(true));
        List<Result> rows = hottest.adapter.getItems();

        row(hottest, 2).watchButton.performClick();
        Intent intent = awaitStarted(VideoPlayerActivity.class);
        @SuppressWarnings("unchecked")
        ArrayList<DownloadInfo> infos = (ArrayList<DownloadInfo>) intent.getSerializableExtra("media_info");
        // The player receives every row, not only the tapped one, and is told to open at index 2.
        assertEquals(rows.size(), infos.size());
        assertEquals(2, intent.getIntExtra("video_position", -1));
        assertEquals("trends", intent.getStringExtra("extra_from"));
        // The row's web URL travels in the absolute-path field.
        assertEquals(rows.get(2).getUrl(), infos.get(2).getAbsolutePath());
        VideoPlayerActivity player = start(VideoPlayerActivity.class, intent);
        // Built from that intent, the player's adapter starts on position 2.
        assertEquals(2, player.adapter.getPosition());
    }

    @Test
    public void aRowThatPlaysIsRecordedInHistoryAndOffersAShare() {
        FlagStore.markDone("agree_agreement");
        // Reaches the trend screen through MainActivity's search button rather than starting it
        // directly.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.start_search).performClick();
        TrendVideoActivity a = start(TrendVideoActivity.class, awaitStarted(TrendVideoActivity.class));
        TrendsFragment hottest = loaded(a);
        settle();
        Result item = hottest.currentPlayer.getResult();

        // The media framework reports the video ready, and it plays.
        hottest.currentPlayer.onPrepared();
        // Playback adds exactly one history row for the video's URL.
        await(() -> LitePal.where("url = ?", item.getUrl()).find(HistoryInfo.class).size() == 1);

        // Eight seconds into playback the row offers a share; taking it downloads and shares the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Nine seconds of looper time carry playback past the eight-second mark, when the share
        // offer appears as a popup window.
        PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(offer.isShowing());
        // Tapping the offer's message starts the download, and the share is sent once the download
        // is over.
        offer.getContentView().findViewById(R.id.tv_message).performClick();
        await(() -> "over".equals(item.getStatus()));
        assertNotNull(lastShare());

        a.historyButton.performClick();
        HistoryActivity history = start(HistoryActivity.class, awaitStarted(HistoryActivity.class));
        await(() -> history.historyAdapter.getItemCount() == 1);
        // The history screen lists that video as its only entry.
        assertEquals(item.getUrl(), history.historyAdapter.getItems().get(0).getUrl());
    }
}
