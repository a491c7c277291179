package app.util;

import static host.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.prefs.AdPrefs;

import com.pririrel.statussaver.manager.RemoteManager;
import com.pririrel.statussaver.ui.activity.SplashActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Issue 9: the promo AdSelector takes from the remote config's ad lists (status-list row, splash). */
@RunWith(RobolectricTestRunner.class)
public class AdSelectorTest {
    static final String ONE = "https://promo.example/one";
    static final String TWO = "https://promo.example/two";
    static final String THREE = "https://promo.example/three";

    static String ad(String app, int id, String url) {
        return "{\"app\":\"" + app + "\",\"id\":" + id + ",\"pic\":\"" + url + ".png\",\"url\":\"" + url + "\",\"text\":\"promo\"}";
    }

    /** The remote config's ad lists: "one" heads both, "two" is the row's type 2, "three" the splash's type 3. */
    static void config(int adListType, int splashAdListType) {
        RemoteManager.get().mXAdList = "{\"adListType\":" + adListType + ",\"splashAdListType\":" + splashAdListType
                + ",\"adList\":[" + ad("com.promo.one", 1, ONE) + "," + ad("com.promo.two", 2, TWO) + "]"
                + ",\"splashAdList\":[" + ad("com.promo.one", 1, ONE) + "," + ad("com.promo.three", 3, THREE) + "]}";
    }


    @Before
    public void newProcess() {
        PrefsStore.cache.clear();
        RemoteManager.instance = new RemoteManager();
    }

    @Test
    public void eachListPrefersItsTypeAndSkipsInstalledApps() {
        config(2, 3);
        assertEquals(TWO, AdSelector.getFirstValidAd().getThumb());
        assertEquals(THREE, AdSelector.getFirstMatchedAd().getThumb());
        // No type for the row: its first promo. The splash still goes by its own type.
        config(0, 3);
        assertEquals(ONE, AdSelector.getFirstValidAd().getThumb());
        assertEquals(THREE, AdSelector.getFirstMatchedAd().getThumb());
        // Apps already installed are not promoted: then the first promo not installed.
        Host.install("com.promo.two");
        Host.install("com.promo.three");
        config(2, 3);
        assertEquals(ONE, AdSelector.getFirstValidAd().getThumb());
        assertEquals(ONE, AdSelector.getFirstMatchedAd().getThumb());
    }

    @Test
    public void aPromoClickedOnTheSplashOpensItsLinkAndIsNotOfferedAgain() {
        // A day whose interstitials are all seen: the splash waits three ticks, not ten.
        for (int i = 0; i < AdPrefs.sessionShowLimit; i++) {
            AdPrefs.incrementShowCount(RuntimeEnvironment.getApplication());
        }
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        await(() -> RemoteManager.get().getUpdateConfig() != null);
        config(0, 0);
        // What the splash's wait does each second.
        splash.showAd(AdSelector.getFirstMatchedAd());
        assertEquals(View.VISIBLE, splash.adContainer.getVisibility());

        splash.adContainer.performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(link.getAction())) {
            link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ONE, link.getDataString());
        assertEquals(TWO, AdSelector.getFirstValidAd().getThumb());
        assertEquals(THREE, AdSelector.getFirstMatchedAd().getThumb());

        await(splash::isFinishing);
        controller.pause().stop().destroy();
    }
}
