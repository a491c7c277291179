/*
 * Gives every RecyclerView item the same inset on all four sides.
 */
package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Reads a dimension resource already converted to whole pixels.
     */
    public SpacingItemDecoration(Context context, int resId) {
        this(context.getResources().getDimensionPixelSize(resId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own inset, so 8px spacing leaves 16px between items
        // and 8px at the edges.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
