package com.pririrel.statussaver.base;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pririrel.statussaver.MApp;

/**
 * Every screen registers with MApp while it exists, so MApp.finishAllActivities can close it.
 * The status bar is translucent unless a screen clears the flag after super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        MApp.getInstance().registerActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MApp.getInstance().unregisterActivity(this);
    }

    public void close() {
        finish();
    }
}
