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

import f.a.d_2;

import j.a.f_2;

public class NotifyPermissionDialog extends f_2 {

    public NotifyPermissionDialog(Context context) {
        super(context);
        i(Gravity.CENTER);

        TextView closeView = (TextView) b(R.id.notify_close);

        TextView confirmButton = (TextView) b(R.id.notify_confirm_button);

        closeView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                NotifyPermissionDialog.this.l();
            }
        });

        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Confirming only requests the permission. It does not close the dialog.
                PermissionHelper.requestNotificationPermission(context);

                // The one-off "_1" event is sent only while d_2.a returns false for this key, and
                // d_2.b is then called with the same key. The second event below is sent on every
                // confirm.
                if (!d_2.a("click_notification_permission")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext())
                            .logStringEvent("开启权限提示_1", "点击确认", "新状态页");
                    d_2.b("click_notification_permission");
                }

                AnalyticsLogger.getInstance(MApp.getAppContext())
                        .logStringEvent("开启权限提示", "点击确认", "新状态页");

            }
        });
    }

    @Override
    public View f() {
        return a(R.layout.dialog_notify_permission);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();

        // Every dismissal, by any path, stores today's date as a zero-padded year-month-day string
        // under "date" in the "notify_date" store.
        String currentDate = CommonUtils.formatNow("yyyy-MM-dd");
        new PrefsStore("notify_date").putString("date", currentDate);
    }
}
