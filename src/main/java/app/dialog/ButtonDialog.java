package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import j.a.f_2;

public class ButtonDialog extends f_2 {
    public final ClickListener listener;

    public ButtonDialog(Context context, ClickListener listener) {
        super(context);
        i(Gravity.CENTER);
        this.listener = listener;

        bindViews();
    }

    /**
     * Clicks are throttled and forwarded to the final listener, which is not null-checked. The
     * dialog does not close itself.
     */
    public final void bindViews() {
        Button button = (Button) b(R.id.btn_confirm);
        button.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onClickListener(ButtonDialog.this);
            }
        });
    }

    @Override
    public View f() {
        return a(R.layout.dialog_first_use);
    }

    public interface ClickListener {
        void onClickListener(f_2 dialog);
    }
}
