/*
 * Builds share and view intents and hands them to the system. Each method starts the chooser or
 * target only after PackageManager resolves a handler; with no handler nothing happens and nothing
 * is reported. Most methods switch to the application context, which has no activity task, so
 * FLAG_ACTIVITY_NEW_TASK goes on the intent actually started. File shares turn a path into a Uri
 * one way: from API 24 (N) a FileProvider content Uri with authority package name plus
 * ".FileProvider", below that a plain file Uri. That authority must match the provider declared
 * for the app, or getUriForFile throws.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.pririrel.statussaver.R;

import java.io.File;
import java.util.ArrayList;

public class ShareHelper {

    /**
     * Sends every Uri in flist as one ACTION_SEND_MULTIPLE with the text as body and a fixed
     * subject. The generic octet-stream type lets any handler of multiple attachments match, not
     * only mail apps. A null context throws before anything is built.
     */
    public static void shareMultipleToEmail(Context appContext, ArrayList<Uri> flist, String content) {

        appContext = appContext.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, flist);
        intent.setType("application/octet-stream");
        // This if has no braces and guards the whole try statement below; when no app takes the
        // intent, the method returns without starting anything.
        if (appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            try {

                Intent pickerIntent = Intent.createChooser(intent, "Choose Email Client");
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(pickerIntent);

            } catch (ActivityNotFoundException ill) {
                ill.printStackTrace();
            }

    }

    /**
     * Targets one fixed package with the same multi-file intent. Text is attached only when
     * non-empty. A null context, a missing target app or any exception ends the call silently.
     */
    public static void shareMultipleToWhatsApp(Context appContext, ArrayList<Uri> flist, String content) {
        try {
            Intent wappIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            wappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            wappIntent.setPackage("com.whatsapp");
            if (!TextUtils.isEmpty(content))
                wappIntent.putExtra(Intent.EXTRA_TEXT, content);
            wappIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, flist);
            wappIntent.setType("application/octet-stream");
            if (appContext != null && appContext.getPackageManager().resolveActivity(wappIntent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                appContext.startActivity(wappIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Opens url with whatever app handles ACTION_VIEW for it, using the caller's context as given;
     * NEW_TASK lets that context be a non-activity one.
     */
    public static void openUrl(Context appContext, String url)
    {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse(url));
        if (browserIntent.resolveActivity(appContext.getPackageManager()) != null)
        {
            appContext.startActivity(browserIntent);
        }
    }
 public static void shareVideoFile(Context c, String filePath) {

        c = c.getApplicationContext();
        String title = c.getString(R.string.share_content_title);
        Intent shareIntent = new Intent();
        Uri uri;

        shareIntent.setAction(Intent.ACTION_SEND);
        {
            File file = new File(filePath);
            // From API 24, a file Uri handed to another app throws FileUriExposedException, hence
            // the content Uri.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(c, c.getPackageName() + ".FileProvider", file);
            else
                uri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("video/*");
        }
        if (c.getPackageManager().resolveActivity(shareIntent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            try {

                Intent pickerIntent = Intent.createChooser(shareIntent, title);
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(pickerIntent);


            } catch (ActivityNotFoundException ill) {
                ill.printStackTrace();
            }

    }

    /**
     * Shares a fixed store link to this app as plain text, with the localized title used as both
     * subject and chooser title.
     */
    public static void shareAppLink(Context c) {

        final String title = c.getString(R.string.share_app_title);
        c = c.getApplicationContext();
        String shareContent = "https://play.google.com/store/apps/details?id=com.pririrel.statussaver";
        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.setType("text/plain");
        if (c.getPackageManager().resolveActivity(shareIntent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            try {

                Intent pickerIntent = Intent.createChooser(shareIntent, title);
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(pickerIntent);


            } catch (ActivityNotFoundException ill) {
                ill.printStackTrace();
            }

    }

    /**
     * Shares the guide clip at the app folder plus "/guide/video.mp4", the same way as
     * shareVideoFile; a missing file is not detected here.
     */
    public static void shareGuideVideo(Context c) {

        c = c.getApplicationContext();
        String title = c.getString(R.string.share_content_title);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        Uri uri;
        String filePath = FileUtils.getInstance().getAppFolder() + "/guide/video.mp4";
        {
            File file = new File(filePath);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(c, c.getPackageName() + ".FileProvider", file);
            else
                uri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            shareIntent.setType("video/*");

        }
        if (c.getPackageManager().resolveActivity(shareIntent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            try {

                Intent pickerIntent = Intent.createChooser(shareIntent, title);
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(pickerIntent);

            } catch (ActivityNotFoundException ill) {
                ill.printStackTrace();
            }

    }


    /**
     * Shares one image. Here the whole Uri step sits inside the try, so a path the provider
     * rejects is printed and swallowed instead of reaching the caller.
     */
    public static void shareImageFile(Context appContext, String filename) {


        appContext = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri uri;
        File file = new File(filename);
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".FileProvider", file);
            else
                uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            if (appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                Intent pickerIntent = Intent.createChooser(intent, "Choose Email Client");
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(pickerIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as shareImageFile, plus content as EXTRA_TEXT when it is non-empty; null or empty
     * content sends the image alone.
     */
    public static void shareImageFileWithText(Context appContext, String filename, String content) {

        appContext = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(content))
            intent.putExtra(Intent.EXTRA_TEXT, content);
        Uri uri;
        File file = new File(filename);
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".FileProvider", file);
            else
                uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            if (appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            {
                Intent pickerIntent = Intent.createChooser(intent, "Choose Email Client");
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(pickerIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
