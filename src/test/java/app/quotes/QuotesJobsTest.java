package app.quotes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririrel.statussaver.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class QuotesJobsTest {
    @Test
    public void explore() throws Exception {
        Host.device();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888);
            com.facebook.share.widget.ShareDialog d = new com.facebook.share.widget.ShareDialog(a);
            d.show(new com.facebook.share.model.SharePhotoContent.Builder().addPhoto(new com.facebook.share.model.SharePhoto.Builder().setBitmap(b).build()).build());
            System.out.println("FB started: " + shadowOf(a).getNextStartedActivity());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }
}
