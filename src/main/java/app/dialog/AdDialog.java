/*
 * Shows a native ad from the Google Mobile Ads SDK in an AppCompat dialog whose window is
 * transparent, full width and only as tall as its content. The constructor inflates the layout and
 * looks up the ad view, the close text and a placeholder. showAd hides the placeholder and passes
 * the ad to populateAd, which fills each asset view, registers it with the ad view and binds the
 * ad last. The close text only reports to the listener, so the listener decides whether the dialog
 * goes away.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

import app.util.ThrottledClickListener;

/**
 * This class extends AppCompatDialog, not the BasePopupWindow used by the other dialogs, and sets
 * its content view directly.
 */
public class AdDialog extends AppCompatDialog {

    /**
     * Root ad view from the layout; populateAd returns at once when this is null.
     */
    public UnifiedNativeAdView adView;

    /**
     * Plain flag kept for callers; nothing in this class reads it except its getter.
     */
    public boolean adLoaded;

    /**
     * May stay null, in which case tapping the close text does nothing.
     */
    public CloseListener closeListener;

    /**
     * Visible until an ad arrives; showAd hides it before any asset is filled.
     */
    public View placeholderView;

    public AdDialog(Context context) {
        super(context);
        setContentView(R.layout.ad_dialog);
        adView = (UnifiedNativeAdView) findViewById(R.id.adMob_ad_dialog);
        TextView closeView = (TextView) findViewById(R.id.dialog_close);
        placeholderView = findViewById(R.id.dialog_ad_content);

        // The click neither dismisses nor hides the dialog; it only forwards to the listener, if
        // one is set.
        closeView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });

        // Runs after setContentView, so the window exists. The transparent drawable lets the
        // layout's own background show through.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setWindowAnimations(R.style.AppTheme_DialogAnimation);
    }

    public void showAd(UnifiedNativeAd ad) {
        placeholderView.setVisibility(View.GONE);
        populateAd(ad);
    }

    public boolean getAdLoaded() {
        return adLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Expects a non-null ad; the views it looks up exist because the constructor inflated the
     * layout.
     */
    public final void populateAd(UnifiedNativeAd nativeAd) {
        if (adView == null) {
            return;
        }

        // Registering a view with the ad view tells the SDK which view shows which asset; icon and
        // media are registered before any content is set.
        adView.setIconView(adView.findViewById(R.id.adMob_ad_icon));
        adView.setMediaView((MediaView) adView.findViewById(R.id.adMob_content_image));

        ImageView iconView = (ImageView) adView.findViewById(R.id.adMob_ad_icon);

        String appIcon = null;
        if (nativeAd.getIcon() != null) {
            // The whole icon URI is handed to the loader. Without an icon, the icon view is
            // hidden.
            appIcon = nativeAd.getIcon().getUri().toString();
            Glide.with(MApp.getAppContext())
                    .load(appIcon)
                    .into(iconView);
        } else {
            iconView.setVisibility(View.GONE);
        }

        String adTitle = "";
        String adBody = "";

        TextView titleView = (TextView) adView.findViewById(R.id.adMob_installed_ad_headline);
        TextView bodyView = (TextView) adView.findViewById(R.id.adMob_installed_ad_body);

        // TextUtils.isEmpty treats null and "" alike. The title then comes from the
        // "social_context" extra if that key exists; otherwise the title view keeps its previous
        // text.
        if (TextUtils.isEmpty(nativeAd.getHeadline())) {
            Bundle extras = nativeAd.getExtras();
            if (extras.containsKey("social_context")) {
                adTitle = (String) extras.get("social_context");
                titleView.setText(adTitle);
            }
        } else {
            adTitle = nativeAd.getHeadline();
            titleView.setText(adTitle);
        }

        adView.setHeadlineView(titleView);

        // Read here but shown only in the no-rating branch below.
        adBody = nativeAd.getBody();
        adView.setBodyView(bodyView);

        FrameLayout star = (FrameLayout) adView.findViewById(R.id.adMob_star);
        RatingBar ratingBar = (RatingBar) adView.findViewById(R.id.adMob_ratingbar);
        adView.setStarRatingView(ratingBar);

        // A rating replaces the body. With a rating of 4.5 the star frame shows, the body hides
        // and the bar is set to 4.5f; without a rating the frame hides and the body text shows.
        if (nativeAd.getStarRating() != null) {
            star.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.GONE);
            ratingBar.setRating(nativeAd.getStarRating().floatValue());
        } else {
            star.setVisibility(View.GONE);
            bodyView.setText(adBody);
            bodyView.setVisibility(View.VISIBLE);
        }

        TextView callToActionView = (TextView) adView.findViewById(R.id.adMob_ad_callToAction);
        adView.setCallToActionView(callToActionView);

        // A null call-to-action hides the button, but the view is still registered with the ad
        // view.
        if (nativeAd.getCallToAction() != null) {
            callToActionView.setText(nativeAd.getCallToAction());
            callToActionView.setVisibility(View.VISIBLE);
        } else {
            callToActionView.setVisibility(View.GONE);
        }
        // The ad is bound last, once every asset view is registered.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Implemented by the caller to react to the close text.
     */
    public interface CloseListener {
        void onClose();
    }
}
