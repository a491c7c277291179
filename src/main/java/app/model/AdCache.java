/*
 * Keeps interstitial ads grouped under four fixed type keys, and the constructor gives each key an
 * empty list. addAd appends only under those keys. getLoadedAd scans a key's list in insertion
 * order and returns the first ad that reports it is loaded.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdCache
{
  public Map<String,List<InterstitialAdWrapper>> adsByType = new HashMap<>();

  public AdCache()
  {
    adsByType.put("enter_app", new ArrayList<InterstitialAdWrapper>());
    adsByType.put("download_status", new ArrayList<InterstitialAdWrapper>());
    adsByType.put("view_status", new ArrayList<InterstitialAdWrapper>());
    adsByType.put("into_contact", new ArrayList<InterstitialAdWrapper>());
  }

  public void addAd(String adType, InterstitialAdWrapper ad)
  {
    final List<InterstitialAdWrapper> ads = adsByType.get(adType);

    // A type key not created in the constructor drops the ad silently; no new list is made for it.
    if (ads == null)
    {
      return;
    }

    ads.add(ad);
  }

  public List<InterstitialAdWrapper> getAds(String adType)
  {
    // Returns the map's own list, so callers that change it change the cache; an unknown key gives
    // null.
    return adsByType.get(adType);
  }

  public InterstitialAdWrapper getLoadedAd(String adType)
  {
    final List<InterstitialAdWrapper> ads = adsByType.get(adType);
    if (ads == null)
    {
      return null;
    }

    // Ads are checked in the order they were added, so an earlier loaded ad wins over later ones.
    for (InterstitialAdWrapper ad: ads)
    {
      if (ad.isLoaded())
          return ad;
    }

    return null;
  }
}
