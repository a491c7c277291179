/*
 * Result dialog that is inflated and wired in its constructor. setContent then switches it between
 * a success form and a failure form. In the failure form a secondary text opens Navigator and
 * closes the dialog, while the main action text always reports to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.Navigator;
import app.util.ThrottledClickListener;

public class ResultDialog extends Dialog {

    /**
     * Kept for string lookups and for Navigator.launch.
     */
    public Context context;

    public TextView titleText;

    public TextView contentText;

    public TextView secondaryText;

    public TextView actionText;

    public ImageView iconView;

    public ActionListener actionListener;

    /**
     * The layout is inflated and the views are bound here, so setContent can be called right away.
     */
    public ResultDialog(Context context, ActionListener listener) {
        super(context);
        this.context = context;
        setContentView(R.layout.result_dialog);
        setCanceledOnTouchOutside(false);

        actionListener = listener;
        bindViews();
    }

    /**
     * When result is true, content is ignored: only the title, a tick icon and the confirm label
     * are shown. When false, the content and secondary text are shown with a cross icon and the
     * visit label.
     */
    public void setContent(String title, String content, boolean result) {
        if (result) {
            titleText.setText(title);
            contentText.setVisibility(View.GONE);
            secondaryText.setVisibility(View.GONE);
            iconView.setImageResource(R.drawable.tick_icon);
            actionText.setText(context.getString(R.string.confirm));
        } else {
            titleText.setText(title);
            contentText.setText(content);
            contentText.setVisibility(View.VISIBLE);
            secondaryText.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.cross_icon);
            actionText.setText(context.getString(R.string.visit));
        }
    }

    public final void bindViews() {
        titleText = (TextView) findViewById(R.id.tv_content);
        contentText = (TextView) findViewById(R.id.result_message);
        iconView = (ImageView) findViewById(R.id.result_icon);
        secondaryText = (TextView) findViewById(R.id.result_secondary_text);

        // Launches Navigator first, then dismisses this dialog.
        secondaryText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Navigator.launch(context);
                ResultDialog.this.dismiss();
            }
        });

        actionText = (TextView) findViewById(R.id.confirm_positive_text);
        // The same view reads confirm or visit depending on setContent. The listener is called
        // without a null check and must dismiss the dialog itself.
        actionText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                actionListener.onClickListener(ResultDialog.this);
            }
        });

    }

    public interface ActionListener {
        void onClickListener(Dialog dialog);
    }
}
