/*
 * Builds and posts status notifications chosen by an int type code. showNotification creates a
 * builder suited to the API level and attaches a tap intent from createTapIntent, which opens
 * MainActivity with the type and a destination code. It then fills in a title, text and big
 * picture for each type; the picture is a thumbnail from the given path or a bundled drawable
 * scaled to half size. Type 559 uses the custom layout from createRemoteViews instead. Every post
 * uses notification id 777, and any exception ends the call without posting.
 */
package app.notification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.RemoteViews;

import app.util.CommonUtils;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.ui.activity.MainActivity;

/**
 * Builds and shows the app's notifications.
 *
 * @see #createTapIntent(Context, int)
 * @see #createRemoteViews(Context, int, int, String)
 * @see #showNotification(Context, int, int, String)
 */
public class NotificationHelper extends NotificationBase {

    /**
     * Creates the custom notification layout, or null for types without one.
     */
    public static RemoteViews createRemoteViews(Context context, int notifyType, int count, String path){
        // Stays null for every type except 559, the only case that builds a layout.
        RemoteViews remoteViews = null;

        // Time string from CommonUtils with the HH:mm pattern; only the 559 layout uses it.
        String date = CommonUtils.formatNow("HH:mm");

        switch (notifyType) {

            case 559:

                String subtitle_remote_saved = context.getString(2131689678);
                String title_remote_saved = context.getString(2131689687);

                // RemoteViews is built from the package name and a layout id, so the system can
                // inflate it outside the app's process.
                remoteViews = new RemoteViews(context.getPackageName(), 2131492982);
                // The three text views get the time, the title and the subtitle; the image view
                // then gets a fixed drawable.
                remoteViews.setTextViewText(2131296866, date);
                remoteViews.setTextViewText(2131296869, title_remote_saved);
                remoteViews.setTextViewText(2131296867, subtitle_remote_saved);
                remoteViews.setImageViewResource(2131296573, 2131231292);

                break;
        }
        return remoteViews;
    }

    /**
     * Builds the notification for the given type and shows it.
     * Tapping it opens {@link MainActivity}.
     *
     * @param notifyType notification type, also passed to the tap intent.
     * @see #createTapIntent(Context, int)
     * @see #createRemoteViews(Context, int, int, String)
     */
    public static void showNotification(Context context, int notifyType, int count, String path) {

        // A single catch at the end swallows every exception, so a failure at any step, from a
        // cast to bitmap scaling, ends the call with nothing posted.
        try {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder;

            // On API 26 and up the builder takes the "PririRel" channel id, which must match the
            // channel created further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context, "PririRel");
            } else {
                // Before API 26 there are no channels, so the builder constructor without a
                // channel id is used.
                mBuilder = new NotificationCompat.Builder(context);
            }

            mBuilder.setSmallIcon(2131558400);
            // Auto-cancel removes the notification once the user taps it.
            mBuilder.setAutoCancel(true);
            mBuilder.setWhen(System.currentTimeMillis());
            // The header shows the post time taken here.
            mBuilder.setShowWhen(true);


            // On API 24 and up the literal 4 is passed; older versions get the PRIORITY_HIGH
            // constant. On API 26 and up the channel importance set below takes over from this
            // value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mBuilder.setPriority(4);
            } else {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            // Unknown types still get an intent, but it has no notifyType or destination extras.
            Intent intent = createTapIntent(context, notifyType);
            if (intent == null) {
                return;
            }
            // Added on top of the type extras, so the launched activity can tell that the launch
            // came from a notification.
            intent.putExtra("extra_from", "notification");
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent on each
            // post, so a tap delivers this call's extras and not the extras of an older post.
            PendingIntent mContentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(mContentIntent);

            // getSystemService can return null; then nothing is posted.
            if (mNotificationManager != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists only updates its name and
                    // description, so it is allowed on every call; on API 26 and up the channel
                    // must exist before notify, or the notification is not shown.
                    NotificationChannel notificationChannel = new NotificationChannel("PririRel",
                            "PririRel Channel", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("this is PririRel channel!");
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                String title = null;
                String text = null;

                Bitmap bitmapSource;
                Bitmap bitmapNotification;
                NotificationCompat.BigPictureStyle bigPictureStyle;
                // Each case sets a title and text from string resources, some formatted with
                // count. The cases differ in where the big picture comes from: a video thumbnail
                // from path, or a bundled drawable.
                switch (notifyType) {
                    case 555:
                        title = context.getString(2131689684);
                        // String.format puts count into the resource's placeholder; with count 3,
                        // a %d in the text becomes 3.
                        text = String.format(context.getString(2131689693), count);

                        // path goes straight to CommonUtils.getVideoThumbnail, so these types
                        // depend on the caller passing a usable path.
                        bitmapNotification = CommonUtils.getVideoThumbnail(path);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);

                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);

                        break;
                    case 556:
                        title = String.format(context.getString(2131689680), count);
                        text = context.getString(2131689689);

                        bitmapNotification = CommonUtils.getVideoThumbnail(path);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);

                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);

