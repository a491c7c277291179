/*
 * Centred popup built on the BasePopupWindow library with a single confirm button. Each tap passes
 * this popup to the listener given at construction, which decides what happens next, including
 * whether to dismiss.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

public class ButtonDialog extends BasePopupWindow {
    /**
     * Required: the click handler calls it without a null check.
     */
    public final ClickListener listener;

    public ButtonDialog(Context context, ClickListener listener) {
        super(context);
        setContentView(R.layout.dialog_first_use);
        setPopupGravity(Gravity.CENTER);
        this.listener = listener;

        bindViews();
    }

    /**
     * Runs from the constructor after setContentView, so the button can be found.
     */
    public final void bindViews() {
        Button button = (Button) findViewById(R.id.btn_confirm);
        button.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onClickListener(ButtonDialog.this);
            }
        });
    }

    public interface ClickListener {
        void onClickListener(BasePopupWindow dialog);
    }
}
