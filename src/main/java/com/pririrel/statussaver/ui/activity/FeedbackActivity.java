/*
 * Collects a star rating and a short message and hands them to an email app through a chooser,
 * with device details and the app version attached. onCreate binds the views and calls
 * initInputWatcher, which caps the message at 120 characters and enables the submit button only
 * while the text is non-empty. onClickEvent sends the submit tap to sendFeedbackEmail and the back
 * tap to finish. After a send that some app can handle, the input is cleared and the "show_praise"
 * flag is set.
 */
package com.pririrel.statussaver.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.util.CommonUtils;
import app.util.DeviceInfo;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;

import flags.FlagStore;

public class FeedbackActivity extends BaseActivity{
    public EditText feedbackInput;
    public RatingBar ratingBar;
    public Button submitButton;
    public final void initInputWatcher() {
        // Text past 120 characters is cut off, so the mailed message never exceeds that length.
        InputFilter[] filters = {new InputFilter.LengthFilter(120)};
        feedbackInput.setFilters(filters);
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so deleting the last character disables the button again and
                // an empty message cannot be sent from it.
                if (s.length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    public final void sendFeedbackEmail() {
        try {
            String[] recipients = new String[]{"feedback@mail.example"};
            // Example: 4 stars and the text "hi" give "rating:4.0<br/> msg: hi<br/>", because
            // getRating returns a float; device info is appended after this.
            String msg = "rating:" + ratingBar.getRating() +  "<br/>" + " msg: " + feedbackInput.getText().toString() + "<br/>";
            StringBuilder content = new StringBuilder();
            content.append(msg);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, recipients);

            content.append(DeviceInfo.getDeviceInfo(this));
            i.putExtra(Intent.EXTRA_TEXT, content.toString());
            // The subject joins the app name, the app version and "Feedback" with underscores.
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "_" + CommonUtils.getAppVersion(this) + "_Feedback");
            // When no installed app can handle the send intent, the chooser is not shown and the
            // typed text and the flag stay as they were.
            if (i.resolveActivity(FeedbackActivity.this.getPackageManager()) != null) {
                Intent chooser = Intent.createChooser(i, "Choose Email Client");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                feedbackInput.setText("");
                FlagStore.setFlag("show_praise");
            }
        } catch (Exception emailException) {
            // A failure while building or starting the intent is only printed, and the screen
            // stays open with its input intact.
            emailException.printStackTrace();
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackInput = (EditText)findViewById(R.id.edit_to_input);
        ratingBar = (RatingBar)findViewById(R.id.rating_bar);
        TextView title = (TextView)findViewById(R.id.txt_activity_title);
        // submitButton must be bound before initInputWatcher runs, because its listener toggles
        // this button.
        submitButton = findViewById(R.id.btn_to_mail);
        title.setText(R.string.txt_main_feedback);

        initInputWatcher();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    // Click handler bound from the layout.
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_to_mail:
                sendFeedbackEmail();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Copies previousScreenId into currentScreenId when the screen is destroyed, as the other screens
        // here do.
        MApp.currentScreenId = MApp.previousScreenId;
    }
}
