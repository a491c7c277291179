/*
 * Popup near the bottom of the screen showing a prompt followed by a tappable link name. The link
 * part is coloured and underlined with spans, and tapping anywhere on the text passes the popup to
 * the listener.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

import razerdp.basepopup.BasePopupWindow;

public class LinkDialog extends BasePopupWindow {

    public TextView linkView;

    public LinkDialog(Context context, ClickListener listener) {
        super(context);
        setContentView(R.layout.dialog_link_prompt);
        String textPrefix = context.getResources().getString(R.string.visit_message);
        String textLink = context.getResources().getString(R.string.channel_name);

        // Both the background colour and the two strings come from the context's resources.
        setBackgroundColor(context.getResources().getColor(R.color.transParent));

        setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Used together with the bottom gravity, this negative offset lifts the popup 200 pixels
        // above the bottom edge.
        setOffsetY(-200);
        linkView = (TextView) findViewById(R.id.tv_message);

        // The spans are set on the link text alone; inserting the prefix at 0 then moves them
        // along. With a 6-character prefix and a 4-character link, the spans cover 6 to 10, and
        // because they are exclusive-exclusive the inserted prefix is not styled.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(textLink);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#01D959")), 0, ssb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), 0, ssb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.insert(0, textPrefix);

        linkView.setText(ssb);
        linkView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Required: called without a null check.
                listener.onClickListener(LinkDialog.this);
            }
        });
    }

    public interface ClickListener {
        void onClickListener(BasePopupWindow dialog);
    }
}
