package com.pririrel.statussaver.model;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A native ad shown among the saved files. destroy does nothing while nativeAd is null.
 */
public class DownloadNativeInfo {

    public UnifiedNativeAd nativeAd;

    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
