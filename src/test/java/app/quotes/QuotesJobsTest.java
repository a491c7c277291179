/*
 * Drives the app's quote screens end to end under Robolectric. Each test opens the main activity
 * or a search or detail activity, feeds the parser's WebViews canned pages from the
 * StatusImageParserTest helpers, and then checks grids, chips, toasts, started intents, saved
 * files and LitePal rows. setUp resets process-wide state so one test cannot leak into the next,
 * and starts a local MockWebServer whose URLs the canned pages point to. Each started activity
 * controller is recorded so tearDown can destroy it. wait advances only the main looper's virtual
 * clock, while sleep lets real time pass.
 */
package app.quotes;

import static host.Host.await;
import static host.Host.idle;
import static app.imageparser.StatusImageParserTest.EMPTY_PAGE;
import static app.imageparser.StatusImageParserTest.listPage;
import static app.imageparser.StatusImageParserTest.panelPage;
import static app.imageparser.StatusImageParserTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StatusAdapter3;
import app.imageparser.StatusImageParser;
import app.model.ImageResult;
import app.status.fragment.QuotesFragment;

import com.bumptech.glide.Glide;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.ui.activity.SearchImageDetailActivity;
import com.pririrel.statussaver.ui.activity.SearchResultActivity;

import host.Host;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 7 of the guide: the Quotes tab, search, detail, download and share of quote images. */
@RunWith(RobolectricTestRunner.class)
public class QuotesJobsTest {
    /**
     * Read once when the class loads. It is the body of every image the server returns, and saved
     * files are compared with it byte for byte.
     */
    static final byte[] IMAGE = read(new File(Host.SAMPLES, "green-morning.jpg"));

    /**
     * Controllers in the order they were started. tearDown walks the list backwards, so the newest
     * activity is paused, stopped and destroyed first.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Request paths are appended on the server's thread and read from the test thread through
     * await and contains, hence the synchronized list.
     */
    final List<String> served = Collections.synchronizedList(new ArrayList<>());
    MockWebServer web;
    /**
     * Base URL of the mock server, ending in "/". It prefixes every image URL placed in a canned
     * page, so images + "full/q1.jpg" requests the path "/full/q1.jpg".
     */
    String images;
    /**
     * Set only by openQuotesTab. It stays null in tests that open a detail activity directly.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.device();
        Host.acceptShares(Host.WHATSAPP);
        Host.acceptShares("com.android.email");
        Host.contentProviders();
        app.util.ToastHelper.lastToastTime = 0; // a toast of an earlier test must not hold this one back
        // A new process: no parser WebViews or cache, no Glide yet, no file roots read.
        Constructor<StatusImageParser> make = StatusImageParser.class.getDeclaredConstructor();
        // A fresh parser is built through its private constructor and stored in the holder's
        // static INSTANCE field. Without this, the singleton would keep WebViews and results from
        // an earlier test.
        make.setAccessible(true);
        // The holder is found by its nested binary name, so renaming the holder class or its field
        // makes every test fail here in setUp.
        Field instance = Class.forName(StatusImageParser.class.getName() + "$SingletonHolder").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, make.newInstance());
        // Drops the Glide singleton so that loads started by an earlier test are not delivered
        // into this one.
        Glide.tearDown();
        // FileProvider keeps its parsed roots in a static map, which this test clears through
        // reflection. Clearing it makes the roots be read again against this test's storage
        // directory.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();

        // The image host the search page points to, on this machine.
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                served.add(request.getPath());
                // Any path under /gone/ answers 404, which lets a test make a download fail by
                // pointing the full image there.
                if (request.getPath().startsWith("/gone/")) return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(IMAGE));
            }
        });
        // Binds to loopback on port 0 so the system picks a free port. web.url then reflects the
        // port that was chosen.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        images = web.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys in reverse start order, so an activity opened on top of another is torn down
        // before the one beneath it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        // Runs the work posted during destroy before Glide and the server go away.
        idle();
        Glide.tearDown();
        web.shutdown();
    }

    // ---- the app's start and the means to reach what it shows ----

    /** The app on its Quotes tab, the privacy statement accepted, the search page asked for. */
    QuotesFragment openQuotesTab() {
        // setup runs the activity through create, start and resume, so its views exist before the
        // tab is tapped.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        main = c.get();
        idle();
        main.findViewById(R.id.quotes_tab).performClick();
        idle();
        // The privacy statement is shown as a popup window. Its confirm button must be pressed
        // before the search page is requested.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.dialog_confirm_button).performClick();
        // Gives delayed work time to run, such as the first search request.
        wait(600);
        // Assumes the Quotes fragment sits at index 1 of the main activity's fragment list.
        return (QuotesFragment) main.fragments.get(1);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Registered for tearDown like the main activity. The 600 ms wait lets the page's delayed
        // first load happen.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        wait(600);
        return c.get();
    }

