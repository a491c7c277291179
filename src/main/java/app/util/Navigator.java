package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pririrel.statussaver.ui.activity.FavoriteActivity;
import com.pririrel.statussaver.ui.activity.FeedbackActivity;
import com.pririrel.statussaver.ui.activity.GuideActivity;
import com.pririrel.statussaver.ui.activity.GuideVideoActivity;
import com.pririrel.statussaver.ui.activity.HistoryActivity;
import com.pririrel.statussaver.ui.activity.ImgPagerActivity;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.ui.activity.SearchImageDetailActivity;
import com.pririrel.statussaver.ui.activity.SearchResultActivity;
import com.pririrel.statussaver.ui.activity.SettingsActivity;
import com.pririrel.statussaver.ui.activity.TrendVideoActivity;
import com.pririrel.statussaver.ui.activity.VideoPlayerActivity;

/**
 * Starts the app's screens. A bundle, when given, is passed on as the intent's extras. The forms
 * that take a fragment start the screen for a result, so the result reaches that fragment.
 */
public class Navigator {

    public static void start(Activity activity, Class<?> target, Bundle bundle) {
        Intent intent = new Intent(activity, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    public static void startForResult(Activity activity, Fragment fragment, Class<?> target, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void openMain(Activity activity, Bundle bundle) {
        start(activity, MainActivity.class, bundle);
    }

    public static void toMain(Activity activity, Bundle bundle) {
        openMain(activity, bundle);
    }

    /**
     * Before the guide's button has been pressed, the way to the main screen goes through the
     * guide.
     */
    public static void toMain(Activity activity) {
        start(activity, GuideActivity.class, null);
    }

    public static void openGuide(Activity activity) {
        start(activity, GuideVideoActivity.class, null);
    }

    public static void openGuideVideo(Activity activity) {
        openGuide(activity);
    }

    public static void openFeedback(Activity activity, Bundle bundle) {
        start(activity, FeedbackActivity.class, bundle);
    }

    public static void openSettings(Activity activity, Bundle bundle) {
        start(activity, SettingsActivity.class, bundle);
    }

    public static void openTrends(Activity activity) {
        start(activity, TrendVideoActivity.class, null);
    }

    public static void toFavorites(Activity activity) {
        start(activity, FavoriteActivity.class, null);
    }

    public static void toHistory(Activity activity) {
        start(activity, HistoryActivity.class, null);
    }

    /**
     * The bundle carries "keyword".
     */
    public static void openSearch(Activity activity, Bundle bundle) {
        start(activity, SearchResultActivity.class, bundle);
    }

    /**
     * The bundle carries "data_id", and may carry "keyword" and "label".
     */
    public static void openImageDetail(Activity activity, Bundle bundle) {
        start(activity, SearchImageDetailActivity.class, bundle);
    }

    /**
     * The image viewer reads one DownloadInfo as "media_info", "extra_type" and "extra_from".
     */
    public static void viewImage(Activity activity, Bundle bundle) {
        start(activity, ImgPagerActivity.class, bundle);
    }

    public static void openMedia(Activity activity, Fragment fragment, Bundle bundle, int requestCode) {
        startForResult(activity, fragment, ImgPagerActivity.class, bundle, requestCode);
    }

    /**
     * The video player reads a list of DownloadInfo as "media_info", the one to play first as
     * "video_position", "extra_type" and "extra_from".
     */
    public static void playVideos(Activity activity, Bundle bundle) {
        start(activity, VideoPlayerActivity.class, bundle);
    }

    public static void openVideoPlayerActivity(Activity activity, Bundle bundle) {
        playVideos(activity, bundle);
    }

    public static void openMediaViewer(Activity activity, Bundle bundle) {
        playVideos(activity, bundle);
    }

    public static void openVideo(Activity activity, Fragment fragment, Bundle bundle, int requestCode) {
        startForResult(activity, fragment, VideoPlayerActivity.class, bundle, requestCode);
    }

    public static void openVideoList(Activity activity, Fragment fragment, Bundle bundle, int requestCode) {
        openVideo(activity, fragment, bundle, requestCode);
    }

    /**
     * launchApp adds FLAG_ACTIVITY_NEW_TASK itself, so an application context works here too.
     */
    public static void openWhatsApp(Context context) {
        CommonUtils.launchApp(context, "com.whatsapp");
    }

    public static void launchWhatsApp(Context context) {
        openWhatsApp(context);
    }

    public static void launch(Context context) {
        openWhatsApp(context);
    }
}
