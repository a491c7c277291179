/*
 * Drops any click that arrives within 620 ms of the last accepted one and forwards the rest to
 * onThrottledClick; lastClickTime starts at zero, so the first click always passes.
 */
package app.util;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

    public long lastClickTime;

    @Override
    public void onClick(View v) {
        if ((System.currentTimeMillis() - lastClickTime) > 620) {
            lastClickTime = System.currentTimeMillis();
            onThrottledClick(v);
        }

    }

    public abstract void onThrottledClick(View view);

}
