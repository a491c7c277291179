package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

/**
 * Centred popup with one confirm text. Each tap passes the popup to the listener, which must
 * handle dismissing.
 */
public class SingleButtonDialog extends BasePopupWindow {

    /**
     * Required: the click handler calls it without a null check.
     */
    public ClickListener listener;

    public SingleButtonDialog(Context context, ClickListener listener) {
        super(context);
        setContentView(R.layout.dialog_single_button);
        setPopupGravity(Gravity.CENTER);
        this.listener = listener;
        bindViews();
    }

    /**
     * Runs from the constructor after setContentView, so the button can be found.
     */
    public final void bindViews() {
        TextView confirmButton = (TextView) findViewById(R.id.single_confirm_button);

        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onClickListener(SingleButtonDialog.this);
            }
        });
    }

    public interface ClickListener {
        void onClickListener(BasePopupWindow dialog);
    }
}
