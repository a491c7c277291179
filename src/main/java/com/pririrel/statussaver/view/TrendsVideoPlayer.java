/*
 * Extends the JZ standard video player for a trends feed: startVideo() plays a local file when
 * StatusRepository reports the item's download as complete, or its URL otherwise, passing the
 * chosen path to setUp before the base class plays it. Each state callback (preparing, playing,
 * pause, error, auto-complete) posts a ResultEntry on the default EventBus, labelled with the
 * callback's name. onStatePlaying also notifies the VideoListener and starts a ControlsTimer. The
 * listener, set through setOnVideoListener, receives retry clicks from retryView, blank-area taps,
 * playback start and the timeout. result must be set before startVideo() for any of the path logic
 * to run.
 */
package com.pririrel.statussaver.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUserAction;
import cn.jzvd.JZUserActionStandard;
import cn.jzvd.JZUtils;

import app.model.Result;
import app.model.ResultEntry;
import app.model.ResultCodeEvent;
import app.util.FileUtils;
import app.util.ThrottledClickListener;

import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;

import cn.jzvd.JZVideoPlayerStandard;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

import flags.FlagStore;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class TrendsVideoPlayer extends JZVideoPlayerStandard {

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * The item being played. When it is null, startVideo() skips path resolution and calls
     * super.startVideo() on whatever data source was set up before, and onStatePreparing posts an
     * entry with a null result.
     */
    public Result result;
    /**
     * Looked up in init(). updateStartImage() shows it only in the auto-complete state.
     */
    public View retryView;
    /**
     * Optional listener. Every call site checks it for null, so events are dropped while it is
     * unset.
     */
    public VideoListener videoListener;

    public TrendsVideoPlayer(Context context) {
        super(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // The layout from getLayoutId() must contain retry_layout, or findViewById returns null
        // and setting the click listener fails.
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
        // This layout supplies the ids this class reads: retry_layout, start, fullscreen,
        // bottom_seek_progress and surface_container.
        return R.layout.trends_jz_layout_standard;
    }


    @Override
    public void startVideo() {
        if (result != null) {
          String path;

            // The completed-download check is keyed on the video name. A finished item is marked
            // "over" and played from the app folder, with ".mp4" added only when missing: "clip"
            // becomes appFolder/clip.mp4, while "clip.mp4" stays as it is.
            if (StatusRepository.getInstance().isDownloadComplete(result.getVideoName())) {
                result.setStatus("over");
                path=FileUtils.getInstance().getAppFolder() + File.separator + (result.getVideoName().endsWith(".mp4") ? result.getVideoName() : result.getVideoName() + ".mp4");
             }else {
                path=result.getUrl();
            }
            // This return leaves the whole method, so the analytics flag and super.startVideo() are skipped
            // when there is no path.
            if (TextUtils.isEmpty(path)) return;

            if (TextUtils.isEmpty(result.getVideoName())) {
                setUp(path, 0);
            } else {

                // An empty video name or the "hi" locale uses the two-argument setUp(path, 0); every
                // other case also passes the video name.
                if (("hi").equals(MApp.getInstance()
                        .getResources().getConfiguration()
                        .locale.getLanguage())) {
                   setUp(path, 0);
                } else {
                    setUp(path, 0, result.getVideoName());
                }
            }
            // After setUp, posts a ResultCodeEvent with code 512 carrying the result. This happens
            // before the analytics check and the base start.
            EventBus.getDefault().post(new ResultCodeEvent(result, 512));

        }
        // The action is logged only while the flag is unset. markSet then stops later plays from
        // logging it again, whether or not result is set.
        if (!FlagStore.isSet("trend_play_video")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击播放_1", "状态趋势页");
            FlagStore.markSet("trend_play_video");
        }
        // Runs even when result is null.
        super.startVideo();
    }

    @Override
    public void onClick(View v) {
        // Replaces the base click handling. Only the start and fullscreen ids are handled, and
        // clicks on any other view do nothing here.
        int i = v.getId();
        if (i == R.id.start) {
            Log.i("JiaoZiVideoPlayer", "onClick start [" + hashCode() + "] ");
            // With no dataSourceObjects, or no item at currentUrlMapIndex, a no_url toast is shown and nothing starts.
            if (this.dataSourceObjects == null || JZUtils.getCurrentFromDataSource(this.dataSourceObjects, currentUrlMapIndex) == null) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_url), Toast.LENGTH_SHORT).show();
                return;
            }
            // When currentState is 0, a remote source (not starting with "file" or "/") with no Wi-Fi and WIFI_TIP_DIALOG_SHOWED
            // false goes to showWifiDialog() instead of starting. Local paths start regardless of network.
            if (this.currentState == CURRENT_STATE_NORMAL) {
                String currentUrl=JZUtils.getCurrentFromDataSource(this.dataSourceObjects, currentUrlMapIndex).toString();
                if (!currentUrl.startsWith("file")
                        && !currentUrl.startsWith("/")
                        && !JZUtils.isWifiConnected(getContext())
                        && !WIFI_TIP_DIALOG_SHOWED) {
                    showWifiDialog();
                    return;
                }
                // Goes through the override above, so the path is resolved again on every start
                // from the normal state.
                startVideo();
                onEvent(JZUserAction.ON_CLICK_START_ICON);
            } else if (this.currentState == CURRENT_STATE_PLAYING) {
                // Pause order: report the user action, pause the shared JZMediaManager, then run
                // onStatePause, which posts its ResultEntry.
                onEvent(JZUserAction.ON_CLICK_PAUSE);
                Log.d("JiaoZiVideoPlayer", "pauseVideo [" + hashCode() + "] ");
                JZMediaManager.pause();
                onStatePause();
            } else if (this.currentState == CURRENT_STATE_PAUSE) {
                // Resuming goes through onStatePlaying, which starts a new ControlsTimer on each
                // resume.
                onEvent(JZUserAction.ON_CLICK_RESUME);
                JZMediaManager.start();
                onStatePlaying();
            } else if (this.currentState == CURRENT_STATE_AUTO_COMPLETE) {
                // When currentState is 6, startVideo() runs again, which re-resolves the path. A download that
                // finished since the first try is then played from disk.
                onEvent(JZUserAction.ON_CLICK_START_AUTO_COMPLETE);
                startVideo();
            }
        } else if (i == R.id.fullscreen) {
            Log.i("JiaoZiVideoPlayer", "onClick fullscreen [" + hashCode() + "] ");
            // Fullscreen is ignored while currentState is 6.
            if (this.currentState == CURRENT_STATE_AUTO_COMPLETE) {
                return;
            }
            // From fullscreen the button returns through backPress(). Otherwise it opens the
            // fullscreen window.
            if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                backPress();
            } else {
                Log.d("JiaoZiVideoPlayer", "toFullscreenActivity [" + hashCode() + "] ");
                onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                startWindowFullscreen();
            }
        }
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        // Position 99 with the callback name as label. Only this preparing entry carries result;
        // the other state entries leave it unset.
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStatePreparing");
        resultEntry.setResult(result);
        EventBus.getDefault().post(resultEntry);

    }


    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        if (videoListener != null) {
            videoListener.onPlaying();
        }
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStatePlaying");
        EventBus.getDefault().post(resultEntry);
        // 8000 ms in total, checked with a tick every 1000 ms.
        ControlsTimer controlsTimer= new ControlsTimer(8000,1000);
        controlsTimer.start();
    }

    /**
     * Fires onTimeout 8 s after playback starts, but only if currentState is 3 or 5 at that moment.
     * Cancelling from onTick stops onFinish, so any tick that sees currentState other than 3 suppresses the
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
            if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
                if (videoListener != null) {
                    videoListener.onTimeout();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (currentState != CURRENT_STATE_PLAYING) {
                cancel();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // On the seek bar, touching down keeps the controls from being hidden, and lifting
        // restarts the dismiss countdown.
        if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelDismissControlViewTimer();
                    break;
                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    break;
            }
        } else if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    if (mChangePosition) {
                        long duration = getDuration();
                        // A zero duration becomes 1 to avoid dividing by zero. Progress is a
                        // percentage: mSeekTimePosition 30000 with duration 120000 gives 25.
                        if (duration == 0)
                            duration = 1;
                        int progress = (int) (mSeekTimePosition * 100L / duration);
                        bottomProgressBar.setProgress(progress);
                    }
                    // Only when both mChangePosition and mChangeVolume are false: onEvent(102), then onSeek, then onClickUiToggle().
                    if (!mChangePosition && !mChangeVolume) {
                        onEvent(JZUserActionStandard.ON_CLICK_BLANK);
                        if (videoListener != null) {
                            videoListener.onSeek();

                        }
                        onClickUiToggle();
                    }
                    break;
            }
        }
        // Both branches fall through to the base handler, so its seek and volume gestures still
        // run, and its return value is used.
        return super.onTouch(v, event);
    }

    @Override
    public void updateStartImage() {
        switch (currentState) {
            case CURRENT_STATE_PLAYING:
                startButton.setVisibility(VISIBLE);
                startButton.setImageResource(R.drawable.jz_pause_selector);
                retryView.setVisibility(GONE);
                break;
            // Error hides the start button and the replay text but leaves retryView's visibility
            // unchanged.
            case CURRENT_STATE_ERROR:
                startButton.setVisibility(INVISIBLE);
                replayTextView.setVisibility(GONE);
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                startButton.setVisibility(VISIBLE);
                startButton.setImageResource(R.drawable.trend_refresh);
                retryView.setVisibility(VISIBLE);
                break;
            // Normal, preparing, pause and any other state get the play icon with retry hidden.
            // startButton's visibility is left unchanged here.
            default:
                startButton.setImageResource(R.drawable.jz_play_selector);
                retryView.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStateAutoComplete");
        EventBus.getDefault().post(resultEntry);
    }

    @Override
    public void onStatePause() {

        super.onStatePause();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStatePause");
        EventBus.getDefault().post(resultEntry);
    }

    @Override
    public void onStateError() {
        super.onStateError();
        ResultEntry resultEntry = new ResultEntry();
        resultEntry.setPosition(99);
        resultEntry.setLabel("onStateError");
        EventBus.getDefault().post(resultEntry);

    }

    public void setOnVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }


    /**
     * onSeek fires on a blank tap with no seek or volume gesture, not when a seek happens.
     * onTimeout fires from ControlsTimer, onRetry from retryView, and onPlaying on each entry into
     * the playing state.
     */
    public interface VideoListener {

        public void onSeek();

        public void onTimeout();

        public void onRetry();

        public void onPlaying();

    }


}
