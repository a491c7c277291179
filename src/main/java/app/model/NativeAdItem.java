/*
 * A Result that also carries an AdMob native ad, which destroyAd releases when one is set.
 */
package app.model;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdItem extends Result
{
  public UnifiedNativeAd nativeAd;

  public void destroyAd()
  {
    if (nativeAd != null)
    {
      nativeAd.destroy();
    }
  }
}
