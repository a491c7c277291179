/*
 * Builds a mobile browser user-agent string from the device's Android release and model.
 */
package app.util;

import android.os.Build;

public class UserAgent {
    public static String mUserAgent;

    public static String getUserAgent() {
        // Only the release and model vary and the rest of the string is fixed; the result is
        // rebuilt and stored in mUserAgent on every call.
        mUserAgent = String.format("Mozilla/5.0 (Linux; Android %s; %s Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.114 Mobile Safari/537.36", new Object[]{Build.VERSION.RELEASE, getDeviceModel()});

        return mUserAgent;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
