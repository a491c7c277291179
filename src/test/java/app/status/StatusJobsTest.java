/*
 * End-to-end checks of the status screens, each started from MainActivity against the sample
 * status folder that Host prepares. setUp resets the statics a new process starts with and
 * registers the test on the default EventBus, so every NoteHolder the app posts is collected.
 * tearDown unregisters, destroys the screens newest first, stops the service if one ran and drains
 * pending work. Helpers reach the current StatusFragment through the pager at fragments index 0
 * and the saved lists through the tabs at index 2. They find tiles by file name and read activity
 * starts from the shadow application. Saves are checked through copies in the app folder and
 * DownloadInfo rows whose downloadStatus is over.
 */
package app.status;

import static host.Host.await;
import static host.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
import app.model.IntStub;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 2–6 of the guide: the Statuses tab, viewing, saving and sharing statuses, the Saved tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {
    /**
     * Every controller the test builds, so tearDown can destroy viewers opened on top before the
     * main activity beneath them.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    ServiceController<TempService> service;
    /**
     * Access is synchronized because notes may be posted from threads other than the test's.
     */
    final List<NoteHolder> notes = new ArrayList<>();
    MainActivity main;

    @Before
    public void setUp() {
        Host.device();
        Host.acceptShares(Host.WHATSAPP);
        Host.acceptShares("com.android.email");
        Host.freshFileProviderRoots();
        Host.androidSecurityChecks();
        // A new process: the statics a process starts with.
        app.util.PrefsStore.cache.clear();
        StatusFragment.statusLoaded = false;
        StatusFragment.welcomeShown = false;
        AdManager.getInstance().setLoading(false);
        // Makes onNote receive every NoteHolder posted while the test runs.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        // Only tests that call runService build the service.
        if (service != null) service.destroy();
        // Runs main-thread tasks queued by the destruction above before Host.quiesce.
        idle();
        Host.quiesce();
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
        // Records as many shows as sessionShowLimit allows, so the limit is already reached when
        // the app starts.
        for (int i = 0; i < AdPrefs.sessionShowLimit; i++) {
            AdPrefs.incrementShowCount(RuntimeEnvironment.getApplication());
        }
    }

    /** The service the app starts from MApp, run as the system runs a started service. */
    void runService() {
        // Created, then started once with no flags and start id 1.
        service = Robolectric.buildService(TempService.class).create().startCommand(0, 1);
    }

    MainActivity startApp() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        main = c.get();
        // Waits until the current status page has an adapter and shows either items or its empty
        // view. The visible empty view counts as 1 so that an empty folder also ends the wait.
        await(() -> statusFragment() != null && statusFragment().statusAdapter != null
                && statusFragment().statusAdapter.getItemCount() + (statusFragment().emptyView.getVisibility() == View.VISIBLE ? 1 : 0) > 0);
        // The saved images tab has made its first load, which finds nothing saved yet.
        await(() -> savedTab(0).emptyView != null && savedTab(0).emptyView.getVisibility() == View.VISIBLE);
        return main;
    }

    <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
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

    /**
     * Linear search by file name; -1 means the file is not listed, which the filter and guide
     * tests assert.
     */
    int indexOf(String fileName) {
        List<DownloadInfo> items = grid().items;
        for (int i = 0; i < items.size(); i++) {
            if (fileName.equals(items.get(i).getFileName())) return i;
        }
        return -1;
    }

    /** The tile of that file in the grid, laid out. */
    View tile(String fileName) {
        // idle first so the recycler has laid out after the latest change. The holder is null for
        // a position that is absent or not laid out, and the assertion then names the file.
        idle();
        RecyclerView.ViewHolder holder = statusFragment().statusRecycler.findViewHolderForAdapterPosition(indexOf(fileName));
        assertNotNull(fileName, holder);
        return holder.itemView;
    }



    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "PririRel");
    }

    static List<DownloadInfo> savedRows() {
        // Only rows whose downloadStatus is over count as saved.
        return LitePal.where("downloadStatus = ?", "over").find(DownloadInfo.class);
    }

    /** The last activity start whose component class or action is that name, from the starts so far. */
    static Intent started(String classOrAction) {
        Intent found = null;
        // Drains every queued start and keeps the last one matching by action or component class
        // name. One call therefore consumes earlier starts too, and a later call sees only newer
        // ones.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(i.getAction())
                    || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
                found = i;
            }
        }
        assertNotNull(classOrAction + " not started", found);
        return found;
    }

    /**
     * Copies the texts under the lock, so callers get a snapshot while posts may go on.
     */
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
        // Index 1 is the guide item, type 3 with source guide. Position 0 holds the header that
        // the refresh test taps, so listed files sit at indexes above 0.
        assertEquals(3, items.get(1).getType());
        assertEquals("guide", items.get(1).getSource());
        assertTrue(indexOf("blue-evening.jpg") > 0);
        assertTrue(indexOf("green-morning.jpg") > 0);
        assertTrue(indexOf("short-clip.mp4") > 0);
        // The three sample files are selectable; the video filter below shows the guide item is
        // not counted.
        assertEquals(3, grid().countSelectable());
        assertEquals(View.GONE, statusFragment().emptyView.getVisibility());

        // Video filter: one selectable entry, the clip, with the guide video still listed.
        main.filterButton.performClick();
        main.filterPopup.getContentView().findViewById(R.id.only_video).performClick();
        await(() -> grid().countSelectable() == 1);
        assertTrue(indexOf("short-clip.mp4") > 0);
        assertTrue(indexOf("Guide Video.mp4") > 0);

        // The all_file option leaves the two images: both the clip and the guide video are gone.
        main.filterButton.performClick();
        main.filterPopup.getContentView().findViewById(R.id.all_file).performClick();
        await(() -> grid().countSelectable() == 2);
        assertEquals(-1, indexOf("short-clip.mp4"));
        assertEquals(-1, indexOf("Guide Video.mp4"));

        main.filterButton.performClick();
        // only_audio brings the selectable count back to three.
        main.filterPopup.getContentView().findViewById(R.id.only_audio).performClick();
        await(() -> grid().countSelectable() == 3);
    }

    @Test
    public void refreshReportsHowManyStatusesAreNew() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        startApp();
        // The first load of a process counts the statuses not recorded yet, and records them.
        await(() -> ShadowDialog.getLatestDialog() instanceof ResultDialog);
        ResultDialog first = (ResultDialog) ShadowDialog.getLatestDialog();
        // 3 is the number of sample files in the folder on first start.
        assertEquals(string(R.string.new_status_count, 3), first.titleText.getText().toString());
        first.dismiss();

        // Adds a fourth file, so the next refresh finds exactly one status not recorded yet.
        Files.copy(new File(folder, "green-morning.jpg").toPath(), new File(folder, "new-status.jpg").toPath());
        // Lays out the grid so position 0, the header, has a holder; tapping its header view
        // refreshes the list.
        tile("Guide Video.mp4");
        ((RecyclerView.ViewHolder) statusFragment().statusRecycler.findViewHolderForAdapterPosition(0))
                .itemView.findViewById(R.id.tvStatusHeader).performClick();
        // A new dialog instance, not the first one, carries the refreshed count.
        await(() -> ShadowDialog.getLatestDialog() != first);
        ResultDialog refreshed = (ResultDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.new_status_count, 1), refreshed.titleText.getText().toString());
        assertTrue(indexOf("new-status.jpg") > 0);
    }

    @Test
    public void accountMenuSwitchesToTheFolderOfTheChosenWhatsApp() throws Exception {
        // A second package is installed, and its status folder gets one file, gb-status.jpg.
        Host.install("com.gbwhatsapp");
        File gb = new File(Environment.getExternalStorageDirectory(), "GBWhatsApp/Media/.Statuses");
        gb.mkdirs();
        Files.copy(new File(Host.SAMPLES, "green-morning.jpg").toPath(), new File(gb, "gb-status.jpg").toPath());
        startApp();
        assertEquals("WhatsApp", main.titleView.getText().toString());

        main.findViewById(R.id.tabs_plate).performClick();
        idle();
        RevealOptionsFragment menu = (RevealOptionsFragment) main.getSupportFragmentManager().findFragmentByTag("StatusMenu");
        RecyclerView rows = menu.getView().findViewById(R.id.recycler);
        // Two options, one per installed package; index 1 is the second package.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(string(R.string.gb_whatsapp), menu.adapter.options.get(1));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs half a second of main-looper time so the menu's delayed closing and the switch
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(main.getSupportFragmentManager().findFragmentByTag("StatusMenu"));
        assertEquals(string(R.string.gb_whatsapp), main.titleView.getText().toString());
        // The status page is now the one tagged gbStatus, which lists the single file from that
        // folder.
        assertEquals("gbStatus", statusFragment().fragmentTag);
        await(() -> indexOf("gb-status.jpg") > 0);
        assertEquals(1, grid().countSelectable());
    }

    /** Issue 7: a status tap opens the viewer with the extras it reads. */
    @Test
    public void tappingAnImageOpensThePagerOnItAndItSwipesToTheNext() throws Exception {
        // A third image, copied from blue-evening.jpg, so the pager has more than one image to
        // move through.
        File newest = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/red-night.jpg");
        Files.copy(new File(Host.SAMPLES, "blue-evening.jpg").toPath(), newest.toPath());
        // With the day's ad limit used up, the tap opens the viewer without waiting on an ad.
        adsSeenToday();
        startApp();
        tile("green-morning.jpg").performClick();
        idle();
        Intent intent = started(ImgPagerActivity.class.getName());
        assertEquals("green-morning.jpg", ((DownloadInfo) intent.getSerializableExtra("media_info")).getFileName());
        // A status opened from the grid passes extra_type 0 and extra_from wa; a saved image later
        // passes 1 and download.
        assertEquals(0, intent.getIntExtra("extra_type", -1));
        assertEquals("wa", intent.getStringExtra("extra_from"));

        // Replays the intent the app sent into a real viewer.
        ImgPagerActivity viewer = open(ImgPagerActivity.class, intent);
        await(() -> viewer.mAdapter != null);
        assertEquals("green-morning.jpg", viewer.dataList.get(viewer.mAdapter.getPosition()).getFileName());
        // Scrolls one page on from the tapped image; two seconds of looper time let the smooth
        // scroll finish.
        viewer.mImagePagerRv.smoothScrollToPosition(viewer.mAdapter.getPosition() + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("blue-evening.jpg", viewer.mediaBean.getFileName());
        // Position 2 after moving one page on, so green-morning.jpg was at position 1.
        assertEquals(2, viewer.mAdapter.getPosition());
    }

    @Test
    public void tappingAVideoOpensThePlayerOnItAndTheGuideItemTheGuideVideo() {
        adsSeenToday();
        startApp();
        tile("short-clip.mp4").performClick();
        idle();
        Intent intent = started(VideoPlayerActivity.class.getName());
        // The player gets a list holding only the tapped video, at position 0.
        List<?> videos = (List<?>) intent.getSerializableExtra("media_info");
        assertEquals(1, videos.size());
        assertEquals(0, intent.getIntExtra("video_position", -1));
        assertEquals("wa", intent.getStringExtra("extra_from"));
        // Only create runs, enough to build the adapter. This controller is not added to screens,
        // so it is destroyed here.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).create();
        assertEquals("short-clip.mp4", player.get().adapter.getCurrentItem().getFileName());
        player.destroy();

        // The guide item opens the guide video screen, and afterwards the guide item is no longer
        // listed.
        tile("Guide Video.mp4").performClick();
        idle();
        started(GuideVideoActivity.class.getName());
        assertEquals(-1, indexOf("Guide Video.mp4"));
    }

    @Test
    public void savingOneStatusCopiesItAndTheSavedTabAndBadgeShowIt() {
        adsSeenToday();
        runService();
        // An earlier launch has imported the app folder, so that import can't race with this save.
        flags.FlagStore.setFlag("init_data");
        startApp();
        tile("green-morning.jpg").findViewById(R.id.downloadButton).performClick();
        File copy = new File(appFolder(), "green-morning.jpg");
        // Both the copy and its row are awaited, since the save completes after the click returns.
        await(() -> copy.exists() && savedRows().size() == 1);
        assertEquals(copy.getAbsolutePath(), savedRows().get(0).getAbsolutePath());
        assertEquals(888, savedRows().get(0).getFileType());

        StatusTabsFragment tabs = (StatusTabsFragment) main.fragments.get(2);
        DownloadStatusFragment images = (DownloadStatusFragment) tabs.pagerAdapter.getItem(0);
        DownloadStatusFragment videos = (DownloadStatusFragment) tabs.pagerAdapter.getItem(1);
        // The image list and the badge both reach 1, while the video list stays empty.
        await(() -> images.adapter.getItemCount() == 1 && "1".equals(main.badgeCount.getText().toString()));
        assertEquals(0, videos.adapter.getItemCount());
        assertEquals(View.VISIBLE, main.badgeCount.getVisibility());
    }

    @Test
    public void savingSeveralInEditModeWithSelectAllCopiesEveryStatus() {
        runService();
        // An earlier launch has imported the app folder, so that import can't race with this save.
        flags.FlagStore.setFlag("init_data");
        startApp();
        // A long click enters edit mode, which shows the select-all box.
        tile("blue-evening.jpg").performLongClick();
        idle();
        assertEquals(View.VISIBLE, main.selectAllCheckBox.getVisibility());
        main.selectAllCheckBox.performClick();
        // Select all checks the three files; the guide item is left out.
        assertEquals(3, grid().getCheckedItems().size());
        main.findViewById(R.id.multi_download).performClick();
        await(() -> savedRows().size() == 3);
        for (String name : new String[]{"blue-evening.jpg", "green-morning.jpg", "short-clip.mp4"}) {
            assertTrue(name, new File(appFolder(), name).exists());
        }
        StatusTabsFragment tabs = (StatusTabsFragment) main.fragments.get(2);
        // The two images land in the first saved tab and the clip in the second.
        await(() -> ((DownloadStatusFragment) tabs.pagerAdapter.getItem(0)).adapter.getItemCount() == 2
                && ((DownloadStatusFragment) tabs.pagerAdapter.getItem(1)).adapter.getItemCount() == 1);
    }

    @Test
    public void sharingSendsContentUrisToWhatsAppOrThroughTheChooser() {
        startApp();
        tile("green-morning.jpg").findViewById(R.id.shareButton).performClick();
        // A single share goes straight to the WhatsApp package as ACTION_SEND_MULTIPLE, carrying
        // one content URI from the app's FileProvider.
        Intent wa = started(Intent.ACTION_SEND_MULTIPLE);
        assertEquals(Host.WHATSAPP, wa.getPackage());
        ArrayList<Uri> one = wa.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, one.size());
        assertEquals("content", one.get(0).getScheme());
        assertEquals("com.pririrel.statussaver.FileProvider", one.get(0).getAuthority());

        tile("blue-evening.jpg").performLongClick();
        idle();
        main.selectAllCheckBox.performClick();
        // In edit mode this button shares: with all three selected it goes through the chooser
        // with three streams.
        main.findViewById(R.id.multi_delete).performClick();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent several = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(3, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void aSavedStatusWhoseOriginalIsGoneIsSharedFromItsCopy() throws Exception {
        // An earlier launch has imported the app folder, so that import can't take the copy below.
        flags.FlagStore.setFlag("init_data");
        startApp();
        // Saved on an earlier day; WhatsApp has since removed the status itself.
        appFolder().mkdirs();
        Files.copy(new File(Host.SAMPLES, "green-morning.jpg").toPath(), new File(appFolder(), "green-morning.jpg").toPath());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/green-morning.jpg").delete());
        tile("green-morning.jpg").findViewById(R.id.shareButton).performClick();
        ArrayList<Uri> sent = started(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URI points at the copy in the app folder, since the status file is gone.
        assertEquals("content://com.pririrel.statussaver.FileProvider/PririRel/green-morning.jpg", sent.get(0).toString());
    }

    // ---- saved tab ----

    DownloadStatusFragment savedTab(int index) {
        // Index 0 is the saved images list and index 1 the saved videos list, as the save tests
        // show.
        return (DownloadStatusFragment) ((StatusTabsFragment) main.fragments.get(2)).pagerAdapter.getItem(index);
    }

    @Test
    public void savedVideosPageOnWithoutRepeatingARowAfterTheGuideIsSaved() throws Exception {
        // Videos saved by an earlier install: the first start takes them into the saved lists.
        File folder = appFolder();
        folder.mkdirs();
        // Starts two hours back and steps each file one second later, so clip-00 is oldest and
        // clip-24 newest, each with its own time.
        long time = System.currentTimeMillis() - 7200_000L;
        for (int i = 0; i < 25; i++) {
            File clip = new File(folder, String.format("clip-%02d.mp4", i));
            Files.copy(new File(Host.SAMPLES, "short-clip.mp4").toPath(), clip.toPath());
            clip.setLastModified(time += 1000);
        }
        startApp();
        await(() -> savedRows().size() == 25);
        // Saving the guide video makes a 26th saved video.
        tile("Guide Video.mp4").findViewById(R.id.downloadButton).performClick();

        main.savedTab.performClick();
        DownloadStatusFragment videos = savedTab(1);
        ((androidx.viewpager.widget.ViewPager) main.fragments.get(2).getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        // The first page shows 24 rows with the guide (type 3) on top, so paging has to add the
        // last two of the 26.
        await(() -> videos.adapter.getItemCount() == 24 && videos.adapter.items.get(0).getType() == 3);
        // Scrolls far past the end to make the list load its next page.
        videos.recyclerView.scrollBy(0, 100000);
        await(() -> videos.adapter.getItemCount() > 24);
        List<String> names = new ArrayList<>();
        for (DownloadInfo row : videos.adapter.items) {
            // Each name is checked against those before it, so a row repeated across pages fails
            // with its name.
            assertFalse(row.getFileName(), names.contains(row.getFileName()));
            names.add(row.getFileName());
        }
        // 25 clips plus the guide, each once.
        assertEquals(26, names.size());
    }

    @Test
    public void aSavedImageOpensSharesAndIsDeletedFromThePager() {
        adsSeenToday();
        runService();
        // An earlier launch has imported the app folder, so that import can't race with this save.
        flags.FlagStore.setFlag("init_data");
        startApp();
        tile("green-morning.jpg").findViewById(R.id.downloadButton).performClick();
        File copy = new File(appFolder(), "green-morning.jpg");
        DownloadStatusFragment images = savedTab(0);
        await(() -> images.adapter.getItemCount() == 1);
        main.savedTab.performClick();
        idle();
        View row = images.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("#whatsapp", ((TextView) row.findViewById(R.id.tv_download_tag)).getText().toString());

        // The share button sends one ACTION_SEND through the chooser, with a FileProvider URI as
        // its stream.
        row.findViewById(R.id.btn_download_share).performClick();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.pririrel.statussaver.FileProvider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // This button shares straight to the WhatsApp package instead.
        row.findViewById(R.id.btn_download_share_whatsap).performClick();
        assertEquals(Host.WHATSAPP, started(Intent.ACTION_SEND_MULTIPLE).getPackage());

        row.findViewById(R.id.iv_download_thumb).performClick();
        Intent view = started(ImgPagerActivity.class.getName());
        assertEquals(1, view.getIntExtra("extra_type", -1));
        assertEquals("download", view.getStringExtra("extra_from"));
        // Opening the thumbnail marks the saved row as played.
        assertTrue(savedRows().get(0).isPlay());

        ImgPagerActivity viewer = open(ImgPagerActivity.class, view);
        await(() -> viewer.mAdapter != null);
        // For a saved image this button deletes, asking first; the positive button is the cancel
        // choice, so pressing it keeps the copy.
        viewer.findViewById(R.id.iv_save).performClick();
        app.dialog.ConfirmDialog ask = (app.dialog.ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.cancel), ((TextView) ask.findViewById(R.id.confirm_positive_text)).getText().toString());
        ask.positiveButton.performClick();
        idle();
        assertFalse(ask.isShowing());
        assertTrue(copy.exists());

        // The second time the negative button, labelled confirm_del, removes the file and its row
        // and finishes the viewer with RESULT_OK.
        viewer.findViewById(R.id.iv_save).performClick();
        ask = (app.dialog.ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.confirm_del), ((TextView) ask.findViewById(R.id.confirm_negative_text)).getText().toString());
        ask.negativeButton.performClick();
        await(viewer::isFinishing);
        assertFalse(copy.exists());
        assertEquals(0, savedRows().size());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // The result is fed to main by hand; receiving it makes the saved image list show its
        // empty view.
        shadowOf(main).receiveResult(view, android.app.Activity.RESULT_OK, null);
        await(() -> images.emptyView.getVisibility() == View.VISIBLE);
    }

    // ---- rules and error paths ----

    @Test
    public void anEmptyStatusFolderShowsTheEmptyState() {
        // Empties the status folder before the app starts.
        for (File f : new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses").listFiles()) {
            f.delete();
        }
        startApp();
        await(() -> statusFragment().emptyView.getVisibility() == View.VISIBLE);
        // No items at all, not even the guide item or the header.
        assertEquals(0, grid().getItemCount());
        assertEquals(string(R.string.open_whatsapp), statusFragment().openWaText.getText().toString());
    }

    @Test
    public void aStatusSavedAgainIsReportedAsExisting() {
        adsSeenToday();
        startApp();
        tile("green-morning.jpg").findViewById(R.id.downloadButton).performClick();
        await(() -> savedRows().size() == 1 && statusFragment().selectedStatuses.isEmpty());

        // Alone in edit mode.
        tile("green-morning.jpg").performLongClick();
        idle();
        main.findViewById(R.id.multi_download).performClick();
        // A save in edit mode of a file already saved posts the file_exist note.
        await(() -> notes().contains(string(R.string.file_exist)));

        // From the image pager.
        tile("green-morning.jpg").performClick();
        idle();
        ImgPagerActivity viewer = open(ImgPagerActivity.class, started(ImgPagerActivity.class.getName()));
        await(() -> viewer.mAdapter != null);
        viewer.findViewById(R.id.iv_save).performClick();
        // The pager reports the file as existing with its own note, and the row count stays at 1.
        await(() -> notes().contains(string(R.string.tip_file_exists)));
        assertEquals(1, savedRows().size());
    }

    @Test
    public void thePagerSavesOnceWhenTheAdGateAnswersAndItsLoadingDialogCloses() throws Exception {
        // Builds the viewer's intent from the first status the repository loads, without the main
        // screen.
        DownloadInfo status = app.ads.StatusRepository.getInstance().loadStatuses(888, "/WhatsApp/Media/.Statuses").get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgPagerActivity.class)
                .putExtra("media_info", status).putExtra("extra_type", 0).putExtra("extra_from", "wa");
        ImgPagerActivity viewer = open(ImgPagerActivity.class, intent);
        await(() -> viewer.mAdapter != null);
        viewer.findViewById(R.id.iv_save).performClick();
        idle();
        // The loading dialog shows while the save waits for the ad gate.
        assertTrue(viewer.dialog.isShowing());

        // The main screen's ad gate answers, as it does when no ad loads.
        EventBus.getDefault().post(new app.model.AdGatePassedEvent("download_status"));
        File copy = new File(appFolder(), status.getFileName());
        // Waits for the copy and for at least one note.
        await(() -> copy.exists() && !notes().isEmpty());
        assertFalse(viewer.dialog.isShowing());
        // The dialog's count then runs out.
        viewer.dialog.progressBar.setProgress(viewer.dialog.progressBar.getMax());
        // 1.5 s lets any timer tied to the dialog run. The notes must still hold one success note,
        // showing that the save ran once.
        Thread.sleep(1500);
        idle();
        assertEquals(List.of(string(R.string.tip_file_copy_success)), notes());
    }

    @Test
    public void theListTrimEventLeavesAShortListAsItIs() {
        startApp();
        int count = grid().getItemCount();
        // An IntStub goes straight to updata, and a short list keeps its item count.
        statusFragment().updata(new IntStub());
        assertEquals(count, grid().getItemCount());
    }

    @Test
    public void theGuideItemStillSavesAfterItsTileIsRedrawn() {
        startApp();
        // A long click on the guide enters edit mode, then the tap selects green-morning.jpg as
        // well.
        tile("Guide Video.mp4").performLongClick();
        idle();
        tile("green-morning.jpg").performClick();
        // Shares the selection through the chooser, then redraws the selected tiles.
        main.findViewById(R.id.multi_delete).performClick();
        started(Intent.ACTION_CHOOSER);
        // After the redraw, the guide's own download button still saves one row with source guide.
        tile("Guide Video.mp4").findViewById(R.id.downloadButton).performClick();
        assertEquals(1, LitePal.where("downloadStatus = ? and Source = ?", "over", "guide").find(DownloadInfo.class).size());
    }
}
