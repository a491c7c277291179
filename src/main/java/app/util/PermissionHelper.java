/*
 * Checks and requests runtime permissions and opens this app's notification settings.
 * checkPermissions asks only for the permissions that are missing, under REQUEST_CODE, so the
 * activity's result handler should match that code.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.prefs.ConfigPrefs;

import com.pririrel.statussaver.MApp;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static final int REQUEST_CODE = 100;

    /**
     * Returns true when every permission is granted. Otherwise requests only the missing ones and
     * returns false; the answer comes to the activity's onRequestPermissionsResult.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Permissions already granted are left out. With {A, B} where only B is granted, the
            // request carries just A.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permissions array counts as all granted, so the method returns true without
        // making a request.
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /**
     * Opens the notification settings page only and asks for no runtime permission.
     */
    public static void requestPermission(Activity activity) {
        requestNotificationPermission(activity);
    }

    public static boolean isNotificationEnabled() {
        return ConfigPrefs.isNotificationEnabled(MApp.getAppContext());
    }

    /**
     * Opens the system notification settings of this app.
     */
    public static void requestNotificationPermission(Context context) {
        Intent intent;
        // From API 26 the app's own notification page opens directly. Older versions fall back to
        // the app details page, addressed by a package: uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }
}
