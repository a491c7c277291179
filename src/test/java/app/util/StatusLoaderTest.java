package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ads.VideoTagConfig;
import app.factory.InstanceFactory;
import app.imageparser.FunnyJunkParser;
import app.imageparser.MeuZapZapSource;
import app.imageparser.StatusVideoHubSource;
import app.imageparser.SwagVideoStatusSource;
import app.imageparser.VideosDoPovoSource;
import app.imageparser.WhatsTubeSource;
import app.imageparser.WhatsappStatusVideoSource;
import app.model.Result;
import app.model.ResultPage;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubweb.StubWeb;

/** The rules of StatusLoader, driven as TrendsFragment drives it, against the stand-in web. */
@RunWith(RobolectricTestRunner.class)
public class StatusLoaderTest {
    final List<ResultPage> pages = new ArrayList<>();
    String language;

    @BeforeClass
    public static void web() throws Exception {
        StubWeb.start();
    }

    @Before
    public void listen() {
        language = StatusLoader.language;
        VideoTagConfig.getInstance().sourceSwitches.clear();
        InstanceFactory.instances.clear();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
        StatusLoader.language = language;
        StatusLoader.sources = null;
        StatusLoader.featuredSource = null;
        VideoTagConfig.getInstance().sourceSwitches.clear();
    }

    @Subscribe
    public void onPage(ResultPage page) {
        pages.add(page);
    }

    /** A loader as made in a process started in this language (the language is read once, at class load). */
    static StatusLoader loaderIn(String language) {
        StatusLoader.language = language;
        StatusLoader.sources = null;
        StatusLoader.featuredSource = null;
        return new StatusLoader();
    }

    /** The items of the pages posted since the last call. */
    List<Result> items() {
        List<Result> items = new ArrayList<>();
        for (ResultPage p : pages) items.addAll(p.getItems());
        pages.clear();
        return items;
    }

    @Test
    public void localeAndSwitchesChooseTheSources() {
        loaderIn("pt");
        assertArrayEquals(new Class[]{WhatsTubeSource.class, VideosDoPovoSource.class}, StatusLoader.sources);
        assertEquals(MeuZapZapSource.class, StatusLoader.featuredSource);
        loaderIn("en");
        assertArrayEquals(new Class[]{SwagVideoStatusSource.class, WhatsappStatusVideoSource.class, StatusVideoHubSource.class},
                StatusLoader.sources);
        assertEquals(FunnyJunkParser.class, StatusLoader.featuredSource);
        // any other language takes the default list, every source but the featured one
        loaderIn("fr");
        assertEquals("default", StatusLoader.language);
        assertEquals(22, StatusLoader.sources.length);
        // a switch turned off drops its source
        VideoTagConfig.getInstance().getSourceSwitches().get("pt").put("whatstube", false);
        loaderIn("pt");
        assertArrayEquals(new Class[]{VideosDoPovoSource.class}, StatusLoader.sources);
    }

    @Test
    public void hottestIsOnePassAndABusyLoaderAnswersAtOnce() {
        VideoTagConfig.getInstance().getSourceSwitches().get("pt").put("videosdopovo", false);
        StatusLoader loader = loaderIn("pt");
        loader.setQuery("Hottest");
        loader.restartHottest();
        // the source's page, then the closing page: no more to load
        assertEquals(2, pages.size());
        assertEquals(3, pages.get(0).getItems().size());
        assertTrue(pages.get(1).isHasMore() && !pages.get(1).isEnabled());
        assertEquals(3, items().size());
        // loading more of Hottest gives only the closing page again
        loader.resumeHottest();
        assertEquals(1, pages.size());
        assertFalse(pages.get(0).isEnabled());
        assertTrue(items().isEmpty());
        // while a load runs, a request gets an empty page at once and the page counter stays
        loader.loading = true;
        loader.loadNextPage("Love");
        assertEquals(1, pages.size());
        assertEquals("Love", pages.get(0).getNextPage());
        assertTrue(items().isEmpty());
        assertEquals(1, loader.page);
    }

    @Test
    public void searchPagesOnAndAQueryThatFoundNothingIsNotAskedAgainUntilCleared() {
        VideoTagConfig.getInstance().getSourceSwitches().get("pt").put("videosdopovo", false);
        StatusLoader loader = loaderIn("pt");
        loader.setQuery("Love");
        loader.startSearch("Love");
        List<Result> first = items();
        assertEquals(2, first.size());
        assertEquals("Love", first.get(0).getTag());
        // load more asks the next page, page 2, which has nothing more
        loader.loadNextPage("Love");
        assertTrue(items().isEmpty());
        assertEquals(3, loader.page);
        // page 2 found nothing: "Love" is not asked again, not even its first page
        loader.startSearch("Love");
        assertTrue(items().isEmpty());
        // until the tab clears it, as TrendsFragment does before each load
        loader.setQuery("Love");
        loader.startSearch("Love");
        assertEquals(first, items());
    }
}
