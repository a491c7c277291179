/*
 * Plays a video bundled as a raw resource, with standard media controls, under a visible title.
 * onCreate sets the layout first, then initVideoPlayer looks up the views and builds the resource
 * URI from the package name and the resource id. It starts playback and closes the screen either
 * when the video completes or when the back image is tapped.
 */
package com.pririrel.statussaver.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;

public class GuideVideoActivity extends BaseActivity {
    public final void initVideoPlayer()
    {
        VideoView videoView = (VideoView)this.findViewById(R.id.guide_video_view);
        ImageView back_btn = (ImageView)this.findViewById(R.id.btn_back);
        TextView tv_title = (TextView)this.findViewById(R.id.txt_activity_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.txt_how_status_work);
        videoView.setVideoURI(Uri.parse("android.resource://"+this.getPackageName()+"/"+R.raw.guide_video));
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.start();
        videoView.requestFocus();
        // Reaching the end closes the screen, so the video cannot be replayed without reopening
        // it.
        videoView.setOnCompletionListener(mp -> finish());
        back_btn.setOnClickListener(v -> {
            finish();
        });
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_video);
        initVideoPlayer();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Copies previousScreenId into currentScreenId when the screen is destroyed, as the other screens
        // here do.
        MApp.currentScreenId = MApp.previousScreenId;
    }
}
