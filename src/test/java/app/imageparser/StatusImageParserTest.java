/*
 * Drives the StatusImageParser singleton's three hidden WebViews (list, detail and download) by
 * calling its load methods. The tests check which URL each view was told to load, then feed it
 * hand-built HTML with Host.loadPage. Before each test, setUp swaps in a fresh parser by
 * reflection, so no WebView, kept list or image cache leaks between tests. Every ResultBundle and
 * every failure event posted on EventBus goes into one list, in order. Timeouts are tested by
 * advancing Robolectric's main looper, and WebViewClient callbacks and the JavaScript bridge are
 * called directly to stage pages that are started, failed or late.
 */
package app.imageparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.model.ListLoadFailedEvent;
import app.model.ImageLabel;
import app.model.ImageResult;
import app.model.DetailLoadFailedEvent;
import app.model.DownloadFailedEvent;
import app.model.ResultBundle;

import host.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The web image search's pages, read by the parser's JavaScript bridges, and the pages it asks for. */
@RunWith(RobolectricTestRunner.class)
public class StatusImageParserTest {
    /**
     * The exact URL of a default list load; detail and download loads of the default query append
     * #imgrc= and the id to it.
     */
    static final String SEARCH = "https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en";

    /** Label chips and result tiles as the search page marks them up; its images lie under {@code images}. */
    public static String listPage(String images, String... ids) {
        StringBuilder tiles = new StringBuilder();
        for (String id : ids) {
            // Each tile keeps its thumbnail in data-src and an inline data URI in src; the tests
            // expect the parser to report the data-src URL.
            tiles.append(tile(id, "data-src=\"" + images + "thumb/" + id + ".jpg\" src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\"",
                    "Quote " + id, "quotes.example"));
        }
        // Three chips are built: two links with hrefs whose & are written as &amp;, and one span
        // without a link. The tiles follow, then one extra tile with only src and no title, whose
        // id is w plus the number of ids; listPage(IMAGES, "q1") therefore gives tiles q1 and w1.
        return "<head><title>whatsapp status quotes</title></head><body>"
                + "<div class=\"PKhmud sc-it tzVsfd\"><a class=\"F9PbJd IJRrpb xKddTc\" href=\"/search?q=whatsapp+status+quotes&amp;tbm=isch&amp;chips=q:whatsapp+status+quotes,g_1:good+morning\">"
                + "<div class=\"hIOe2\">good morning</div></a></div>"
                + "<div class=\"PKhmud sc-it tzVsfd\"><a class=\"F9PbJd IJRrpb\" href=\"/search?q=whatsapp+status+quotes&amp;tbm=isch&amp;chips=q:whatsapp+status+quotes,g_1:love\">"
                + "<div class=\"hIOe2\">love</div></a></div>"
                + "<div class=\"PKhmud sc-it tzVsfd\"><span class=\"hIOe2\">attitude</span></div>"
                + tiles
                + tile("w" + ids.length, "src=\"" + images + "thumb/w.jpg\"", null, "words.example")
                + "</body>";
    }

    /** The panel of the chosen image (its full image at {@code full}) with related tiles, as the page shows it after #imgrc. */
    public static String panelPage(String images, String full, String... related) {
        StringBuilder tiles = new StringBuilder();
        for (String id : related) {
            // Related tiles put the thumbnail straight in src and are titled Related plus the id.
            tiles.append(tile(id, "src=\"" + images + "thumb/" + id + ".jpg\"", "Related " + id, "daily.example"));
        }
        // The full image sits inside the link whose href becomes the result's source. The host
        // span, the title span and the related tiles all sit in the same panel div.
        return "<head></head><body><div class=\"tvh9oe BIB1wf\">"
                + "<a class=\"ZsbmCf\" href=\"https://quotes.example/rise\"><img class=\"n3VNCb\" src=\"" + full + "\"></a>"
                + "<div><span class=\"S4aXnb\">quotes.example</span><a><span class=\"eYbsle\">Rise and shine</span></a></div>"
                + tiles
                + "</div></body>";
    }

    /**
     * The tile's image attributes are inserted as given, and the title div is left out when title
     * is null; the host div is always present.
     */
    static String tile(String id, String imageAttributes, String title, String host) {
        return "<div class=\"isv-r PNCib MSM1fd BUooTd\" data-id=\"" + id + "\"><a><div><img class=\"rg_i Q4LuWd tx8vtf\" "
                + imageAttributes + "></div></a><a>" + (title == null ? "" : "<div class=\"WGvvNb\">" + title + "</div>")
                + "<div class=\"fxgdke\">" + host + "</div></a></div>";
    }

