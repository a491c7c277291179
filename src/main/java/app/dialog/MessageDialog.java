package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

/**
 * Popup whose message text is also its only tap target. Each tap passes the popup to the listener,
 * and the text can be changed at any time after construction.
 */
public class MessageDialog extends BasePopupWindow {

    public TextView messageView;

    /**
     * Required: the click handler calls it without a null check.
     */
    public ClickListener listener;

    public MessageDialog(Context context, ClickListener listener) {
        super(context);
        setContentView(R.layout.dialog_message);
        this.listener = listener;
        setupViews();
    }

    public final void setupViews() {
        // Enables the library's automatic mirroring for this popup; it is set before the view is
        // looked up.
        setAutoMirrorEnable(true);
        messageView = (TextView) findViewById(R.id.tv_message);

        messageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onClickListener(MessageDialog.this);
            }
        });
    }

    /**
     * Safe to call right after construction, because setupViews has already found the view.
     */
    public void setMessage(String content) {
        messageView.setText(content);
    }

    public interface ClickListener {
        void onClickListener(BasePopupWindow dialog);
    }
}
