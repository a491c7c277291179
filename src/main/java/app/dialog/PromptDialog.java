package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import j.a.f_2;

public class PromptDialog extends f_2 {

    public PromptDialog(Context context, ClickListener listener) {
        super(context);
        bindContent(listener);

    }

    /**
     * Shows fixed text from the click_hide string. Taps go to the listener, which is not
     * null-checked and must close the dialog itself if wanted.
     */
    public void bindContent(ClickListener listener) {
        TextView tip = (TextView) b(R.id.tv_message);
        tip.setText(R.string.click_hide);

        tip.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onClickListener(PromptDialog.this);
            }
        });
    }

    @Override
    public View f() {
        return a(R.layout.dialog_message_prompt);
    }

    public interface ClickListener {
        void onClickListener(f_2 dialog);
    }
}