    /**
     * Only the text of these image URLs is compared; no test here fetches them.
     */
    static final String IMAGES = "http://127.0.0.1/";
    static final String LIST_PAGE = listPage(IMAGES, "q1");

    /**
     * Has no chips, tiles or panel; it drives the empty-result and give-up cases.
     */
    public static final String EMPTY_PAGE = "<head></head><body><div>Before you continue</div></body>";

    /**
     * Holds all four subscribed event kinds in arrival order.
     */
    final List<Object> events = new ArrayList<>();
    StatusImageParser parser;

    @Before
    public void setUp() throws Exception {
        // A new process: a parser with no WebViews and no cache yet.
        Constructor<StatusImageParser> make = StatusImageParser.class.getDeclaredConstructor();
        // The constructor is private, so it is opened by reflection. The instance is stored into
        // the static INSTANCE of the nested SingletonHolder class; if either name changes, every
        // test here fails in setUp.
        make.setAccessible(true);
        Field instance = Class.forName(StatusImageParser.class.getName() + "$SingletonHolder").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, make.newInstance());
        // getInstance must now return the replaced instance, which webView reads as well.
        parser = StatusImageParser.getInstance();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * One list for results and all three failure kinds lets a test check both what came and that
     * nothing failed.
     */
    @Subscribe
    public void on(ResultBundle e) {
        events.add(e);
    }

