/*
 * Runs the onPreDraw(View) hook once for the wrapped view: on the first pre-draw pass it removes
 * itself from the view's current tree observer, calls the hook, and lets drawing proceed.
 */
package app.util;

import android.view.View;
import android.view.ViewTreeObserver;

public abstract class ViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final View view;

    public ViewPreDrawListener(View view) {
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        onPreDraw(view);

        return true;
    }

    public abstract void onPreDraw(View view);
}
