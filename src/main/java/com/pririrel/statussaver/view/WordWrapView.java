/*
 * Lays children out left to right in rows, with 35 px between items and 28 px between rows. A
 * child that would pass the right edge less 35 px moves to a new row. onMeasure measures every
 * child at its natural size and computes the height with the same wrap rule. onLayout repeats that
 * walk to place the children, shortening a TextView that is wider than a row.
 */
package com.pririrel.statussaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WordWrapView extends ViewGroup {

    public WordWrapView(Context context) {
        super(context);
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordWrapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int row = 1;
        int width = r - l;
        int xpos = 0;
        int VERTICAL_SPACE = 28;
        int HORIZONTAL_SPACE = 35;
        int sep = HORIZONTAL_SPACE;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();
            // xpos is the right edge of the current child, and its left edge is xpos - childw, so
            // the first child starts at x = 35. With width 400 and two children 150 wide, the
            // first spans 35–185. The second would end at 370, past 365, so it wraps to row 2 at
            // 35–185.
            xpos += childw + sep;
            int maxX = width - sep;
            if (xpos > maxX) {
                if (i != 0) { // wrap to the next row, except for the first child
                    xpos = childw + sep;
                    row++;
                }
                if (xpos > maxX) { // the child does not fit even on its own row
                    if (child instanceof TextView) {
                        int wrapWidth = width - 2 * sep;
                        TextView childText = (TextView) child;
                        // truncateAt is computed from each oversized TextView's own text, and
                        // is never below 0. For example, wrapWidth 600, 40 characters and childw
                        // 800 give 29 characters plus "...".
                        truncateAt = Math.max(0, wrapWidth * childText.getText().toString().length() / childw - 1);
                        String newText = childText.getText().toString().substring(0, truncateAt) + "...";
                        childText.setText(newText);
                    }
                    // An oversized child is placed from x = 35 to width - 35, while its measured
                    // width stays as it was.
                    childw = width - 2 * sep;
                    xpos = maxX;
                }
            }
            // Each row's bottom is the row number times this child's height plus 28. A 40 px child
            // in row 1 spans y 28–68.
            int ypos = row * (childh + VERTICAL_SPACE);
            child.layout(xpos - childw, ypos - childh, xpos, ypos);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int sep = 35;
        int xpos = 0;
        int row = 1;
        int VERTICAL_SPACE = 28;
        int ypos = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Zero specs are UNSPECIFIED, so each child reports its natural size after its padding
            // is cleared.
            child.measure(0, 0);
            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();
            xpos += childw + sep;
            if ((xpos > width - sep) && (i != 0)) {
                xpos = childw + sep;
                row += 1;
            }
            ypos = (row * (childh + VERTICAL_SPACE));
        }
        // The height is the last row number times (the last child's height + 28), plus another 28.
        // With no children it is 28.
        ypos += VERTICAL_SPACE;
        setMeasuredDimension(width, ypos);
    }

    /**
     * Holds the cut length computed for the most recently truncated TextView.
     */
    public int truncateAt = 0;
}