    @Subscribe
    public void on(ListLoadFailedEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(DetailLoadFailedEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(DownloadFailedEvent e) {
        events.add(e);
    }

    /** The parser's hidden WebView of that name. */
    public static WebView webView(String name) {
        try {
            // Reads a private field of the current singleton by name, such as listWebView; a
            // missing field becomes an IllegalStateException that fails the test at once.
            Field f = StatusImageParser.class.getDeclaredField(name);
            f.setAccessible(true);
            return (WebView) f.get(StatusImageParser.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String loaded(String webView) {
        // The shadow records the last URL passed to loadUrl, which shows what the parser asked
        // for.
        return shadowOf(webView(webView)).getLastLoadedUrl();
    }

    ResultBundle lastBundle() {
        // Assumes the newest event is a ResultBundle; a failure event there throws
        // ClassCastException.
        return (ResultBundle) events.get(events.size() - 1);
    }

    static ImageLabel label(String text, String href) {
        // A null href makes a label with no link of its own, like the span chip on the list page.
        ImageLabel label = new ImageLabel();
        label.setLabel(text);
        label.setLabelHref(href);
        return label;
    }

    @Test
    public void listPageGivesItsChipsAndTiles() {
        // No query, no label and false: the list view must load SEARCH unchanged.
        parser.loadImageList(null, null, false);
        assertEquals(SEARCH, loaded("listWebView"));
        Host.loadPage(webView("listWebView"), LIST_PAGE);

        ResultBundle bundle = lastBundle();
        assertEquals(false, bundle.isLoading());
        List<ImageLabel> chips = bundle.getImages();
        // The span chip counts too but has a null href; the link hrefs come back with &amp; read
        // as &.
        assertEquals(3, chips.size());
        assertEquals("good morning", chips.get(0).getLabel());
        assertEquals("/search?q=whatsapp+status+quotes&tbm=isch&chips=q:whatsapp+status+quotes,g_1:good+morning", chips.get(0).getLabelHref());
        assertEquals("/search?q=whatsapp+status+quotes&tbm=isch&chips=q:whatsapp+status+quotes,g_1:love", chips.get(1).getLabelHref());
        assertEquals("attitude", chips.get(2).getLabel());
        assertNull(chips.get(2).getLabelHref());

        List<ImageResult> tiles = bundle.getItems();
        // Two tiles, q1 and the extra w1. w1 has no title, so its name is null, and q1's thumbnail
        // comes from data-src, not from the data URI.
        assertEquals(2, tiles.size());
        assertEquals("q1", tiles.get(0).getDataId());
        assertEquals("http://127.0.0.1/thumb/q1.jpg", tiles.get(0).getThumbUrl());
        assertEquals("Quote q1", tiles.get(0).getImageName());
        assertEquals("quotes.example", tiles.get(0).getHost());
        // New tiles start with the download status wait.
        assertEquals("wait", tiles.get(0).getDownloadStatus());
        assertEquals("w1", tiles.get(1).getDataId());
        assertEquals("http://127.0.0.1/thumb/w.jpg", tiles.get(1).getThumbUrl());
        assertNull(tiles.get(1).getImageName());

        // The first result is kept: the default list comes again without a page.
        events.clear();
        parser.loadImageList(null, null, false);
        assertEquals(tiles, lastBundle().getItems());

        // A page without tiles (a consent page, say) gives an empty result, and the next page to
        // finish is read again.
        events.clear();
        parser.loadImageList("good night", null, true);
        Host.loadPage(webView("listWebView"), EMPTY_PAGE);
        assertTrue(lastBundle().getItems().isEmpty());
        // The empty result is still marked loading while the view waits for the next page.
        assertTrue(lastBundle().isLoading());
        Host.loadPage(webView("listWebView"), LIST_PAGE);
        assertEquals(2, lastBundle().getItems().size());
    }

    @Test
    public void listAsksForTheQueryAndLabelAndFollowsThePagesLinks() {
        parser.loadImageList(null, label("good morning", null), false);
        // A label without an href is appended as chips=q:<query>,g_1:<label>, with spaces as +,
        // followed by hl=en again.
        assertEquals(SEARCH + "&chips=q:whatsapp+status+quotes,g_1:good+morning&hl=en", loaded("listWebView"));
        Host.loadPage(webView("listWebView"), LIST_PAGE);

        // A label from the page goes to its own link; a label is never answered from the kept list.
        parser.loadImageList(null, label("love", "/search?q=love&tbm=isch"), false);
        // The page's relative href is resolved against the search host.
        assertEquals("https://www.google.com/search?q=love&tbm=isch", loaded("listWebView"));
        Host.loadPage(webView("listWebView"), LIST_PAGE);

        parser.loadImageList("good night", null, true);
        // A query is appended to the default one as +for+ plus its words, with spaces as +.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes+for+good+night&tbm=isch&hl=en", loaded("listWebView"));

        // A link the page follows (a redirect, say) is loaded in the same view.
        WebView view = webView("listWebView");
        String next = "https://www.google.com/search?q=whatsapp+status+quotes+for+good+night&tbm=isch&hl=en&start=0";
        // request() marks this as a main-frame redirect, as a navigation of the page itself would
        // be.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(next));
        assertEquals(next, loaded("listWebView"));
    }

    @Test
    public void detailPageGivesThePanelAndKeepsItsFullImage() {
        parser.loadImageDetail(null, "q1", "", null);
        // A null query, empty related id and no label give SEARCH plus only #imgrc=q1.
        assertEquals(SEARCH + "#imgrc=q1", loaded("detailWebView"));
        Host.loadPage(webView("detailWebView"), panelPage(IMAGES, "http://127.0.0.1/full/q1.jpg", "r1", "r2"));

        ImageResult shown = lastBundle().getSelected();
        // The selected result's thumbUrl is the panel's full image, its source is the anchor's
        // href, and the related tiles fill its list.
        assertEquals("http://127.0.0.1/full/q1.jpg", shown.getThumbUrl());
        assertEquals("quotes.example", shown.getHost());
        assertEquals("Rise and shine", shown.getImageName());
        assertEquals("https://quotes.example/rise", shown.getSource());
        assertEquals(2, shown.getList().size());
        assertEquals("r1", shown.getList().get(0).getDataId());
        assertEquals("Related r1", shown.getList().get(0).getImageName());
        assertEquals("http://127.0.0.1/thumb/r1.jpg", shown.getList().get(0).getThumbUrl());

        // A related image opened from the panel is kept under its own id, as the screens look it up.
        parser.loadImageDetail("sunday", "q1", "r1", label("love", null));
        // With query sunday, label love and related id r1, the URL carries the query, then the
        // chips with the query repeated, hl=en twice, and finally #imgrc=q1&imgdii=r1.
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes+for+sunday&tbm=isch&hl=en"
                + "&chips=q:whatsapp+status+quotes+for+sunday,g_1:love&hl=en#imgrc=q1&imgdii=r1", loaded("detailWebView"));
        Host.loadPage(webView("detailWebView"), panelPage(IMAGES, "http://127.0.0.1/full/r1.jpg", "r1", "r2"));
        // The cache maps each id to its full image: q1 from the first load and r1 from the related
        // one.
        Map<String, String> cache = parser.getImageUrlCache();
        assertEquals("http://127.0.0.1/full/q1.jpg", cache.get("q1"));
        assertEquals("http://127.0.0.1/full/r1.jpg", cache.get("r1"));

        // A page without the panel still answers, with an empty result.
        parser.loadImageDetail(null, "q2", null, null);
        Host.loadPage(webView("detailWebView"), EMPTY_PAGE);
        // The selected result still exists, with a null thumbUrl and a null list rather than an
        // empty one.
        assertNull(lastBundle().getSelected().getThumbUrl());
        assertNull(lastBundle().getSelected().getList());
    }

    @Test
    public void downloadPageGivesTheFullImageOrGivesUp() {
        parser.downloadImage(null, "q1", null, null);
        // Built the same way as a detail URL, but loaded in the download view.
        assertEquals(SEARCH + "#imgrc=q1", loaded("downloadWebView"));
        Host.loadPage(webView("downloadWebView"), panelPage(IMAGES, "http://127.0.0.1/full/q1.jpg", "r1", "r2"));
        assertEquals("http://127.0.0.1/full/q1.jpg", lastBundle().getSelected().getThumbUrl());
        assertEquals(2, lastBundle().getSelected().getList().size());
        // A download's full image is given in the bundle but not put in the id cache.
        assertTrue(parser.getImageUrlCache().isEmpty());

        // Without the panel the download gives up after 5 s, unless the panel comes first.
        events.clear();
        parser.downloadImage(null, "q2", null, null);
        Host.loadPage(webView("downloadWebView"), EMPTY_PAGE);
        // At 4 s nothing has been posted; the fifth second fires the give-up, so the
        // DownloadFailedEvent is the first event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.get(0) instanceof DownloadFailedEvent);
    }

    @Test
    public void aListLoadIsGivenUpAfter90SecondsAndItsTimeoutEndsWithIt() {
        // A page still loading after 90 s fails the load, and the next request is loaded.
        parser.loadImageList(null, null, false);
        WebView view = webView("listWebView");
        // Only onPageStarted fires and the page never finishes, so the 90 s timeout is what ends
        // the load.
        shadowOf(view).getWebViewClient().onPageStarted(view, SEARCH, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(events.get(0) instanceof ListLoadFailedEvent);
        parser.loadImageList("good night", null, true);
        assertEquals("https://www.google.com/search?q=whatsapp+status+quotes+for+good+night&tbm=isch&hl=en", loaded("listWebView"));

        // A load that finished does not time out a load started within its 90 s.
        Host.loadPage(view, LIST_PAGE);
        // The new load starts 60 s after the first finished one. The 31 s idle passes the first
        // load's 90 s mark (91 s) but only 31 s of the second, so no event proves the finished
        // load's timeout was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        events.clear();
        parser.loadImageList("love", null, true);
        shadowOf(view).getWebViewClient().onPageStarted(view, loaded("listWebView"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(events.isEmpty());
    }

    @Test
    public void anImageOfThePageThatFailsDoesNotFailTheLoad() {
        parser.loadImageList(null, null, false);
        // Each view gets a load error for a thumbnail request that is not the main frame; none of
        // the three may post a failure, and the list view must still parse its page afterward.
        failImage("listWebView");
        parser.loadImageDetail(null, "q1", "", null);
        failImage("detailWebView");
        parser.downloadImage(null, "q1", null, null);
        failImage("downloadWebView");
        assertTrue(events.isEmpty());
        Host.loadPage(webView("listWebView"), LIST_PAGE);
        assertEquals(2, lastBundle().getItems().size());
    }

    static void failImage(String webView) {
        WebView view = webView(webView);
        // The page is started first so the error arrives during a page load; the error object
        // itself is passed as null.
        shadowOf(view).getWebViewClient().onPageStarted(view, loaded(webView), null);
        shadowOf(view).getWebViewClient().onReceivedError(view, request(IMAGES + "thumb/q1.jpg", false), null);
    }

    @Test
    public void theKeptListIsTheDefaultOne() {
        parser.loadImageList("good night", null, true);
        // The good night page gives tile n1; the next default load still goes to SEARCH and shows
        // q1, so a query's result does not become the kept list.
        Host.loadPage(webView("listWebView"), listPage(IMAGES, "n1"));
        parser.loadImageList(null, null, false);
        assertEquals(SEARCH, loaded("listWebView"));
        Host.loadPage(webView("listWebView"), LIST_PAGE);
        assertEquals("q1", lastBundle().getItems().get(0).getDataId());
    }

    @Test
    public void aDetailPageIsKeptUnderTheIdItWasAskedFor() throws Exception {
        String full = "http://127.0.0.1/full/q1.jpg";
        parser.loadImageDetail(null, "q1", "", null);
        WebView view = webView("detailWebView");
        // Start and finish fire without any HTML, so the bridge has not yet received the first
        // page.
        shadowOf(view).getWebViewClient().onPageStarted(view, loaded("detailWebView"), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, loaded("detailWebView"));
        // A related image is opened before the first page reaches the bridge.
        parser.loadImageDetail(null, "q1", "r1", null);
        // load_image_detail is the bridge's registered name; showSource is called directly with
        // the q1 panel, as page script would call it.
        Object bridge = shadowOf(view).getJavascriptInterface("load_image_detail");
        Method show = bridge.getClass().getMethod("showSource", String.class);
        show.setAccessible(true);
        show.invoke(bridge, panelPage(IMAGES, full, "r1"));
        // The late page is cached under q1, the id asked for when it loaded, even though r1 was
        // requested since.
        assertEquals(full, parser.getImageUrlCache().get("q1"));
        Host.loadPage(view, panelPage(IMAGES, "http://127.0.0.1/full/r1.jpg", "r2"));
        assertEquals("http://127.0.0.1/full/r1.jpg", parser.getImageUrlCache().get("r1"));
    }

    @Test
    public void aTileOrPanelLackingAPartIsStillGiven() {
        // A tile without its source name, one without its thumbnail.
        parser.loadImageList(null, null, false);
        // replaceFirst removes only q1's host div, and replace removes q2's whole img; w1 remains,
        // so three tiles come back.
        Host.loadPage(webView("listWebView"), listPage(IMAGES, "q1", "q2")
                .replaceFirst("<div class=\"fxgdke\">quotes.example</div>", "")
                .replace("<img class=\"rg_i Q4LuWd tx8vtf\" data-src=\"" + IMAGES + "thumb/q2.jpg\" src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\">", ""));
        List<ImageResult> tiles = lastBundle().getItems();
        assertEquals(3, tiles.size());
        assertEquals("http://127.0.0.1/thumb/q1.jpg", tiles.get(0).getThumbUrl());
        assertNull(tiles.get(0).getHost());
        assertNull(tiles.get(1).getThumbUrl());
        assertEquals("quotes.example", tiles.get(1).getHost());

        // A panel without its source name, with a related tile without a title; then without its image.
        String full = "http://127.0.0.1/full/q1.jpg";
        // The panel loses its host span and its related tile's title; the tile's id is still read.
        String panel = panelPage(IMAGES, full, "r1").replace("<span class=\"S4aXnb\">quotes.example</span>", "")
                .replace("<div class=\"WGvvNb\">Related r1</div>", "");
        parser.loadImageDetail(null, "q1", "", null);
        Host.loadPage(webView("detailWebView"), panel);
        assertEquals(full, lastBundle().getSelected().getThumbUrl());
        assertNull(lastBundle().getSelected().getHost());
        assertEquals("r1", lastBundle().getSelected().getList().get(0).getDataId());
        parser.loadImageDetail(null, "q2", "", null);
        // Without the full image the thumbUrl is null, but the title is still read from the panel.
        Host.loadPage(webView("detailWebView"), panel.replace("<img class=\"n3VNCb\" src=\"" + full + "\">", ""));
        assertNull(lastBundle().getSelected().getThumbUrl());
        assertEquals("Rise and shine", lastBundle().getSelected().getImageName());

        events.clear();
        parser.downloadImage(null, "q1", null, null);
        // A download reads the same reduced panel and still gives the full image.
        Host.loadPage(webView("downloadWebView"), panel);
        assertEquals(full, lastBundle().getSelected().getThumbUrl());
    }

    static WebResourceRequest request(String url) {
        // Defaults to a main-frame request, as for a navigation.
        return request(url, true);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Every answer is fixed (GET, no headers, no gesture, always a redirect) except the URL
        // and the main-frame flag.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
