/*
 * Popup showing a fixed message from resources; tapping it passes the popup to the listener.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

public class PromptDialog extends BasePopupWindow {

    public PromptDialog(Context context, ClickListener listener) {
        super(context);
        setContentView(R.layout.dialog_message_prompt);
        bindContent(listener);

    }

    /**
     * Called from the constructor after setContentView, so the view can be found.
     */
    public void bindContent(ClickListener listener) {
        TextView tip = (TextView) findViewById(R.id.tv_message);
        tip.setText(R.string.click_hide);

        tip.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Required: the listener is used without a null check, and dismissing is left to
                // it.
                listener.onClickListener(PromptDialog.this);
            }
        });
    }

    public interface ClickListener {
        void onClickListener(BasePopupWindow dialog);
    }
}
