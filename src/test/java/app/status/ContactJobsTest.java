/*
 * Drives the contact page of MainActivity under Robolectric. Each test builds the activity, taps
 * the contact tab and takes the fourth fragment as the page. It then clears activity starts queued
 * during setup, so chatOpened sees only the starts the test causes. Numbers are submitted by
 * typing and pressing either the send button or the keyboard's done action. settle then lets
 * background work finish and its results run on the main looper. Outcomes are read from the
 * started view intents, the page's views and flags, and the ContactInfo rows LitePal stores.
 */
package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.status.fragment.ContactFragment;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.ContactInfo;
import com.pririrel.statussaver.ui.activity.MainActivity;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Direct chat: the contact page of MainActivity, reached through its tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * Expected data string of the chat intent. %s is filled with the number including its country
     * code, so the typed 2015550123 becomes 12015550123.
     */
    private static final String CHAT = "https://api.whatsapp.com/send?phone=%s&text=";

    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ContactFragment page;

    @Before
    public void openContactPage() throws InterruptedException {
        Host.device();
        Host.openChatLinks();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.contact_tab).performClick();
        settle();
        // Index 3 of fragments is the contact page; the cast fails here if that order changes.
        page = (ContactFragment) activity.fragments.get(3);
        // Drops any start queued while the activity was set up, so the first chatOpened call sees
        // only starts caused by the test.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Ends the activity, so it and its pages leave the process-wide event bus for later tests. */
    @After
    public void closeActivity() {
        controller.pause().stop().destroy();
    }

    /** Lets the page's background work (jdeferred) finish and its results reach the main thread. */
    private static void settle() throws InterruptedException {
        // 25 rounds of 20 ms, about half a second in all. Sleeping alone does not run tasks posted
        // to the main thread; idle runs whatever each round has queued.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Submits through the done action, the second way in besides the send button, and waits for
     * the result.
     */
    private void enter(String number) throws InterruptedException {
        page.phoneInput.setText(number);
        page.phoneInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /**
     * Consumes one queued start. Asserting ACTION_VIEW keeps any other kind of start from passing
     * as an opened chat.
     */
    private String chatOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void validNumberOpensChatAndIsListedForAnotherChat() throws InterruptedException {
        page.phoneInput.setText("2015550123");
        page.sendButton.performClick();
        settle();
        assertEquals(String.format(CHAT, "12015550123"), chatOpened());
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        RecyclerView list = activity.findViewById(R.id.contact_list);
        View row = list.getChildAt(0);
        assertEquals("+1  2015550123", ((TextView) row.findViewById(R.id.tv_contact_phone)).getText().toString());
        // Kept so the second use can be shown to refresh this row's time instead of adding a row.
        long firstUse = LitePal.findAll(ContactInfo.class).get(0).getUpdateTime();

        // Emptying the field first proves the tapped row itself supplies the number, which it also
        // writes back into the field.
        page.phoneInput.setText("");
        row.performClick();
        settle();
        assertEquals(String.format(CHAT, "12015550123"), chatOpened());
        assertEquals("2015550123", page.phoneInput.getText().toString());
        List<ContactInfo> saved = LitePal.findAll(ContactInfo.class);
        // The same number used twice leaves one row with a later updateTime, not a duplicate.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getUpdateTime() > firstUse);
    }

    @Test
    public void emptyOrInvalidNumberIsRefusedAndClearEmptiesTheField() throws InterruptedException {
        // The field starts in the normal state; a refused empty number shows the hint and closed icon.
        assertNull(page.phoneInput.getHint());
        // getCreatedFromResId tells which drawable the clear button shows: the clear icon in the
        // normal state, the closed icon once a number is refused.
        assertEquals(R.drawable.wa_search_clear, shadowOf(page.clearButton.getDrawable()).getCreatedFromResId());
        page.sendButton.performClick();
        assertTrue(page.phoneInvalid);
        assertEquals(activity.getString(R.string.please_enter_phone_number), page.phoneInput.getHint().toString());
        assertEquals(R.drawable.wa_search_closed, shadowOf(page.clearButton.getDrawable()).getCreatedFromResId());
        // The done action with an empty field is refused the same way as the send button.
        enter("");
        assertTrue(page.phoneInvalid);
        assertNull(chatOpened());

        // Five digits is refused as well: no chat starts and no row is stored.
        enter("12345");
        assertNull(chatOpened());
        assertTrue(page.phoneInvalid);
        assertEquals(0, LitePal.findAll(ContactInfo.class).size());
        assertEquals(View.GONE, page.emptyView.getVisibility());

        // The clear button empties the field and resets the invalid flag.
        page.clearButton.performClick();
        assertEquals("", page.phoneInput.getText().toString());
        assertFalse(page.phoneInvalid);
    }

    @Test
    public void sixthContactPushesTheOldestOut() throws InterruptedException {
        // Six numbers ending 1 to 6. The 2 ms sleep gives each a later updateTime, so the
        // newest-first order below is strict.
        for (int i = 1; i <= 6; i++) {
            enter("201555012" + i);
            assertEquals(String.format(CHAT, "1201555012" + i), chatOpened());
            Thread.sleep(2);
        }
        List<ContactInfo> saved = LitePal.order("updateTime desc").find(ContactInfo.class);
        // Only five are kept: 2015550121, the oldest, is gone, so index 0 holds the number ending
        // 6 and index 4 the one ending 2.
        assertEquals(5, saved.size());
        assertEquals("2015550126", saved.get(0).getPhoneNumber());
        assertEquals("2015550122", saved.get(4).getPhoneNumber());
        // The adapter holds the same five, newest first.
        assertEquals(5, page.contactAdapter.getItemCount());
        assertEquals("2015550126", page.contactAdapter.contacts.get(0).getPhoneNumber());
    }

    @Test
    public void guideShowsOnceOneStepPerTap() throws InterruptedException {
        String[] steps = {activity.getString(R.string.guide_select_country),
                activity.getString(R.string.guide_enter_phone_number), activity.getString(R.string.guide_start_chat)};
        for (String step : steps) {
            assertTrue(page.guidePopup.isShowing());
            assertEquals(step, page.guidePopup.messageView.getText().toString());
            // Kept before the tap so the check after it is on this popup, whatever page.guidePopup
            // holds by then.
            app.dialog.MessageDialog shown = page.guidePopup;
            shown.messageView.performClick();
            settle();
            assertFalse(shown.isShowing());
        }
        assertFalse(page.guidePopup.isShowing());

        // A second activity sees the guide as done: its page creates no popup at all.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity again = second.get();
        again.findViewById(R.id.contact_tab).performClick();
        settle();
        assertNull(((ContactFragment) again.fragments.get(3)).guidePopup);
        // Destroyed here because closeActivity only ends the first controller.
        second.pause().stop().destroy();
    }
}