    static String loaded(String webView) {
        // The URL last loaded into the parser WebView of that name, as recorded by Robolectric's
        // shadow.
        return shadowOf(webView(webView)).getLastLoadedUrl();
    }

    /** The grid row of that image, laid out. */
    static View tile(RecyclerView grid, String dataId) {
        // Idles first so that pending adapter updates and layout run. Otherwise
        // findViewHolderForAdapterPosition returns null for a row not laid out yet, and the
        // assertion names the id.
        idle();
        List<ImageResult> items = ((StatusAdapter3) grid.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (dataId.equals(items.get(i).getDataId())) {
                RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
                assertNotNull(dataId, holder);
                return holder.itemView;
            }
        }
        // Reached only when no adapter item carries that data id.
        throw new AssertionError("no tile " + dataId);
    }

    static List<String> ids(RecyclerView grid) {
        List<String> ids = new ArrayList<>();
        // Ids in adapter order, taken from the items list rather than the views, so rows off
        // screen count too.
        for (ImageResult item : ((StatusAdapter3) grid.getAdapter()).items) ids.add(item.getDataId());
        return ids;
    }

    static List<String> chips(ViewGroup tabs) {
        // The tab layout's first child is the strip holding one TextView per chip, in display
        // order.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) texts.add(((TextView) strip.getChildAt(i)).getText().toString());
        return texts;
    }


