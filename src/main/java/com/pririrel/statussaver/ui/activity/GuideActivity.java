/*
 * Shows a one-screen guide with the status bar made non-translucent and the system UI visible. Its
 * OK button opens the main screen and closes the guide. The first tap, while the "click_to_main"
 * flag is unset, also logs an analytics action and then sets the flag, so later taps skip the log.
 */
package com.pririrel.statussaver.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;

import app.ads.AnalyticsLogger;
import app.util.Navigator;
import app.util.ThrottledClickListener;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;

import flags.FlagStore;

public class GuideActivity extends BaseActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setContentView(R.layout.activity_guide);
        Button btnOk = (Button)findViewById(R.id.btn_to_main);
        btnOk.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if(!FlagStore.hasFlag("click_to_main")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击OK_1", "新状态页");
                    FlagStore.setFlag("click_to_main");
                }
                Navigator.openMain(GuideActivity.this,null);
                // Finishing after opening main removes the guide, so back from main does not
                // return to it.
                finish();
            }
        });
    }
}
