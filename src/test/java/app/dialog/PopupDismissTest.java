package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import razerdp.basepopup.BasePopupWindow;

@RunWith(RobolectricTestRunner.class)
public class PopupDismissTest {
    @Test
    public void theListenerHearsEachDismiss() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        shadowOf(Looper.getMainLooper()).idle();

        List<BasePopupWindow> heard = new ArrayList<>();
        TipDialog tip = new TipDialog(activity, "Tap to save", heard::add);
        tip.showPopupWindow(anchor);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tip.isShowing());
        assertEquals("Tap to save", ((TextView) tip.findViewById(R.id.dialog_content)).getText().toString());
        assertTrue(heard.isEmpty());

        // Tapping the tip closes it, and the listener hears it from the dismiss.
        tip.findViewById(R.id.dialog_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tip.isShowing());
        assertEquals(1, heard.size());
        assertEquals(tip, heard.get(0));

        // Closed another way, shown again and dismissed from code: heard again.
        tip.showPopupWindow(anchor);
        shadowOf(Looper.getMainLooper()).idle();
        tip.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void aLoadingDialogClosedEarlyNeverHearsItsTimeout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BasePopupWindow> heard = new ArrayList<>();
        // Two dialogs whose bars fill in two ticks of a second; the first is closed at once.
        LoadingDialog closed = new LoadingDialog(activity, "Please wait", heard::add);
        LoadingDialog open = new LoadingDialog(activity, "Please wait", heard::add);
        closed.progressBar.setMax(1);
        open.progressBar.setMax(1);
        closed.showPopupWindow();
        open.showPopupWindow();
        shadowOf(Looper.getMainLooper()).idle();
        closed.dismissNow();

        // The open one times out; a second later the closed one has still not been heard.
        for (int i = 0; i < 60 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(List.of(open), heard);
        open.dismiss();
    }
}