    static void wait(int millis) {
        // idleFor moves the main looper's clock forward and runs each task that falls due. No real
        // time passes, which is why toast spacing needs sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    /** Time passing on the clock the app's toasts are spaced by. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static File saved(String dataId) {
        // Where the app saves a quote image: a folder in external storage, with the data id plus
        // ".jpg" as the file name.
        return new File(Environment.getExternalStorageDirectory(), "PririRel/" + dataId + ".jpg");
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent nextStarted() {
        // Removes and returns the oldest start not read yet, or null if there is none. Each call
        // therefore consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static byte[] read(File file) {
        try {
            // Wrapped as an unchecked exception so that read can be used in the static initializer
            // of IMAGE.
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The search page answers the download lookup with the image's panel, whose full image is {@code full}. */
    void lookupAnswers(String full) {
        // The panel page is loaded into the separate download WebView and lists r1 and r2 as
        // related items.
        Host.loadPage(webView("downloadWebView"), panelPage(images, full, "r1", "r2"));
    }

    // ---- jobs ----

    @Test
    public void quotesTabShowsTheResultAndAChipRequeriesWithItsLabel() {
        QuotesFragment quotes = openQuotesTab();
        // The first request is the default quotes search, with hl=en.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en", loaded("listWebView"));

        Host.loadPage(webView("listWebView"), listPage(images, "q1", "q2", "q3"));
        idle();
        // The list page was given three ids; the adapter items begin with them in order.
        assertEquals(List.of("q1", "q2", "q3", "w3"), ids(quotes.recyclerView));
        assertEquals(List.of("good morning", "love", "attitude"), chips(quotes.tabLayout));
        assertEquals(View.VISIBLE, quotes.recyclerView.getVisibility());
        // The tiles' thumbnails are fetched from the page's URLs on the mock server.
        await(() -> served.contains("/thumb/q1.jpg"));

        // The "love" chip asks for its own page and its result replaces the list.
        ((ViewGroup) quotes.tabLayout.getChildAt(0)).getChildAt(1).performClick();
        // Lets the chip's delayed request run.
        wait(600);
        // A chip with a link of its own loads the query with a chips parameter and no hl. The
        // chip's label also fills the search box.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&chips=q:whatsapp+status+quotes,g_1:love",
                loaded("listWebView"));
        assertEquals("love", quotes.searchInput.getText().toString());
        Host.loadPage(webView("listWebView"), listPage(images, "l1", "l2"));
        idle();
        assertEquals(List.of("l1", "l2", "w2"), ids(quotes.recyclerView));

        // A chip without a link of its own asks for the search with that chip.
        ((ViewGroup) quotes.tabLayout.getChildAt(0)).getChildAt(2).performClick();
        wait(600);
        // The chip without a link appends chips to the default URL, and the expected URL then
        // carries hl=en twice.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en"
                + "&chips=q:whatsapp+status+quotes,g_1:attitude&hl=en", loaded("listWebView"));
    }

    @Test
    public void searchBoxOpensTheResultsForTheKeywordAndRefusesAnEmptySearch() {
        QuotesFragment quotes = openQuotesTab();
        Host.loadPage(webView("listWebView"), listPage(images, "q1"));

        // With an empty box, only the input_empty toast appears and no activity is started.
        quotes.searchButton.performClick();
        assertEquals(string(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        quotes.searchInput.setText("good night");
        quotes.searchButton.performClick();
        Intent search = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("good night", search.getStringExtra("keyword"));
        // The fragment clears its search box once the search activity is started.
        assertEquals("", quotes.searchInput.getText().toString());

        SearchResultActivity results = open(SearchResultActivity.class, search);
        assertEquals("good night", results.searchInput.getText().toString());
        // The keyword is joined into the query as "for good night", with spaces as plus signs.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes+for+good+night&tbm=isch&hl=en", loaded("listWebView"));
        Host.loadPage(webView("listWebView"), listPage(images, "n1", "n2"));
        idle();
        assertEquals(List.of("n1", "n2", "w2"), ids(results.recyclerView));
        assertEquals(List.of("good morning", "love", "attitude"), chips(results.labelLayout));

        // There too, an empty search is refused with its message.
        sleep(800);
        // Clears the box that the activity filled from its keyword extra.
        results.searchInput.setText("");
        results.searchButton.performClick();
        assertEquals(string(R.string.search_keyword_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemOpensItsDetailWithImageTitleAndRelatedItems() {
        QuotesFragment quotes = openQuotesTab();
        Host.loadPage(webView("listWebView"), listPage(images, "q1", "q2"));

        // The click goes to the row's item_layout, not to the row view itself.
        tile(quotes.recyclerView, "q2").findViewById(R.id.item_layout).performClick();
        Intent detail = nextStarted();
        assertEquals(SearchImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("q2", detail.getStringExtra("data_id"));

        SearchImageDetailActivity page = open(SearchImageDetailActivity.class, detail);
        // The detail URL is the default search with #imgrc= and the data id added.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=q2", loaded("detailWebView"));
        Host.loadPage(webView("detailWebView"), panelPage(images, images + "full/q2.jpg", "r1", "r2"));
        idle();
        assertEquals("quotes.example", page.titleView.getText().toString());
        assertEquals("Rise and shine", page.subtitleView.getText().toString());
        assertEquals(List.of("r1", "r2"), ids(page.recyclerView));
        // Waits until the image loader has set a drawable. Only then is the full image's request
        // checked.
        await(() -> ((ImageView) page.findViewById(R.id.imageView)).getDrawable() != null);
        assertTrue(served.contains("/full/q2.jpg"));

        // A related item opens in its place.
        tile(page.recyclerView, "r1").findViewById(R.id.item_layout).performClick();
        wait(600);
        // A related item keeps the original imgrc and adds &imgdii= with its own id.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=q2&imgdii=r1", loaded("detailWebView"));
    }

    @Test
    public void downloadSavesTheImageInTheAppFolderWithItsRow() {
        QuotesFragment quotes = openQuotesTab();
        Host.loadPage(webView("listWebView"), listPage(images, "q1", "q2"));

        tile(quotes.recyclerView, "q1").findViewById(R.id.download_image_button).performClick();
        // The download looks up the image in the separate download WebView, using the same #imgrc
        // URL as the detail page.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=q1", loaded("downloadWebView"));
        lookupAnswers(images + "full/q1.jpg");
        // selectedPhoto is cleared when a download ends, whether it succeeded or failed.
        await(() -> quotes.selectedPhoto == null);

        assertArrayEquals(IMAGE, read(saved("q1")));
        assertTrue(served.contains("/full/q1.jpg"));
        // Exactly one row is stored for the file name, with status "over" and the saved file's
        // absolute path.
        List<DownloadInfo> rows = LitePal.where("fileName = ?", "q1.jpg").find(DownloadInfo.class);
        assertEquals(1, rows.size());
        assertEquals("over", rows.get(0).getDownloadStatus());
        assertEquals(888, rows.get(0).getFileType());
        assertEquals(saved("q1").getAbsolutePath(), rows.get(0).getAbsolutePath());
        assertEquals(string(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // A downloaded tile's button stays disabled.
        assertFalse(tile(quotes.recyclerView, "q1").findViewById(R.id.download_image_button).isEnabled());
    }

    @Test
    public void shareDownloadsFirstThenSharesToWhatsAppTheChooserAndFacebook() {
        QuotesFragment quotes = openQuotesTab();
        Host.loadPage(webView("listWebView"), listPage(images, "q1", "q2", "q3"));

        // WhatsApp: the image is fetched and saved first, then sent.
        tile(quotes.recyclerView, "q1").findViewById(R.id.whatsapp_share_button).performClick();
        // Nothing is sent before the lookup answers and the file is saved.
        assertNull(nextStarted());
        lookupAnswers(images + "full/q1.jpg");
        await(() -> quotes.selectedPhoto == null);
        assertTrue(saved("q1").exists());
        Intent whatsApp = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, whatsApp.getAction());
        assertEquals(Host.WHATSAPP, whatsApp.getPackage());
        List<Uri> streams = whatsApp.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream is a FileProvider content URI whose path is relative to the storage root.
        assertEquals("content://com.pririrel.statussaver.FileProvider/PririRel/q1.jpg", streams.get(0).toString());

        // The system chooser, straight away now that the file is there.
        tile(quotes.recyclerView, "q1").findViewById(R.id.share_button).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/PririRel/q1.jpg"));

        // Facebook: its share dialog takes the photo.
        tile(quotes.recyclerView, "q1").findViewById(R.id.fb_share_button).performClick();
        Intent facebook = nextStarted();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());

        // A later plain download is only a download: neither the earlier share nor one refused
        // while it runs is sent with it.
        tile(quotes.recyclerView, "q2").findViewById(R.id.download_image_button).performClick();
        // This share is pressed while q2's download is running.
        tile(quotes.recyclerView, "q3").findViewById(R.id.whatsapp_share_button).performClick();
        lookupAnswers(images + "full/q2.jpg");
        await(() -> quotes.selectedPhoto == null);
        assertTrue(saved("q2").exists());
        // No intent was started after q2 was saved, so neither the earlier WhatsApp share nor q3's
        // share went out with the plain download.
        assertNull(nextStarted());
    }

    @Test
    public void aFailedDownloadReportsFailureAndFreesTheNextOne() {
        QuotesFragment quotes = openQuotesTab();
        Host.loadPage(webView("listWebView"), listPage(images, "q1", "q2"));

        tile(quotes.recyclerView, "q1").findViewById(R.id.download_image_button).performClick();
        // The full image lies under /gone/, so the server answers 404.
        lookupAnswers(images + "gone/q1.jpg");
        await(() -> quotes.selectedPhoto == null);
        assertEquals(string(R.string.down_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("q1").exists());
        assertTrue(LitePal.where("fileName = ?", "q1.jpg").find(DownloadInfo.class).isEmpty());
        // A failed download re-enables the tile's button and leaves no file and no row.
        assertTrue(tile(quotes.recyclerView, "q1").findViewById(R.id.download_image_button).isEnabled());

        // A page without the image's panel gives up too, and the next download starts.
        sleep(800);
        tile(quotes.recyclerView, "q2").findViewById(R.id.download_image_button).performClick();
        Host.loadPage(webView("downloadWebView"), EMPTY_PAGE);
        // Lets five seconds of virtual time pass, so the wait for a panel that never appears can
        // give up.
        wait(5000);
        assertEquals(string(R.string.image_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(quotes.selectedPhoto);
        // The id of the app-wide current download is reset to an empty string.
        assertEquals("", MApp.getInstance().getDownloadingId());
    }

    @Test
    public void aPageThatFailsToLoadOffersARetryAndClosesTheDetail() {
        QuotesFragment quotes = openQuotesTab();
        Host.failPage(webView("listWebView"));
        idle();
        // A failed list page hides the grid and shows the empty view.
        assertEquals(View.VISIBLE, quotes.emptyView.getVisibility());
        assertEquals(View.GONE, quotes.recyclerView.getVisibility());

        quotes.retryText.performClick();
        wait(600);
        Host.loadPage(webView("listWebView"), listPage(images, "q1"));
        idle();
        assertEquals(View.GONE, quotes.emptyView.getVisibility());
        // Retrying loads the page again, and its result replaces the empty view.
        assertEquals(List.of("q1", "w1"), ids(quotes.recyclerView));

        // A detail page that fails to load closes with its message.
        sleep(800);
        tile(quotes.recyclerView, "q1").findViewById(R.id.item_layout).performClick();
        SearchImageDetailActivity page = open(SearchImageDetailActivity.class, nextStarted());
        Host.failPage(webView("detailWebView"));
        idle();
        // A failed detail page finishes its activity and shows msg_detail_error.
        assertTrue(page.isFinishing());
        assertEquals(string(R.string.msg_detail_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailDownloadsAndSharesItsImageAndItsRelatedItems() {
        // Opened directly, with no main activity, so main stays null in this test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchImageDetailActivity.class).putExtra("data_id", "q1");
        SearchImageDetailActivity page = open(SearchImageDetailActivity.class, intent);
        Host.loadPage(webView("detailWebView"), panelPage(images, images + "full/q1.jpg", "r1", "r2"));
        idle();

        // The page's own image: downloaded, then mailed as a file other apps can open.
        page.findViewById(R.id.btnDownload).performClick();
        // Waits for both the saved file and the disabled download button.
        await(() -> saved("q1").exists() && !page.downloadButton.isEnabled());
        page.findViewById(R.id.btnEmail).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The mail share is a chooser whose inner intent carries a list of stream URIs.
        List<Uri> files = ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pririrel.statussaver.FileProvider/PririRel/q1.jpg", files.get(0).toString());

        // A related item's download asks for that item, also when the page answers without its
        // related tiles and is asked again.
        tile(page.recyclerView, "r1").findViewById(R.id.download_image_button).performClick();
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=q1&imgdii=r1", loaded("downloadWebView"));
        Host.loadPage(webView("downloadWebView"), panelPage(images, images + "full/r1.jpg"));
        // A panel without related tiles does not end the lookup. The same URL is still the last
        // one loaded, which shows the page is asked again.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=q1&imgdii=r1", loaded("downloadWebView"));

        // When it gives up, that item is freed and the page's own image is left as it is.
        sleep(800);
        Host.loadPage(webView("downloadWebView"), EMPTY_PAGE);
        wait(5000);
        assertEquals(string(R.string.msg_retry_download), ShadowToast.getTextOfLatestToast());
        // Item 0 of the adapter is r1, and its status becomes "cancel" when the lookup gives up.
        assertEquals("cancel", ((StatusAdapter3) page.recyclerView.getAdapter()).items.get(0).getDownloadStatus());
        assertTrue(tile(page.recyclerView, "r1").findViewById(R.id.download_image_button).isEnabled());
        // The page's own image keeps its "wait" status.
        assertEquals("wait", page.currentItem.getDownloadStatus());

        // The related item shared to WhatsApp: downloaded first, then sent.
        tile(page.recyclerView, "r2").findViewById(R.id.whatsapp_share_button).performClick();
        lookupAnswers(images + "full/r2.jpg");
        // Item 1 is r2. The share waits until r2 is saved and its status is "over".
        await(() -> saved("r2").exists() && "over".equals(((StatusAdapter3) page.recyclerView.getAdapter()).items.get(1).getDownloadStatus()));
        assertEquals(Host.WHATSAPP, nextStarted().getPackage());
    }
}
