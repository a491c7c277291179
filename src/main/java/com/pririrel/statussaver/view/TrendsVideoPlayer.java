package com.pririrel.statussaver.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import player.media.MediaPlayerHolder;
import player.media.MediaUtils;

import app.model.Result;
import app.model.ResultEntry;
import app.model.ResultPosition;
import app.util.FileUtils;
import app.util.ThrottledClickListener;

import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;

import cn.jzvd.JZVideoPlayerStandard;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

import prefs.flags.FlagStore;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Video player tied to one Result. It posts its playback states to the default EventBus as
 * ResultEntry events and reports retry, seek, timeout and playing to an optional VideoListener.
 */
public class TrendsVideoPlayer extends JZVideoPlayerStandard {

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Result result;
    public View retryView;
    public VideoListener videoListener;

    public TrendsVideoPlayer(Context context) {
        super(context);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        retryView = findViewById(R.id.retry_layout);
        retryView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if(videoListener!=null){
                    videoListener.onRetry();
                }
            }
        });
    }

    public TrendsVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.trends_jz_layout_standard;
    }


    @Override
    public void B() {
        if (result != null) {
          String path;

            if (StatusRepository.getInstance().isDownloadComplete(result.getVideoName())) {
                result.setStatus("over");
                // ".mp4" is appended only when missing: "clip" becomes "<appFolder>/clip.mp4",
                // while "clip.mp4" is kept as is.
                path=FileUtils.getInstance().getAppFolder() + File.separator + (result.getVideoName().endsWith(".mp4") ? result.getVideoName() : result.getVideoName() + ".mp4");
             }else {
                path=result.getUrl();
            }
            // This return leaves the whole method, so the analytics flag and super.B() are skipped
            // when there is no path.
            if (TextUtils.isEmpty(path)) return;

            if (TextUtils.isEmpty(result.getVideoName())) {
                a(path, 0);
            } else {

                // An empty video name or the "hi" locale uses the two-argument a(path, 0); every
                // other case also passes the video name.
                if (("hi").equals(MApp.getInstance()
                        .getResources().getConfiguration()
                        .locale.getLanguage())) {
                   a(path, 0);
                } else {
                    a(path, 0, result.getVideoName());
                }
            }
            EventBus.getDefault().post(new ResultPosition(result, 512));

        }
        // The flag is set after logging, so this event is sent only on the first play.
        if (!FlagStore.isSet("trend_play_video")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击播放_1", "状态趋势页");
            FlagStore.markSet("trend_play_video");
        }
        super.B();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.start) {
            Log.i("JiaoZiVideoPlayer", "onClick start [" + hashCode() + "] ");
            // With no p, or no item at q, a no_url toast is shown and nothing starts.
            if (this.p == null || MediaUtils.getItem(this.p, q) == null) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_url), Toast.LENGTH_SHORT).show();
                return;
            }
            // When b_4 is 0, a remote source (not starting with "file" or "/") with no Wi-Fi and N
            // false goes to z() instead of starting. Local paths start regardless of network.
            if (this.b_4 == 0) {
                String controlTest=MediaUtils.getItem(this.p, q).toString();
                if (!controlTest.startsWith("file")
                        && !controlTest.startsWith("/")
                        && !MediaUtils.isWifiConnected(getContext())
                        && !N) {
                    z();
                    return;
                }
                B();
                a(0);
            } else if (this.b_4 == 3) {
                a(3);
                Log.d("JiaoZiVideoPlayer", "pauseVideo [" + hashCode() + "] ");
                MediaPlayerHolder.pause();
                r();
            } else if (this.b_4 == 5) {
                a(4);
                MediaPlayerHolder.start();
                s();
            } else if (this.b_4 == 6) {
                // When b_4 is 6, B() runs again, which re-resolves the path. A download that
                // finished since the first try is then played from disk.
                a(2);
                B();
            }
        } else if (i == R.id.fullscreen) {
            Log.i("JiaoZiVideoPlayer", "onClick fullscreen [" + hashCode() + "] ");
            // Fullscreen is ignored while b_4 is 6.
            if (this.b_4 == 6) {
                return;
            }
            if (c_4 == 2) {
                E();
            } else {
                Log.d("JiaoZiVideoPlayer", "toFullscreenActivity [" + hashCode() + "] ");
                a(7);
                C();
            }
        }
    }

    @Override
    public void u() {
        super.u();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStatePreparing");
        resultEntry.setResult(result);
        EventBus.getDefault().post(resultEntry);

    }


    @Override
    public void s() {
        super.s();
        if (videoListener != null) {
            videoListener.onPlaying();
        }
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStatePlaying");
        EventBus.getDefault().post(resultEntry);
        ControlsTimer controlsTimer= new ControlsTimer(8000,1000);
        controlsTimer.start();
    }

    /**
     * Fires onTimeout 8 s after playback starts, but only if b_4 is 3 or 5 at that moment.
     * Cancelling from onTick stops onFinish, so any tick that sees b_4 other than 3 suppresses the
     * timeout.
     */
    public class ControlsTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ControlsTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (b_4 == 3 || b_4 == 5) {
                if (videoListener != null) {
                    videoListener.onTimeout();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (b_4 != 3) {
                cancel();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    H();
                    break;
                case MotionEvent.ACTION_UP:
                    V();
                    break;
            }
        } else if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    V();
                    if (B) {
                        long vpdown = getDuration();
                        // A zero duration becomes 1 to avoid dividing by zero. Progress is a
                        // percentage: G 30000 with duration 120000 gives 25.
                        if (vpdown == 0)
                            vpdown = 1;
                        int time = (int) (G * 100L / vpdown);
                        U.setProgress(time);
                    }
                    // Only when both B and A are false: a(102), then onSeek, then S().
                    if (!B && !A) {
                        a(102);
                        if (videoListener != null) {
                            videoListener.onSeek();

                        }
                        S();
                    }
                    break;
            }
        }
        return super.onTouch(v, event);
    }

    @Override
    public void W() {
        switch (b_4) {
            case 3:
                f_4.setVisibility(VISIBLE);
                f_4.setImageResource(R.drawable.jz_pause_selector);
                retryView.setVisibility(GONE);
                break;
            case 7:
                f_4.setVisibility(INVISIBLE);
                f0.setVisibility(GONE);
                break;
            case 6:
                f_4.setVisibility(VISIBLE);
                f_4.setImageResource(R.drawable.trend_refresh);
                retryView.setVisibility(VISIBLE);
                break;
            default:
                f_4.setImageResource(R.drawable.jz_play_selector);
                retryView.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void o() {
        super.o();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStateAutoComplete");
        EventBus.getDefault().post(resultEntry);
    }

    @Override
    public void r() {

        super.r();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStatePause");
        EventBus.getDefault().post(resultEntry);
    }

    @Override
    public void p() {
        super.p();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStateError");
        EventBus.getDefault().post(resultEntry);

    }

    public void setOnVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }


    public interface VideoListener {

        public void onSeek();

        public void onTimeout();

        public void onRetry();

        public void onPlaying();

    }


}
