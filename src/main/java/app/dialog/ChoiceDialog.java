/*
 * Non-cancelable two-choice dialog. Its content is inflated only when showDialog is called, not in
 * the constructor.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pririrel.statussaver.R;

public class ChoiceDialog extends Dialog {

    public PositiveListener positiveListener;

    public NegativeListener negativeListener;

    public ChoiceDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Call this before using the buttons: bindViews can only find them after setContentView, and
     * the click handlers are attached there.
     */
    public void showDialog() {
        setContentView(R.layout.dialog_choice);
        setCancelable(false);
        bindViews();
    }

    public final void bindViews() {
        setCancelable(false);
        Button positiveButton = (Button) findViewById(R.id.btn_choice_dialog_positive);
        ImageView negativeButton = (ImageView) findViewById(R.id.btn_choice_dialog_negative);

        // The positive button leaves the dialog open; closing it is up to the listener.
        positiveButton.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(ChoiceDialog.this, v);
            }
        });

        // The negative button dismisses first, then notifies. negativeListener has no setter here,
        // so it stays null unless the field is assigned directly.
        negativeButton.setOnClickListener(v -> {
            dismiss();

            if (negativeListener != null) {
                negativeListener.onClick(ChoiceDialog.this, v);
            }
        });
    }

    /**
     * Returns this, so it can be chained before showDialog.
     */
    public ChoiceDialog setPositiveListener(PositiveListener listener) {
        positiveListener = listener;
        return this;
    }

    public interface PositiveListener {
        void onClick(ChoiceDialog dialog, View view);
    }

    public interface NegativeListener {
        void onClick(ChoiceDialog dialog, View view);
    }
}
