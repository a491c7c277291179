/*
 * Wraps one interstitial ad from either AdMob or Facebook, and the flag fixed at construction
 * picks which one. The ad object itself is supplied later through its setter. Status, loading and
 * the unit or placement id read only the object the flag selects, so setting the other object has
 * no effect on them.
 */
package app.model;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdWrapper
{
  public final boolean useAdMob;
  public InterstitialAd adMobAd;
  public com.facebook.ads.InterstitialAd facebookAd;

  public InterstitialAdWrapper(boolean useAdMob) {
    this.useAdMob = useAdMob;
  }

  public InterstitialAd getAdMobAd() {
    return adMobAd;
  }

  public com.facebook.ads.InterstitialAd getFacebookAd() {
    return facebookAd;
  }

  public String getAdUnitOrPlacement()
  {
    if (isAdMob())
    {
      // When the selected ad object is not set yet, this returns an empty string instead of null.
      return adMobAd != null ? adMobAd.getAdUnitId() : "";
    }
    else
    {
      return facebookAd != null ? facebookAd.getPlacementId() : "";
    }
  }

  public boolean isAdMob()
  {
    return useAdMob;
  }

  public boolean isLoaded()
  {
    boolean isLoaded = false;
    // Any exception from the SDK check, including the one raised when the selected ad object is
    // null, is swallowed and reported as not loaded.
    try
    {
      isLoaded = isAdMob() ? adMobAd.isLoaded() : facebookAd.isAdLoaded();
    }
    catch(Exception ignored) {}

    return isLoaded;
  }

  public void loadAd() {
    // A request is sent only when the selected ad exists and is not already loaded, so repeated
    // calls do not reload a ready ad.
    if (isAdMob())
    {
      if (adMobAd != null && !adMobAd.isLoaded())
      {
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobAd.loadAd(adRequest);
      }
    }
    else if (facebookAd != null && !facebookAd.isAdLoaded())
    {
      facebookAd.loadAd();
    }
  }

  public void setAdMobAd(InterstitialAd ad) {
    adMobAd = ad;
  }

  public void setFacebookAd(com.facebook.ads.InterstitialAd ad) {
    facebookAd = ad;
  }
}
