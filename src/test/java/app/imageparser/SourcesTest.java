package app.imageparser;

import static org.junit.Assert.assertEquals;

import app.model.Result;
import app.model.ResultPage;
import app.util.StatusLoader;

import java.net.HttpURLConnection;
import java.net.URL;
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

    final List<Result> received = new ArrayList<>();

    @BeforeClass
    public static void web() throws Exception {
        StubWeb.start();
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
        StatusLoader.sources = null;
    }

    @Subscribe
    public void onPage(ResultPage page) {
        received.addAll(page.getItems());
    }

    @Test
    public void eachSourceGivesItsHottestListAndItsSearch() throws Exception {
        List<String> wrong = new ArrayList<>();
        for (Object[] row : SOURCES) {
            StatusLoader loader = new StatusLoader();
            // one source at a time; meuzapzap, only ever the featured source, is reached no other way
            StatusLoader.sources = new Class[]{(Class) row[0]};
            for (String tab : new String[]{"Hottest", (String) row[3]}) {
                received.clear();
                // as TrendsFragment.loadContent loads a tab
                loader.setQuery(tab);
                if (tab.equals("Hottest")) loader.restartHottest();
                else loader.startSearch(tab);
                boolean found = !received.isEmpty();
                if (found != (Boolean) row[tab.equals("Hottest") ? 2 : 4]) wrong.add(row[1] + " " + tab + ": " + received.size());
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
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void funnyJunkBuildsTheVideoUrlFromLettersAndDigitsOfAnyScript() {
        Elements li = Jsoup.parse("<ul><li><a href=\"/v/\" title=\"eid: \u65e9\u4e0a\u597d?\"><img src=\"/t/abc.jpg\"></a></li></ul>").select("li");
        assertEquals("https://1eu.funnyjunk.com/movies/Eid+\u65e9\u4e0a\u597d_abc.mp4",
                new FunnyJunkParser().parseItems(li, null).get(0).getUrl());
    }
}
