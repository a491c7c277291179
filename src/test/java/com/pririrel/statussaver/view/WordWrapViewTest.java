/*
 * Checks that WordWrapView shortens each child text wider than its row to a trailing "...". Each
 * text is cut by its own width, down to only "..." when a single letter does not fit.
 */
package com.pririrel.statussaver.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordWrapViewTest {
    static TextView text(Activity activity, String text, float size) {
        TextView view = new TextView(activity);
        // Pixel units keep text widths independent of the screen density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setText(text);
        return view;
    }

    static void layout(WordWrapView view, int width) {
        // The width spec is exact, and a height spec of 0 is UNSPECIFIED, so the view picks its
        // own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, width, view.getMeasuredHeight());
    }

    @Test
    public void eachOversizedTextIsCutToItsOwnLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A long text, then a shorter one in larger letters: each is cut to fit by its own length.
        WordWrapView tags = new WordWrapView(activity);
        String longText = "a long tag that is far wider than the row it is laid out in, by quite a lot";
        TextView first = text(activity, longText, 40);
        TextView second = text(activity, "short but wide", 120);
        tags.addView(first);
        tags.addView(second);
        layout(tags, 600);
        assertTrue(first.getText().toString().endsWith("..."));
        assertTrue(first.getText().length() < longText.length());
        String cut = second.getText().toString();
        // The cut text, less its three dots, must be a prefix of the original.
        assertTrue(cut, cut.endsWith("...") && "short but wide".startsWith(cut.substring(0, cut.length() - 3)));

        // A single letter wider than the row keeps no letter at all.
        WordWrapView letter = new WordWrapView(activity);
        TextView wide = text(activity, "W", 1000);
        letter.addView(wide);
        layout(letter, 600);
        // A 1000 px letter in a 600 px row leaves only the dots.
        assertEquals("...", wide.getText().toString());
    }
}
