/*
 * Extends the JZVideo standard player so that four playback moments reach outside code: each
 * startVideo call is reported as a recorded play, reaching the end as auto-complete, entering the
 * playing state as success and entering the error state as failure. Each hook runs the library's
 * own handling first and only then calls its listener. The two listener fields are independent,
 * and either may be null, in which case that hook behaves like the plain player.
 */
package com.pririrel.statussaver.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JZVideoPlayerStandard;

/**
 * The list player's row. It tells its listeners when a start is recorded, when playback reaches
 * the end, and whether playback started or failed.
 */
public class MyVideoPlayer extends JZVideoPlayerStandard {

    public OnStateAutoCompleteListener onStateAutoCompleteListener;
    public VideoListener videoListener;

    public MyVideoPlayer(Context context) {
        super(context);
    }

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateAutoComplete(OnStateAutoCompleteListener listener) {
        this.onStateAutoCompleteListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * onRecordPlay follows super.startVideo, so it fires for every start attempt, whether playing
     * or error comes next.
     */
    @Override
    public void startVideo() {
        super.startVideo();
        if (onStateAutoCompleteListener != null) {
            onStateAutoCompleteListener.onRecordPlay();
        }
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        if (videoListener != null) {
            videoListener.onPlaySuccess();
        }
    }

    @Override
    public void onStateError() {
        super.onStateError();
        if (videoListener != null) {
            videoListener.onPlayError();
        }
    }

    /**
     * The library finishes its own end-of-video handling before the listener hears of it.
     */
    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        if (onStateAutoCompleteListener != null) {
            onStateAutoCompleteListener.onAutoComplete();
        }
    }

    public interface OnStateAutoCompleteListener {
        void onAutoComplete();

        void onRecordPlay();
    }

    public interface VideoListener {
        void onPlayError();

        void onPlaySuccess();
    }
}
