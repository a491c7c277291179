/*
 * Settings screen whose links and switches are all served by one onClick that dispatches on the
 * view id. bindViews reads the auto-save and notification states from ConfigPrefs and runs in both
 * onCreate and onResume. Turning auto-save on or off saves the new value and posts both switch
 * states on EventBus as a FlagPair. Rating from the version text depends on
 * MainActivity.dialogShowing.
 */
package com.pririrel.statussaver.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.model.FlagPair;
import app.prefs.ConfigPrefs;
import app.util.CommonUtils;
import app.util.Navigator;
import app.util.PermissionHelper;
import app.util.ShareHelper;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    public Switch notifySwitch;
    public Switch autoSaveSwitch;

    /**
     * Reads the static MainActivity.dialogShowing; it decides whether the version text is enabled
     * and whether clicking it rates the app.
     */
    public final boolean isDialogShowing() {
        return MainActivity.dialogShowing;
    }

    /**
     * Each call looks the views up again, re-reads both switch states and the version text's
     * enabled state, and sets this activity as the click listener, replacing the one set before.
     */
    public final void bindViews() {
        RelativeLayout permissionLayout = findViewById(R.id.permissionLayout);
        notifySwitch = findViewById(R.id.switch_notify);
        notifySwitch.setChecked(ConfigPrefs.isNotificationEnabled(this));
        autoSaveSwitch = findViewById(R.id.switch_autoSave);
        autoSaveSwitch.setChecked(ConfigPrefs.isAutoSaveEnabled(this));
        TextView rateText = findViewById(R.id.rate);
        TextView feedbackText = findViewById(R.id.feedback);
        TextView shareText = findViewById(R.id.share);
        TextView guideText = findViewById(R.id.guide);
        TextView versionText = findViewById(R.id.versionCode);
        versionText.setText(CommonUtils.getAppVersion(this));
        ImageView backIcon = findViewById(R.id.btnBack);
        // The version text stays disabled unless the MainActivity flag is set.
        versionText.setEnabled(isDialogShowing());
        TextView pageTitle = findViewById(R.id.detailTitle);

        shareText.setOnClickListener(this);
        versionText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        rateText.setOnClickListener(this);
        guideText.setOnClickListener(this);
        permissionLayout.setOnClickListener(this);
        autoSaveSwitch.setOnClickListener(this);
        notifySwitch.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        pageTitle.setText(2131689739);
    }

    @Override
    public void onClick(View view) {
        // Ids with no case are ignored; the logo case only matters if some view with that id
        // reports its clicks to this listener.
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.guide:
                Navigator.openGuide(this);
                break;
            // When a Switch reports a click, isChecked already holds the new state. The setting is
            // saved first, and then both switch states are posted together.
            case R.id.switch_autoSave:
                ConfigPrefs.setAutoSaveEnabled(this, autoSaveSwitch.isChecked());
                EventBus.getDefault().post(new FlagPair(notifySwitch.isChecked(), autoSaveSwitch.isChecked()));
                break;
            // The notify switch shows the system's notification setting for this app, so a toggle
            // opens that setting; onResume reads the switch from it again.
            case R.id.switch_notify:
                PermissionHelper.requestNotificationPermission(this);
                break;
            case R.id.feedback:
                Navigator.openFeedback(this, null);
                break;
            case R.id.rate:
                CommonUtils.rateApp(this);
                break;
            case R.id.versionCode:
                if (isDialogShowing()) {
                    CommonUtils.rateApp(this);
                }
                break;
            case R.id.logo:
                if (isDialogShowing()) {
                    CommonUtils.rateApp(this);
                }
                break;
            case R.id.permissionLayout:
                PermissionHelper.requestPermission(this);
                break;
            case R.id.share:
                ShareHelper.shareAppLink(this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492902);
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When this screen closes, the current screen id goes back to the one stored before it.
        MApp.currentScreenId = MApp.previousScreenId;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindViews();
    }
}
