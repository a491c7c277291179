/*
 * Checks that the remote config's source switches and tag list reach StatusLoader and the trend
 * activity's tabs. setUp clears the stored preferences and the chosen sources and takes the
 * network offline. The test first reads the default tags from init, then places edited config
 * strings into the manager's fields. It re-runs the VideoTagConfig readers before it builds the
 * activity, because the loader's sources are chosen when the activity sets up.
 */
package com.pririrel.statussaver.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.ads.VideoTagConfig;
import app.imageparser.FunnyJunkParser;
import app.imageparser.StatusVideoHubSource;
import app.imageparser.SwagVideoStatusSource;
import app.imageparser.WhatsappStatusVideoSource;
import app.util.PrefsStore;
import app.util.StatusLoader;

import com.pririrel.statussaver.ui.activity.TrendVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagerTest {

    @Before
    public void setUp() {
        // A fresh install: no stored tags, no sources chosen yet; offline, so no source is fetched.
        PrefsStore.cache.clear();
        StatusLoader.sources = null;
        StatusLoader.featuredSource = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void configuredSwitchesAndTagsReachTheLoaderAndTheTrendTabs() throws Exception {
        RemoteManager remote = RemoteManager.get();
        remote.init();
        // With nothing stored, init yields these five default tags in order.
        assertEquals(Arrays.asList("Hottest", "Love", "Funny", "Sad", "Attitude"), Arrays.asList(VideoTagConfig.getLocalizedTags()));

        // The config turns one English source off and brings a newer tag list; init's readers apply it.
        remote.trendStatusSwitchConfig = remote.getTrendStatusSwitchConfig().replace("\"swagvideostatus\":true", "\"swagvideostatus\":false");
        remote.videoTagConfig = "{\"version\":2,\"tag\":[\"Hottest\",\"Love\",\"Dance\"]}";
        // The readers must run again after the fields change. Otherwise the activity would still
        // see the switches and tags read by init.
        VideoTagConfig.getInstance().loadSourceSwitches();
        VideoTagConfig.getInstance().updateVideoTags();

        ActivityController<TrendVideoActivity> trends = Robolectric.buildActivity(TrendVideoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TrendVideoActivity activity = trends.get();
        // The version 2 list replaces the five defaults, so there are three tabs with Dance last.
        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals("Dance", activity.tabLayout.getTabAt(2).getText().toString());

        // The test locale is English, so the English list applies with swagvideostatus removed by
        // its switch. FunnyJunkParser stays as the featured source.
        assertEquals("en", StatusLoader.language);
        assertEquals(Arrays.asList(WhatsappStatusVideoSource.class, StatusVideoHubSource.class), Arrays.asList(StatusLoader.sources));
        assertFalse(Arrays.asList(StatusLoader.sources).contains(SwagVideoStatusSource.class));
        assertEquals(FunnyJunkParser.class, StatusLoader.featuredSource);

        // The pages' first load runs after a 500 ms wait: let it meet the offline state here.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        trends.pause().stop().destroy();
    }
}
