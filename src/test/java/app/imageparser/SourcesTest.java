/*
 * Loads every listed source through StatusLoader, one at a time, for its Hottest tab and one
 * search tab, and compares whether items arrived with the expectations in SOURCES. Items come back
 * through EventBus into the shared received list, which is cleared before each tab. Every item's
 * tag, source key and type are checked, and the first item's video URL must answer 200. The other
 * tests call parsers directly: on pages served by a local HttpServer that serve() starts and
 * stopListening stops, on Jsoup-built lists, or on a second search page.
 */
package app.imageparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.Result;
import app.model.ResultPage;
import app.util.StatusLoader;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubweb.StubWeb;

/** Every trend-video source, loaded through StatusLoader as TrendsFragment loads a tab, against the stand-in web. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /** Source class, its source key, whether it has a hottest list, the query of its search, whether it searches. */
    static final Object[][] SOURCES = {
            {HdVidStatusParser.class, "hdvidstatus", true, "Love", false},
            {WhatsappStatusVideoComSource.class, "whatsapp-status-video", true, "Love", false},
            {MirchiStatusSource.class, "mirchistatus", true, "Love", true},
            {BestStatusParser.class, "beststatusvideo", true, "Love", true},
            {WhatsappStatusVideoSource.class, "whatsappstatusvideo", true, "Love", false},
            {KingVideoSource.class, "kingvideostatus", true, "Love", false},
            {MeuZapZapSource.class, "meuzapzap", true, "Love", false},
            {StatusVideoHubSource.class, "statusvideohub", true, "Love", true},
            {SikluknesiaVideoSource.class, "Video_Status_WA_Indonesia", true, "Love", true},
            {VideoSongStatusSource.class, "videosongstatus", true, "Love", true},
            {CrackInfoWayParser.class, "crackinfoway", true, "Love", true},
            {FunnyJunkParser.class, "funnyjunk", true, "Love", false},
            {VideosDoPovoSource.class, "videosdopovo", true, "Love", true},
            {WhatsTubeSource.class, "whatstube", true, "Love", true},
            {StatuskuApiSource.class, "Status_Video_Wa_Indonesia_Statusku", true, "Love", false},
            {WsDuniyaSource.class, "wsduniya", true, "Love", true},
            {SwagVideoStatusSource.class, "swagvideostatus", true, "Love", true},
            {ClipGallerySource.class, "clipgallery", true, "Love", true},
            {VideoStatusSongsSource.class, "Video_Status_Songs", true, "Love", true},
            {IslamicVideoSource.class, "Islamic_Video", false, "Islamic", true},
            {BalochSongsSearchSource.class, "Islamic_Video_Status_2019", false, "Love", true},
            {DuaParser.class, "Dua_Video_Status", false, "Islamic Dua", true},
            {KidsApiParser.class, "ALL_Status", true, "Love", true},
    };

    /**
     * Filled by onPage; the check right after restartHottest or startSearch relies on the pages
     * having already been posted by the time that call returns.
     */
    final List<Result> received = new ArrayList<>();
    /**
     * Set only by serve; stopListening stops it after the tests that started one.
     */
    HttpServer pages;

    @BeforeClass
    public static void web() throws Exception {
        StubWeb.start();
    }

    @Before
    public void listen() {
        // JUnit makes a new instance for each test, and stopListening unregisters it, so the
        // default bus never keeps a finished test's subscriber.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
        // Resets the static source list that the first test overrides, so the override does not
        // carry into later tests.
        StatusLoader.sources = null;
        if (pages != null) pages.stop(0);
    }

    /**
     * Serves pages of this test's own shape (path, page, path, page, ...) on a free port of this
     * machine; "{root}" in a page stands for the server's root URL, which is returned.
     */
    String serve(String... pathsAndPages) throws Exception {
        // Port 0 lets the system pick a free port, the loopback address keeps the server on this
        // machine, and backlog 0 takes the system default.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String root = "http://127.0.0.1:" + pages.getAddress().getPort();
        // Arguments come in pairs, so i steps by 2; an odd count makes pathsAndPages[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndPages.length; i += 2) {
            // Each page is wrapped and encoded once, before the handler exists, so every request
            // gets the same bytes and the declared length page.length matches them.
            byte[] page = ("<html><body>" + pathsAndPages[i + 1].replace("{root}", root) + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // HttpServer matches contexts by path prefix, so a request under a registered path,
            // such as /wsv/b.mp4, is also answered by that path's handler.
            pages.createContext(pathsAndPages[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        }
        pages.start();
        return root;
    }

    @Subscribe
    public void onPage(ResultPage page) {
        // Adds rather than replaces, so every page posted for one tab counts toward that tab.
        received.addAll(page.getItems());
    }

    @Test
    public void eachSourceGivesItsHottestListAndItsSearch() throws Exception {
        List<String> wrong = new ArrayList<>();
        for (Object[] row : SOURCES) {
            // A fresh loader for each source; both tabs of that source share it.
            StatusLoader loader = new StatusLoader();
            // one source at a time; meuzapzap, only ever the featured source, is reached no other way
            StatusLoader.sources = new Class[]{(Class) row[0]};
            // The Hottest tab comes first, then a search using the row's query from column 3.
            for (String tab : new String[]{"Hottest", (String) row[3]}) {
                received.clear();
                // as TrendsFragment.loadContent loads a tab
                loader.setQuery(tab);
                // Hottest restarts the hottest list; any other tab is searched with its own text
                // as the query.
                if (tab.equals("Hottest")) loader.restartHottest();
                else loader.startSearch(tab);
                boolean found = !received.isEmpty();
                // Column 2 holds the Hottest expectation and column 4 the search expectation. For
                // Islamic_Video, Hottest expects no items and the Islamic search expects some, so
                // a non-empty Hottest or an empty search is recorded together with the count
                // received.
                if (found != (Boolean) row[tab.equals("Hottest") ? 2 : 4]) wrong.add(row[1] + " " + tab + ": " + received.size());
                // Since && binds tighter than ||, an item is recorded when its tag is set and
                // differs from the tab, when its source is not the row's key, or when its type is
                // not 2; a null tag passes the tag check.
                for (Result r : received) {
                    // swagvideostatus's search lands on one video's page, whose item it leaves untagged
                    if (!tab.equals(r.getTag()) && r.tag != null || !row[1].equals(r.getSource()) || r.getType() != 2)
                        wrong.add(row[1] + " " + tab + ": " + r);
                }
                if (found) {
                    // the stand-in serves the video the source names
                    HttpURLConnection video = (HttpURLConnection) new URL(received.get(0).getUrl()).openConnection();
                    if (video.getResponseCode() != 200) wrong.add(row[1] + " " + tab + " video: " + video.getURL());
                    video.disconnect();
                }
            }
        }
        // Comparing with an empty list puts every mismatch from every source in one failure
        // message, instead of stopping at the first.
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void anEntryLackingAPartIsSkippedAndTheOthersKept() throws Exception {
        String root = serve(
                // a card without its video-view block
                "/king", "<div class=\"video-card\"><img src=\"/a.jpg\"><div class=\"video-title\"><a href=\"media/a.mp4\">A</a></div></div>"
                        + "<div class=\"video-card\"><img src=\"/b.jpg\"><div class=\"video-title\"><a href=\"media/b.mp4\">B</a></div>"
                        + "<div class=\"video-view\">2 MB: <a href=\"media/b.mp4\">Download</a></div></div>",
                // an entry without its span, one without its divs
                "/mirchi", "<a class=\"fileName\" href=\"/video/a/a.html\"><div><img src=\"/a.jpg\"></div><div><div>A.mp4</div></div></a>"
                        + "<a class=\"fileName\" href=\"/video/b/b.html\"><img src=\"/b.jpg\"><span>1 MB</span></a>"
                        + "<a class=\"fileName\" href=\"/video/c/c.html\"><div><img src=\"/c.jpg\"></div><div><div>C.mp4<span>3 MB</span></div></div></a>",
                // an entry without its image block
                "/wsv/", "<div class=\"faviretes-section\"><div class=\"container\"><div class=\"faviretes-grids\"><div class=\"col-md-9 faviretes-left\">"
                        + "<div><div class=\"col-md-7 f-text\"><h3>A</h3></div></div>"
                        + "<div><div class=\"col-md-5 f-img\"><video poster=\"b.jpg\"><source src=\"b.mp4\"></video></div>"
                        + "<div class=\"col-md-7 f-text\"><h3>B</h3></div></div></div></div></div></div>",
                // an article that is no video post, without a link
                "/tube", "<article><h3 class=\"post-title\">News</h3></article>"
                        + "<article><div class=\"thumb post-list-thumb wt-thumb-play\"><a href=\"{root}/dance\"><img src=\"{root}/d.jpg\"></a></div>"
                        + "<h3 class=\"post-title\">Dance</h3></article>",
                "/dance", "<video><source src=\"{root}/d.mp4\"></video>");

        // Only the card that has a video-view block is kept. Its relative href is expected on the
        // source's own site, not on the served root.
        List<Result> king = new KingVideoSource().parseHottest(root + "/king");
        assertEquals(1, king.size());
        assertEquals("https://kingvideostatus.com/media/b.mp4", king.get(0).getUrl());

        // Search and Hottest read the same entry shape, and in both only the third entry, which
        // has the divs and the span, is kept. The c of its link reappears in the download URL, and
        // its size is the span's text.
        for (List<Result> mirchi : new List[]{new MirchiStatusSource().loadSearch(root + "/mirchi", "Love", 1),
                new MirchiStatusSource().parseHottest(root + "/mirchi")}) {
            assertEquals(1, mirchi.size());
            assertEquals("https://mirchistatus.com/files/download/id/c", mirchi.get(0).getUrl());
            assertEquals("3 MB", mirchi.get(0).getSize());
        }

        // The video src b.mp4 is resolved against the page's own URL, root plus /wsv/, giving
        // root/wsv/b.mp4; the entry without the f-img block is dropped.
        List<Result> wsv = new WhatsappStatusVideoComSource().parseHottest(root + "/wsv/");
        assertEquals(1, wsv.size());
        assertEquals(root + "/wsv/b.mp4", wsv.get(0).getUrl());

        // The article without a link is skipped; the other is followed to /dance, and the video
        // source on that page, root/d.mp4, becomes the URL.
        for (List<Result> tube : new List[]{new WhatsTubeSource().loadSearch(root + "/tube", "Love", 1),
                new WhatsTubeSource().parseHottest(root + "/tube")}) {
            assertEquals(1, tube.size());
            assertEquals(root + "/d.mp4", tube.get(0).getUrl());
        }

        // an item without its link, one without its image, one whose title keeps no letters
        Elements li = Jsoup.parse("<ul><li><img src=\"/t/a.jpg\"></li><li><a href=\"/b/\" title=\"B\"></a></li>"
                + "<li><a href=\"/c/\" title=\"?!\"><img src=\"/t/c.jpg\"></a></li>"
                + "<li><a href=\"/d/\" title=\"dance\"><img src=\"/t/d.jpg\"></a></li></ul>").select("li");
        // parseItems takes the li elements directly, with null as its second argument. Only the
        // dance item, which has a link, an image and letters in its title, is kept; its URL joins
        // the capitalised title Dance with _d from the image name d.jpg.
        List<Result> junk = new FunnyJunkParser().parseItems(li, null);
        assertEquals(1, junk.size());
        assertEquals("https://1eu.funnyjunk.com/movies/Dance_d.mp4", junk.get(0).getUrl());
    }

    @Test
    public void aSearchOfOnePageIsNotGivenAgainAsTheNextPage() {
        BalochSongsSearchSource baloch = new BalochSongsSearchSource();
        // loadPage is called without StatusLoader; page 1 of the Love search has items and page 2
        // must come back empty.
        assertTrue(baloch.loadPage("Love", 1).size() > 0);
        assertTrue(baloch.loadPage("Love", 2).isEmpty());
    }

    @Test
    public void funnyJunkBuildsTheVideoUrlFromLettersAndDigitsOfAnyScript() {
        // The title is "eid: ", three CJK characters and "?". The colon and question mark are
        // dropped, the words are joined by +, the first letter is capitalised, the CJK letters are
        // kept, and _abc is appended from the image name abc.jpg.
        Elements li = Jsoup.parse("<ul><li><a href=\"/v/\" title=\"eid: \u65e9\u4e0a\u597d?\"><img src=\"/t/abc.jpg\"></a></li></ul>").select("li");
        assertEquals("https://1eu.funnyjunk.com/movies/Eid+\u65e9\u4e0a\u597d_abc.mp4",
                new FunnyJunkParser().parseItems(li, null).get(0).getUrl());
    }
}
