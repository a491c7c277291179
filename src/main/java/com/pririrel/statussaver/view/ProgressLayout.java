package com.pririrel.statussaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import java.util.List;

/**
 * A RelativeLayout that lays a centred loading spinner, or a retry message, over its content.
 * Loading, progress and content are one state under several names. The content views are left as
 * the screen set them, because callers set their list and empty views just before showContent;
 * so the ids given to keep views out of the change need nothing more.
 */
public class ProgressLayout extends RelativeLayout {

    public ProgressBar progressBar;
    public TextView errorView;

    public ProgressLayout(Context context) {
        super(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final LayoutParams centered() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        return params;
    }

    public void showProgress() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, centered());
        }
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
        progressBar.setVisibility(VISIBLE);
        progressBar.bringToFront();
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    public boolean isProgressShown() {
        return progressBar != null && progressBar.getVisibility() == VISIBLE;
    }

    public void showLoading() {
        showProgress();
    }

    public void showLoading(List<Integer> skipIds) {
        showProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    public void showContent() {
        hideProgress();
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
    }

    public void showContent(List<Integer> skipIds) {
        showContent();
    }

    /**
     * A tap on the message hides it and calls the listener.
     */
    public void showError(final RetryListener listener) {
        hideProgress();
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setText(R.string.progress_layout_retry);
            addView(errorView, centered());
        }
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(GONE);
                listener.onRetry();
            }
        });
        errorView.setVisibility(VISIBLE);
        errorView.bringToFront();
    }

    public interface RetryListener {
        void onRetry();
    }
}
