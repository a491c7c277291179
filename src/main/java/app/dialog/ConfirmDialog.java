/*
 * Configurable confirm dialog. Chained setters store the title, message, button texts, listeners
 * and checkbox flag in fields. showDialog inflates the layout and bindViews reads those fields
 * once, so every setter must run before showDialog. Any part whose text is null or empty is
 * hidden, and that button gets no click handler.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririrel.statussaver.R;

public class ConfirmDialog extends Dialog {

    public PositiveListener positiveListener;
    public NegativeListener negativeListener;
    public RelativeLayout positiveButton;
    public RelativeLayout negativeButton;
    public String messageText;
    public String titleText;
    public String positiveText;
    public String negativeText;
    /**
     * Defaults to false, which hides the checkbox.
     */
    public boolean showCheckBox = false;
    public CheckListener checkListener;

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Touching outside does not close the dialog, but the back key can, because cancelable is left
     * unchanged.
     */
    public void showDialog() {
        setContentView(R.layout.dialog_confirm);
        setCanceledOnTouchOutside(false);
        bindViews();
    }

    public final void bindViews() {
        TextView title = (TextView) findViewById(R.id.confirm_title);
        TextView message = (TextView) findViewById(R.id.confirm_message);
        TextView positive = (TextView) findViewById(R.id.confirm_positive_text);
        TextView negative = (TextView) findViewById(R.id.confirm_negative_text);
        positiveButton = (RelativeLayout) findViewById(R.id.confirm_positive_button);
        negativeButton = (RelativeLayout) findViewById(R.id.confirm_negative_button);

        RadioButton checkbox = (RadioButton) findViewById(R.id.confirm_checkbox);

        // The check listener is attached only when the checkbox is shown; with showCheckBox false
        // it is never called.
        if (showCheckBox) {
            checkbox.setVisibility(View.VISIBLE);

            checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (checkListener != null) {
                    checkListener.onCheckChanged(isChecked);
                }
            });
        } else {
            checkbox.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(titleText)) {
            title.setText(titleText);
        } else {
            title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(messageText)) {
            message.setText(messageText);
        } else {
            message.setVisibility(View.GONE);
        }

        // The positive click only notifies and leaves the dialog open. The listener receives the
        // button layout, not the inner text view.
        if (!TextUtils.isEmpty(positiveText)) {
            positive.setText(positiveText);
            positiveButton.setOnClickListener(v -> {
                if (positiveListener != null) {
                    positiveListener.onPositiveClick(ConfirmDialog.this, positiveButton);
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(negativeText)) {
            negative.setText(negativeText);
            // The negative click notifies the listener first and then always dismisses, even when
            // no listener is set.
            negativeButton.setOnClickListener(v -> {
                if (negativeListener != null) {
                    negativeListener.onNegativeClick(ConfirmDialog.this, negativeButton);
                }
                ConfirmDialog.this.dismiss();
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

    public interface PositiveListener {
        void onPositiveClick(ConfirmDialog dialog, View v);
    }

    public interface NegativeListener {
        void onNegativeClick(ConfirmDialog dialog, View v);
    }

    public interface CheckListener {
        void onCheckChanged(boolean isChecked);
    }

    /**
     * A String overload that returns this for chaining. It only stores the text for the title view
     * and does not call Dialog.setTitle.
     */
    public ConfirmDialog setTitle(String content) {
        titleText = content;
        return this;
    }

    public ConfirmDialog setMessage(String content) {
        messageText = content;
        return this;
    }

    public ConfirmDialog setPositiveText(String content) {
        positiveText = content;
        return this;
    }

    public ConfirmDialog setNegativeText(String content) {
        negativeText = content;
        return this;
    }

    public ConfirmDialog setPositiveListener(PositiveListener listener) {
        positiveListener = listener;
        return this;
    }

    public ConfirmDialog setNegativeListener(NegativeListener listener) {
        negativeListener = listener;
        return this;
    }

    /**
     * Must be called before showDialog; later changes are not applied to the checkbox.
     */
    public ConfirmDialog setShowCheckBox(boolean show) {
        showCheckBox = show;
        return this;
    }

    public ConfirmDialog setCheckListener(CheckListener listener) {
        checkListener = listener;
        return this;
    }

}
