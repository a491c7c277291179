package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import j.a.f_2;

public class SingleButtonDialog extends f_2 {

    public ClickListener listener;

    public SingleButtonDialog(Context context, ClickListener listener) {
        super(context);
        i(Gravity.CENTER);
        this.listener = listener;
        bindViews();
    }

    /**
     * Clicks are throttled and forwarded to the listener, which is not null-checked. The dialog
     * does not close itself; the listener must do that.
     */
    public final void bindViews() {
        TextView confirmButton = (TextView) b(R.id.single_confirm_button);

        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onClickListener(SingleButtonDialog.this);
            }
        });
    }

    @Override
    public View f() {
        return a(R.layout.dialog_single_button);
    }

    public interface ClickListener {
        void onClickListener(f_2 dialog);
    }
}
