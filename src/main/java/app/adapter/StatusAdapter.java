/*
 * Shows a mixed feed of Result entries in a RecyclerView: status rows with thumbnail, tag and
 * share buttons, AdMob unified native ads, Facebook native ads and empty placeholder rows. Each
 * entry's type picks the view type, which onCreateViewHolder turns into a holder class and
 * onBindViewHolder then fills. The ad content comes from the shared unifiedAd and facebookAd
 * fields, not from the entry. setItems and appendItems mark each entry's favorite flag from
 * FavoriteDao before inserting it. removeFavorite deletes in the background and then rebinds one
 * row through a payload that the three-argument onBindViewHolder handles.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.glide.ImageDownloader;
import app.model.Result;
import app.util.FavoriteDao;
import app.util.ThreadHelper;
import app.util.ThrottledClickListener;

import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.pririrel.statussaver.R;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Payload tags passed to notifyItemChanged and matched by the payload-aware onBindViewHolder;
     * they only need to differ from each other.
     */
    private static final int PAYLOAD_FAV_ADD = 514;
    private static final int PAYLOAD_FAV_REMOVE = 515;

    /**
     * Backing list for all rows; getItems and onItemClick hand out this same list.
     */
    public ArrayList<Result> items = new ArrayList<>();

    public Context context;


    public StatusListener listener;


    public StatusAdapter(Context context, StatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces all rows and redraws the whole list.
     */
    public void setItems(List<Result> items) {
        this.items.clear();

        // caluclate favorite
        for (Result i : items) {
            // The flag is set on the caller's own Result objects and is overwritten both ways, so
            // a stale true from earlier data is cleared. Each check is a FavoriteDao lookup made
            // on the calling thread.
            if (FavoriteDao.isFavorite(i.getUrl())) {
                i.setFavorite(true);
            } else {
                i.setFavorite(false);
            }
        }

        this.items.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Types 10, 56 and 57 pass through unchanged and 1 stays 1. Any other type collapses to 2,
        // so 3 and 0 both become 2.
        if (items.get(position).getType() == 10) {
            return 10;
        } else if (items.get(position).getType() == 56) {
            return 56;
        } else if (items.get(position).getType() == 57) {
            return 57;
        } else if(items.get(position).getType() != 1){
            return 2;
        }else{
            return 1;
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Result item = items.get(position);
        // A null entry leaves the recycled view as it was.
        if (item == null) {
            return;
        }

        // Every type-1 row shows the single unifiedAd field, which must be non-null before such a
        // row is bound; the entry itself only selects the layout.
        if (1 == item.getType()) {
            UnifiedNativeAdView adView = holder.itemView.findViewById(R.id.am_unified_ad_view);
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setMediaView(mediaView);

            ImageView iconView = adView.findViewById(R.id.ad_icon);
            // Without an icon, the icon view is hidden.
            if (unifiedAd.getIcon() != null) {
                ImageDownloader.getInstance().loadImageWithPlaceholder(
                        context, unifiedAd.getIcon().getUri().toString(),iconView, 8);
            } else {
                iconView.setVisibility(View.GONE);
            }

            TextView headline = adView.findViewById(R.id.ad_headline);
            TextView body = adView.findViewById(R.id.ad_body);
            headline.setText(unifiedAd.getHeadline());
            adView.setHeadlineView(headline);
            adView.setBodyView(body);

            FrameLayout ratingWrapper = adView.findViewById(R.id.rating_wrapper);
            RatingBar ratingBar = adView.findViewById(R.id.rating_view);
            adView.setStarRatingView(ratingBar);
            // A star rating replaces the body text. With a rating, the rating row shows and the
            // body hides; otherwise the body shows and the rating row hides.
            if (unifiedAd.getStarRating() != null) {
                ratingWrapper.setVisibility(View.VISIBLE);
                body.setVisibility(View.GONE);
                ratingBar.setRating(unifiedAd.getStarRating().floatValue());
            } else {
                ratingWrapper.setVisibility(View.GONE);
                body.setText(unifiedAd.getBody());
                body.setVisibility(View.VISIBLE);
            }

            TextView cta = adView.findViewById(R.id.ad_call_to_action);
            adView.setCallToActionView(cta);
            // The call-to-action view is registered even when it is hidden.
            if (unifiedAd.getCallToAction() != null) {
                cta.setText(unifiedAd.getCallToAction());
                cta.setVisibility(View.VISIBLE);
            } else {
                cta.setVisibility(View.GONE);
            }
            // Set after every asset view is registered, so taps on all of them count as ad clicks.
            adView.setNativeAd(unifiedAd);

            adView.setVisibility(View.VISIBLE);


        } else if (10 == item.getType()) {
            // Type 10 delegates to bindNativeAd, which checks the holder class and facebookAd
            // itself.
            bindNativeAd(holder, item);
        }
        else if (56 == item.getType()) {}
        else {
            // The cast holds because onCreateViewHolder returns a StatusViewHolder for every view
            // type other than 1, 10 and 56, including 2 and 57.
            StatusViewHolder statusHolder = (StatusViewHolder) holder;
            // Visibility is reset on every bind because holders are recycled across entries; in
            // this list the favorite button is always set hidden.
            statusHolder.favoriteButton.setVisibility(View.GONE);
            statusHolder.badgeView.setVisibility(View.VISIBLE);
            statusHolder.tagText.setVisibility(View.VISIBLE);
            statusHolder.shareButton.setVisibility(View.VISIBLE);
            statusHolder.whatsappButton.setVisibility(View.VISIBLE);
            // The tag is shown with a leading hash, so "funny" becomes "#funny".
            statusHolder.tagText.setText("#" + item.getTag());


            ImageDownloader.getInstance().loadRoundedImageWithPlaceholder(
                    context, item.getThumb(), statusHolder.thumbnail, 8, R.drawable.placeholder_video
            );

            // A thumbnail tap passes the live list and the position captured at bind. Share uses a
            // plain listener, while WhatsApp and favorite taps go through ThrottledClickListener.
            statusHolder.thumbnail.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(items, position);
                }
            });

            statusHolder.shareButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onShareClick(item);
                }
            });

            statusHolder.whatsappButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (listener != null) {
                        listener.onWathsappShareClick(item);
                    }
                }
            });

            statusHolder.favoriteButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // The entry is removed from FavoriteDao before the listener hears of it.
                    removeFavorite(item);

                    if (listener != null) {
                        listener.onFavoriteClick(item);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 1: AdMob unified ad, 10: Facebook native ad, 56: placeholder, others: status item
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_ads_unified_ads_status, parent, false);
            return new UnifiedAdViewHolder(view);
        }

        if (viewType == 10) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_native_ad, parent, false);
            return new AdViewHolder(view);
        } else if (viewType == 56) {
            View view = LayoutInflater.from(context).inflate(R.layout.placeholder_status, parent, false);
            return new PlaceholderViewHolder(view);
        }
        // Any other view type, including 2 and 57, gets the status layout and holder.
        View view = LayoutInflater.from(context).inflate(R.layout.item_status, parent, false);
        return new StatusViewHolder(view);
    }

    /**
     * Click handlers null-check listener, so taps after release do nothing.
     */
    public void release() {
        this.listener = null;
        this.context = null;
    }

    public void appendItems(List<Result> appendItems) {
        // Null or empty input returns without any notify call.
        if (appendItems == null || appendItems.size() < 1) {
            return;
        }
        // prev is the index of the first appended row: with 20 rows and 10 appended, rows 20 to 29
        // are reported as inserted.
        int prev = this.items.size();

        // caluclate favorite
        for (Result i : appendItems) {
            if (FavoriteDao.isFavorite(i.getUrl())) {
                i.setFavorite(true);
            } else {
                i.setFavorite(false);
            }
        }

        this.items.addAll(appendItems);
        notifyItemRangeInserted(prev, appendItems.size());
    }

    public ArrayList<Result> getItems() {
        return items;
    }


    public final void bindNativeAd(RecyclerView.ViewHolder h, Result item) {
        // Only AdViewHolder rows can show the Facebook ad, and without a facebookAd object there
        // is nothing to bind.
        if (!(h instanceof AdViewHolder)) {
            return;
        }
        AdViewHolder holder = (AdViewHolder) h;
        if (facebookAd == null) {
            return;
        }

        // One NativeAd serves every type-10 row, so it is detached from the views of the last
        // bound row before being registered with this one.
        facebookAd.unregisterView();
        AdOptionsView adOptionsView = new AdOptionsView(context, facebookAd, holder.adLayout);
        // The container is emptied first so that a recycled row holds just one AdOptionsView.
        holder.adOptionsContainer.removeAllViews();
        holder.adOptionsContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        holder.advertiserName.setText(facebookAd.getAdvertiserName());
        holder.adBodyText.setText(facebookAd.getAdBodyText());
        holder.socialContext.setText(facebookAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no call
        // to action.
        holder.callToActionButton.setVisibility(
                facebookAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        holder.callToActionButton.setText(facebookAd.getAdCallToAction());
        holder.sponsoredText.setText(facebookAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the button are extra click targets; the container, media and icon
        // views are passed separately below.
        clickableViews.add(holder.advertiserName);
        clickableViews.add(holder.callToActionButton);

        // need to register ad call to action and trigger ad click.
        facebookAd.registerViewForInteraction(
                holder.adView, holder.adMedia, holder.adIcon, clickableViews);

        // Visibility is set last, after registration, and hides the whole ad layout while the ad
        // is not loaded.
        updateAdVisibility(holder);
    }

    public final void updateAdVisibility(AdViewHolder holder) {
        // The layout is shown only when an ad object exists and reports that it has loaded; any
        // other case hides it.
        if (facebookAd != null && facebookAd.isAdLoaded()) {
            holder.adLayout.setVisibility(View.VISIBLE);
        } else {
            holder.adLayout.setVisibility(View.GONE);
        }
    }


    public static class StatusViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView favoriteButton;
        public ImageView badgeView;
        public TextView tagText;
        public ImageView shareButton;
        public ImageView whatsappButton;

        public StatusViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            badgeView = itemView.findViewById(R.id.badge);
            tagText = itemView.findViewById(R.id.tag);
            shareButton = itemView.findViewById(R.id.share_button);
            whatsappButton = itemView.findViewById(R.id.whatsapp_button);
            // The favorite toggle uses the layout's download_button view.
            favoriteButton = itemView.findViewById(R.id.download_button);
        }
    }

    /**
     * Only removes the favorite, never adds one. It then refreshes the icon with
     * PAYLOAD_FAV_REMOVE.
     */
    public final void removeFavorite(Result item) {
        // indexOf matches by equals on Result. An entry no longer in the list returns early and
        // leaves FavoriteDao untouched.
        int index = items.indexOf(item);
        if (index == -1) {
            return;
        }
        // The index found before the background removal is reused when it completes, so only that
        // row rebinds, through the payload path.
        ThreadHelper.getDeferredManager().when(() -> {
            FavoriteDao.removeFavorite(item);
        }).done(r -> notifyItemChanged(index, PAYLOAD_FAV_REMOVE));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full rebind; otherwise only the first payload is read and cast to
        // an int tag.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Result item = items.get(position);
            int type = (int) payloads.get(0);
            // Both cases cast to StatusViewHolder, so these payloads apply only to status rows; an
            // unknown tag changes nothing.
            switch (type) {
                case PAYLOAD_FAV_ADD:
                    item.setFavorite(true);
                    ((StatusViewHolder) holder).favoriteButton.setImageResource(
                            R.drawable.ic_favorite_on
                    );
                    break;

                case PAYLOAD_FAV_REMOVE:
                    item.setFavorite(false);
                    ((StatusViewHolder) holder).favoriteButton.setImageResource(
                            R.drawable.ic_favorite_off
                    );
                    break;
            }
        }
    }

    public static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks for row taps; onItemClick receives the adapter's live items list with the tapped
     * position.
     */
    public interface StatusListener {

        void onShareClick(Result item);

        void onWathsappShareClick(Result item);

        void onFavoriteClick(Result item);

        void onItemClick(ArrayList<Result> image_list, int position);
    }

    /**
     * Set by the host. Every type-1 row displays this one ad, and binding such a row dereferences
     * it without a null check.
     */
    public UnifiedNativeAd unifiedAd;
    public static class UnifiedAdViewHolder extends RecyclerView.ViewHolder {
        public UnifiedAdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Set by the host and shared by every type-10 row; while it is null, bindNativeAd leaves those
     * rows unbound.
     */
    public NativeAd facebookAd;

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public NativeAdLayout adLayout;
        public LinearLayout adOptionsContainer;
        public View adView;
        public AdIconView adIcon;
        public TextView advertiserName;
        public com.facebook.ads.MediaView adMedia;
        public TextView socialContext;
        public TextView adBodyText;
        public TextView sponsoredText;
        public Button callToActionButton;

        public AdViewHolder(View v) {
            super(v);
            // adLayout and adView are found by the same id, so both name the same container view:
            // once typed for visibility and once for ad registration.
            adLayout = v.findViewById(R.id.native_ad_container);
            adOptionsContainer = v.findViewById(R.id.ad_choices_container);
            adView = v.findViewById(R.id.native_ad_container);
            adIcon = v.findViewById(R.id.native_ad_icon);
            advertiserName = v.findViewById(R.id.native_ad_title);
            adMedia = v.findViewById(R.id.native_ad_media);
            socialContext = v.findViewById(R.id.native_ad_social_context);
            adBodyText = v.findViewById(R.id.native_ad_body);
            sponsoredText = v.findViewById(R.id.native_ad_sponsored_label);
            callToActionButton = v.findViewById(R.id.native_ad_call_to_action);
        }
    }
}
