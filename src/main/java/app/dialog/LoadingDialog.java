package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririrel.statussaver.R;

import app.util.ThreadHelper;

import razerdp.basepopup.BasePopupWindow;

public class LoadingDialog extends BasePopupWindow {

    public ProgressBar progressBar;

    public DismissListener listener;

    public boolean closed;

    public LoadingDialog(Context context, String msg, DismissListener listener) {
        super(context);
        setContentView(R.layout.dialog_loading);
        setBackPressEnable(false);
        setOutSideDismiss(false);
        setPopupGravity(Gravity.CENTER);
        this.listener = listener;

        TextView tvMsg = (TextView) findViewById(R.id.tv_content);
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        tvMsg.setText(msg);

        // Starts the tick loop inside the constructor, so counting begins before the dialog is
        // shown.
        advanceProgress();
    }


    public void dismissNow() {
        dismiss();
    }

    /**
     * Advances the bar by one step per second and schedules itself again until progress equals the
     * maximum. For example, with a maximum of 100 and a start of 0 that takes about 101 seconds.
     * At the end the listener decides what to do; this method never closes the dialog itself.
     * Once the dialog is closed, by dismissNow or otherwise, the loop stops at its next tick.
     */
    public void advanceProgress() {
        ThreadHelper.getDeferredManager().when(() -> {
            ThreadHelper.sleep(1000L);
        }).done(result -> {
            if (closed) return;
            if (progressBar.getProgress() == progressBar.getMax()) {
                if (listener != null) {
                    listener.onDismissListener(LoadingDialog.this);
                }
            } else {
                progressBar.setProgress(progressBar.getProgress()+1);
                advanceProgress();
            }
        });
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        closed = true;
    }

    public interface DismissListener {
        void onDismissListener(BasePopupWindow dialog);
    }
}
