/*
 * Builds an HTML-style block of device details separated by <br/> tags, taken from the kernel
 * version, build fields, API level and package name.
 */
package app.util;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {

    public static String getDeviceInfo(Context context) {
        String deviceInfo = "<br/><br/>--------------Device Info--------------<br/> OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        deviceInfo += "<br/> OS API Level: " + Build.VERSION.SDK_INT;
        deviceInfo += "<br/> Device: " + Build.DEVICE;
        deviceInfo += "<br/> Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        // The application version here is a fixed literal, not read from package info as
        // CommonUtils.getAppVersion does.
        deviceInfo += "<br/> Application Version: 1.2.26";
        deviceInfo += "<br/> Application PackageName: " + context.getPackageName();
        return deviceInfo;
    }
}
