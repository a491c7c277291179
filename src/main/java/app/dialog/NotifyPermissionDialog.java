/*
 * Centred popup that asks for notification permission. Close dismisses it. Confirm asks
 * PermissionHelper for the permission and logs analytics events, but leaves the popup open. Every
 * dismissal, whatever its cause, stores the current day so other code can check when the prompt
 * was last seen.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.ads.AnalyticsLogger;

import app.util.CommonUtils;

import app.util.PermissionHelper;

import app.util.PrefsStore;

import app.util.ThrottledClickListener;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

import flags.FlagStore;

import razerdp.basepopup.BasePopupWindow;

public class NotifyPermissionDialog extends BasePopupWindow {

    public NotifyPermissionDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_notify_permission);
        setPopupGravity(Gravity.CENTER);

        TextView closeView = (TextView) findViewById(R.id.notify_close);

        TextView confirmButton = (TextView) findViewById(R.id.notify_confirm_button);

        closeView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Tapping close is one path to onDismiss below, which records the date.
                NotifyPermissionDialog.this.dismiss();
            }
        });

        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The request goes through PermissionHelper with the popup's context; this handler
                // neither waits for a result nor dismisses.
                PermissionHelper.requestNotificationPermission(context);

                // The one-off "_1" event is sent only while FlagStore.isSet returns false for this key, and
                // FlagStore.setFlag is then called with the same key. The second event below is sent on every
                // confirm.
                if (!FlagStore.isSet("click_notification_permission")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext())
                            .logStringEvent("开启权限提示_1", "点击确认", "新状态页");
                    FlagStore.setFlag("click_notification_permission");
                }

                AnalyticsLogger.getInstance(MApp.getAppContext())
                        .logStringEvent("开启权限提示", "点击确认", "新状态页");

            }
        });
    }

    /**
     * Overwrites the stored value on each dismissal, so only the most recent day is kept.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();

        // Formatted as year-month-day with zero padding, so dates sort correctly as strings.
        String currentDate = CommonUtils.formatNow("yyyy-MM-dd");
        new PrefsStore("notify_date").putString("date", currentDate);
    }
}
