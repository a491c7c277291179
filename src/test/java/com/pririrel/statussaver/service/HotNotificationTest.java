/*
 * Checks that each hot-status notification type shows its own drawable, scaled to half width, as
 * the big picture of notification 777. Native graphics mode gives bitmaps real pixels, so the
 * width and the centre colour can be compared with the source drawable.
 */
package com.pririrel.statussaver.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.notification.NotificationHelper;

import com.pririrel.statussaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotNotificationTest {
    @Test
    public void hotStatusNotificationsShowTheirPictureAtHalfSize() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int[] types = {557, 558, 567, 568};
        int[] pictures = {R.drawable.notification_hot_4, R.drawable.notification_hot_2,
                R.drawable.notification_hot_1, R.drawable.notification_hot_3};
        for (int i = 0; i < types.length; i++) {
            // Each type in types pairs with the drawable at the same index in pictures. Each call
            // replaces notification 777, so each round reads the picture it just posted. The
            // centre pixel is compared because it survives the halving.
            NotificationHelper.showNotification(app, types[i], 0, null);
            Bitmap shown = shadowOf(notifications).getNotification(777).extras.getParcelable(Notification.EXTRA_PICTURE);
            Bitmap source = ((BitmapDrawable) app.getDrawable(pictures[i])).getBitmap();
            assertEquals(source.getWidth() / 2, shown.getWidth());
            assertEquals(source.getPixel(source.getWidth() / 2, source.getHeight() / 2),
                    shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }
}
