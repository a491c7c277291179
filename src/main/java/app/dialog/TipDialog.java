/*
 * Tip popup shown at the top of the screen without a fade and on a transparent background. Tapping
 * the message dismisses it, and every dismissal, from a tap or otherwise, notifies the optional
 * listener.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

public class TipDialog extends BasePopupWindow {

    public DismissListener listener;

    public TextView textView;

    public TipDialog(Context context, String message, DismissListener listener) {
        super(context);
        setContentView(R.layout.dialog_tip_layout);
        this.listener = listener;
        textView = (TextView) findViewById(R.id.dialog_content);
        textView.setText(message);
        textView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                TipDialog.this.dismiss();
            }
        });

        // The gravity, fade and background are set after the content view is in place.
        setPopupGravity(Gravity.TOP);
        setPopupFadeEnable(false);
        setBackground(R.color.transParent);
    }

    /**
     * Style 0 is grey, 1 is blue and 2 is purple; any other value leaves the background unchanged.
     * Returns this for chaining.
     */
    public TipDialog setBackgroundStyle(int style) {
        if (style == 0) {
            textView.setBackgroundResource(R.drawable.grey_tip_background);
        } else if (style == 1) {
            textView.setBackgroundResource(R.drawable.blue_tip_background);
        } else if (style == 2) {
            textView.setBackgroundResource(R.drawable.purple_tip_background);
        }
        return this;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (listener != null) {
            listener.onDismissListener(this);
        }
    }

    public interface DismissListener {
        void onDismissListener(BasePopupWindow dialog);
    }
}
