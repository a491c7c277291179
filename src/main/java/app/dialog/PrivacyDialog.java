/*
 * Privacy statement popup. The constructor joins a string-array resource into HTML text with line
 * breaks and wires the confirm button to the listener.
 */
package app.dialog;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.ads.AnalyticsLogger;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

public class PrivacyDialog extends BasePopupWindow {

    public PrivacyDialog(Context context, ConfirmListener listener) {
        super(context);
        setContentView(R.layout.dialog_privacy_statement);
        TextView content = (TextView) findViewById(R.id.dialog_content);
        TextView confirmButton = (TextView) findViewById(R.id.dialog_confirm_button);
        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // With a null listener nothing happens, including the analytics event; otherwise
                // the event is logged after the listener returns.
                if (listener != null) {
                    listener.onClickListener(PrivacyDialog.this);
                    AnalyticsLogger.getInstance(context).logAction("点击同意按钮", "1");
                }
            }
        });

        String[] dialogNotes = context.getResources().getStringArray(R.array.dialog_js_content);

        StringBuilder sb = new StringBuilder();
        // Joins with "<br/>" after each item except the last, which gets one before it instead.
        // ["a","b","c"] becomes "a<br/>b<br/><br/>c", so a blank line sits before the last item;
        // ["a"] becomes "<br/>a" and an empty array gives "".
        for (int i = 0; i < dialogNotes.length; i++) {
            String text = dialogNotes[i];
            if (i == dialogNotes.length - 1) {
                sb.append("<br/>");
                sb.append(text);
            } else {
                sb.append(text);
                sb.append("<br/>");
            }
        }

        // Html.fromHtml turns each "<br/>" into a line break.
        content.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * Adds no behaviour beyond the library's own dismissal.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();
    }

    public interface ConfirmListener {
        void onClickListener(BasePopupWindow dialog);
    }
}
