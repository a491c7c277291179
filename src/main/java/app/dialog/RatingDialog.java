package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.pririrel.statussaver.R;

/**
 * Star-rating dialog. showDialog inflates the layout and wires the bar, submit and close buttons.
 * The bar keeps rating in step and enables submit only for a non-zero value; submit reports that
 * value without closing, and close notifies and then dismisses.
 */
public class RatingDialog extends Dialog {

    /**
     * Whole stars only; fractions are dropped by the int casts below.
     */
    public int rating = 0;

    public Button submitButton;

    public RatingListener ratingListener;

    public CloseListener closeListener;

    public RatingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Must be called before the dialog's views or listeners are used.
     */
    public void showDialog() {
        setContentView(R.layout.dialog_rating);
        setCanceledOnTouchOutside(false);
        bindViews();
    }

    public final void bindViews() {
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        submitButton = (Button) findViewById(R.id.btn_submit);
        ImageView closeView = (ImageView) findViewById(R.id.btn_close);

        // Seeds the value from the bar's initial rating before any change event fires.
        rating = (int) ratingBar.getRating();

        ratingBar.setOnRatingBarChangeListener((r, ratingValue, fromUser) -> {
            // The cast truncates: 3.5 gives 3, and 0.5 gives 0, which disables submit.
            rating = (int) ratingValue;

            if (rating == 0) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        });

        // Submit does not dismiss; the rating listener decides what follows.
        submitButton.setOnClickListener(v -> {
            if (ratingListener != null) {
                ratingListener.onRated(RatingDialog.this, v, rating);
            }
        });

        // The listener runs before dismiss, while the dialog is still showing.
        closeView.setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.onClose(this, v);
            }
            dismiss();
        });
    }

    public RatingDialog setRatingListener(RatingListener listener) {
        ratingListener = listener;
        return this;
    }

    public RatingDialog setCloseListener(CloseListener listener) {
        closeListener = listener;
        return this;
    }

    public interface RatingListener {
        void onRated(RatingDialog dialog, View view, int rating);
    }

    public interface CloseListener {
        void onClose(RatingDialog dialog, View view);
    }
}
