package app.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdGateTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.err;
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { System.err.println("NET " + uri); return Collections.singletonList(Proxy.NO_PROXY); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
        System.err.println("FA " + FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));
        final String[] res = {null};
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication());
        ad.setAdUnitId("YOUR_ADMOB_UNIT_ID_1");
        ad.setAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(int e) { res[0] = "fail " + e; }
            @Override public void onAdLoaded() { res[0] = "loaded"; }
        });
        ad.loadAd(new AdRequest.Builder().build());
        final long t0 = System.currentTimeMillis();
        final String[] fb = {null};
        com.facebook.ads.InterstitialAd fbAd = new com.facebook.ads.InterstitialAd(RuntimeEnvironment.getApplication(), "YOUR_FB_PLACEMENT_ID_1");
        fbAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            public void onInterstitialDisplayed(com.facebook.ads.Ad a) {}
            public void onInterstitialDismissed(com.facebook.ads.Ad a) {}
            public void onError(com.facebook.ads.Ad a, com.facebook.ads.AdError e) { fb[0] = "fail " + e.getErrorCode() + " " + e.getErrorMessage(); }
            public void onAdLoaded(com.facebook.ads.Ad a) { fb[0] = "loaded"; }
            public void onAdClicked(com.facebook.ads.Ad a) {}
            public void onLoggingImpression(com.facebook.ads.Ad a) {}
        });
        fbAd.loadAd();
        for (int i = 0; i < 400 && (res[0] == null || fb[0] == null); i++) {
            Thread.sleep(500); if (res[0] != null) System.err.println("ADMOB at " + i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        if (false) for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.err.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState()); for (StackTraceElement st : e.getValue()) System.err.println("   " + st); }
        System.err.println("REAL ms " + (System.currentTimeMillis() - t0) + " fake " + SystemClock.uptimeMillis());
        System.err.println("ADMOB " + res[0] + " loading=" + ad.isLoading());
        System.err.println("FAN " + fb[0]);
    }
}