                        break;
                    case 557:
                        title = context.getString(2131689683);
                        text = context.getString(2131689692);

                        // The drawable is loaded through the application context and cast to
                        // BitmapDrawable; a drawable of another class throws here, and the catch
                        // below swallows it.
                        bitmapSource = ((BitmapDrawable) ContextCompat.getDrawable(MApp.getAppContext(), 2131230846)).getBitmap();
                        // Half the source size in each dimension: 800x600 gives 400x300. A source
                        // 1 pixel wide or high gives 0, and createScaledBitmap throws.
                        bitmapNotification = Bitmap.createScaledBitmap(bitmapSource, bitmapSource.getWidth()/2, bitmapSource.getHeight()/2, true);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);
                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);
                        break;
                    case 558:
                        title = context.getString(2131689679);
                        text = context.getString(2131689688);

                        bitmapSource = ((BitmapDrawable) ContextCompat.getDrawable(MApp.getAppContext(), 2131230844)).getBitmap();
                        // Same halving of width and height as in case 557.
                        bitmapNotification = Bitmap.createScaledBitmap(bitmapSource, bitmapSource.getWidth()/2, bitmapSource.getHeight()/2, true);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);
                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);
                        break;

                    // Only this type replaces title, text and picture with the custom layout;
                    // setContent sets it as the standard content view.
                    case 559:
                        RemoteViews remoteViews = createRemoteViews(context, notifyType, count, path);
                        // Stops before notify if no layout was built, so a 559 post never appears
                        // with empty content.
                        if (remoteViews == null) {
                            return;
                        }
                        mBuilder.setContent(remoteViews);
                        break;

                    case 565:
                        // Both title and text are formatted with count here, unlike the other
                        // types, which format at most one of them.
                        title = String.format(context.getString(2131689686), count);
                        text = String.format(context.getString(2131689695), count);

                        bitmapNotification = CommonUtils.getVideoThumbnail(path);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);

                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);

                        break;
                    case 566:
                        title = context.getString(2131689682);
                        text = String.format(context.getString(2131689691), count);

                        // Same thumbnail source as 555, 556 and 565, so these types also depend on
                        // the path.
                        bitmapNotification = CommonUtils.getVideoThumbnail(path);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);

                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);

                        break;
                    case 567:
                        title = context.getString(2131689685);
                        text = context.getString(2131689694);

                        // Scaled to half size the same way as cases 557 and 558, from its own
                        // drawable.
                        bitmapSource = ((BitmapDrawable) ContextCompat.getDrawable(MApp.getAppContext(), 2131230843)).getBitmap();
                        bitmapNotification = Bitmap.createScaledBitmap(bitmapSource, bitmapSource.getWidth()/2, bitmapSource.getHeight()/2, true);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);
                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);
                        break;
                    case 568:
                        title = context.getString(2131689681);
                        text = context.getString(2131689690);

                        // Another fixed drawable scaled to half size; the source must be at least
                        // 2 pixels in each dimension.
                        bitmapSource = ((BitmapDrawable) ContextCompat.getDrawable(MApp.getAppContext(), 2131230845)).getBitmap();
                        bitmapNotification = Bitmap.createScaledBitmap(bitmapSource, bitmapSource.getWidth()/2, bitmapSource.getHeight()/2, true);

                        bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmapNotification);
                        mBuilder.setStyle(bigPictureStyle);
                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(text);
                        break;
                    // Unknown types get no title, text or style and are still posted with only the
                    // icon, time and tap intent.
                    default:
                        break;
                }

                // A fixed id of 777 means each post replaces the notification currently shown
                // instead of adding another.
                mNotificationManager.notify(777, mBuilder.build());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the MainActivity intent for each known type, carrying the type and a destination
     * code. Types 555, 556, 565 and 566 use destination 987; types 557, 558, 559, 567 and 568 use
     * 986. An unknown type gets an intent with no extras.
     */
    public static Intent createTapIntent(Context context, int notifyType) {
        Intent intent = new Intent(context, MainActivity.class);

        switch (notifyType) {
            case 555:
                intent.putExtra("notifyType", 555);
                intent.putExtra("destination", 987);
                break;
            case 556:
                intent.putExtra("notifyType", 556);
                intent.putExtra("destination", 987);
                break;
            case 557:
                intent.putExtra("notifyType", 557);
                intent.putExtra("destination", 986);
                break;
            case 558:
                intent.putExtra("notifyType", 558);
                intent.putExtra("destination", 986);
                break;
            case 559:
                intent.putExtra("notifyType", 559);
                intent.putExtra("destination", 986);
                break;
            case 565:
                intent.putExtra("notifyType", 565);
                intent.putExtra("destination", 987);
                break;
            case 566:
                intent.putExtra("notifyType", 566);
                intent.putExtra("destination", 987);
                break;
            case 567:
                intent.putExtra("notifyType", 567);
                intent.putExtra("destination", 986);
                break;
            case 568:
                intent.putExtra("notifyType", 568);
                intent.putExtra("destination", 986);
                break;
            default:
                break;
        }

        return intent;
    }
}
