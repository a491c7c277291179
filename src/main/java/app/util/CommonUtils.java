/*
 * Collects stateless helpers for an Android app. They cover hiding the keyboard, launching or
 * checking installed packages, opening share and store links, version checks, unit and time
 * conversions, date formatting and thumbnail loading. The only shared state is two static
 * timestamps, lastRequestTime and lastTapTime. isRecentRequest and isTapTooSoon each compare the
 * current wall-clock time against one of them. Each method that starts an activity resolves the
 * intent first and skips the launch when nothing can handle it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.prefs.AdPrefs;
import app.prefs.ConfigPrefs;

import com.pririrel.statussaver.MApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Epoch milliseconds that isRecentRequest subtracts from the current time.
     */
    public static long lastRequestTime = 0l;
    /**
     * Epoch milliseconds of the last tap isTapTooSoon accepted; within this class only that method
     * updates it.
     */
    public static long lastTapTime = 0l;

    /**
     * Uses the application context from MApp rather than the view's own context; a null view is
     * ignored.
     */
    public static void hideKeyboard(final View view) {
        if (view != null) {
            ((InputMethodManager) MApp.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns true only when a launch intent exists for the package, resolves to an activity and
     * is started; any exception yields false.
     */
    public static boolean launchApp(Context context, String packageName) {
        boolean appLaunched = false;
        try {
            Context appContext = context.getApplicationContext();
            PackageManager manager = appContext.getPackageManager();
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null && launchIntent.resolveActivity(context.getPackageManager()) != null) {
                // Needed because the start goes through the application context, which has no task
                // of its own.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(launchIntent);
                appLaunched = true;
            }
        } catch (Exception e) {
            appLaunched = false;
        }
        return appLaunched;
    }

    // True while the time since the last request is below the configured ad interval
    public static boolean isRecentRequest() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastRequestTime;
        // A non-positive difference, as when the clock moves back past lastRequestTime, counts as
        // not recent.
        return 0 < timeD && timeD < AdPrefs.adIntervalMillis;
    }

    /**
     * Places the number and text into the query string as given and opens the link with
     * ACTION_VIEW; it does nothing when no app resolves it or when any exception occurs.
     */
    public static void shareToWhatsApp(Activity context, String phoneNumber, String text) {
        try {
            String url = String.format("https://api.whatsapp.com/send?phone=%s&text=%s", phoneNumber, text);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (null != intent.resolveActivity(context.getPackageManager())) {
                context.startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the app's store listing in whatever handles the https link; without a handler the call
     * does nothing.
     */
    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pririrel.statussaver"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != intent.resolveActivity(context.getPackageManager())) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns the installed versionName, or an empty string when it is null or empty or when the
     * lookup throws.
     */
    public static String getAppVersion(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Logger.logError("VersionInfo", "Exception");
        }
        return versionName;
    }

    /**
     * The test is whether package info exists: NameNotFoundException means not installed, and a
     * null or empty name returns false without a lookup.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isValidVersion(String versionName) {
        String regex = "^\\d+(\\.\\d+(\\.+\\d+)?)?";
        Pattern versionPattern = Pattern.compile(regex);
        Matcher m = versionPattern.matcher(versionName);
        return m.matches();
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 10dp at
        // density 2.75 is 27.5 + 0.5 = 28px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * A start time of 0 means unset and yields 0; otherwise the result is elapsed whole hours,
     * truncated, so 90 minutes gives 1.
     */
    public static int hoursSince(long startTime) {
        int hours = 0;
        if (startTime != 0) {
            long now = System.currentTimeMillis();
            long durationMillis = now - startTime;
            hours = (int) (durationMillis / (1000 * 60 * 60));
        }
        return hours;
    }

    public static boolean isTapTooSoon() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastTapTime;
        // Taps within 800 ms of the last accepted tap are rejected without moving lastTapTime.
        // With taps at 1000, 1500 and 1900 ms, the second is rejected and the third, 900 ms after
        // the first, is accepted.
        if (0 < timeD && timeD < 800) {
            return true;
        }
        lastTapTime = currentTime;
        return false;
    }

    /**
     * Returns whole days since the stored install time, truncated, so 47 hours counts as 1.
     */
    public static int daysSinceInstall(Context context) {
        long now = System.currentTimeMillis();
        long installDate = ConfigPrefs.getInstallDate();
        long durationMillis = now - installDate;
        return (int) (durationMillis / (1000 * 60 * 60 * 24));
    }

    /**
     * Hour is 24-hour local time, and neither part is zero-padded, so 9:05 comes out as "9:5".
     */
    public static String getCurrentTime(){
        Time time = new Time();
        time.setToNow();
        int hour = time.hour;
        int minute = time.minute;
        return hour + ":" + minute;
    }

    public static String formatDate(long time){
        // format(Object) takes the long as epoch milliseconds and renders it in the default time
        // zone with a fixed yyyy-MM-dd order.
        SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return mFormatter.format(time);
    }

    /**
     * The pattern comes from the caller, so an invalid one makes the SimpleDateFormat constructor
     * throw IllegalArgumentException.
     */
    public static String formatNow(String dateFormat) {
        Date dateNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(dateNow);
    }

    /**
     * Returns null when the file does not exist or no frame can be read from it. Only names ending
     * in ".mp4" take the video path; anything else is decoded as an image.
     */
    public static Bitmap getVideoThumbnail(String filePath) {
        File file = new File(filePath);
        Bitmap bitmap = null;
        if (file.exists()) {
            if (file.getName().endsWith(".mp4")) {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(filePath);
                // The time 1 is in microseconds; OPTION_CLOSEST_SYNC picks the sync frame nearest
                // the start of the video.
                bitmap = media.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // The frame is downscaled with filtering to a quarter of each side, e.g. 1920x1080
                // becomes 480x270.
                if (bitmap != null)
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Sample size 4 decodes at a quarter of the width and height, and RGB_565 stores
                // two bytes per pixel with no alpha.
                options.inSampleSize = 4;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
        }
        return bitmap;
    }
}
