/*
 * Binds a list of trending video results into recycler rows, each showing a thumbnail, an inline
 * player and download, share, watch and favorite buttons. onBindViewHolder builds the expected mp4
 * path in the app folder. If that file exists, it reads the stored download record in a deferred
 * task before calling bindItem; otherwise it binds at once. bindItem picks the download icon from
 * the item's status, the network state and the download manager, and wires click handlers that
 * forward to the TrendsActionListener. updateItemStatus and updateDownloadStatus write later
 * status changes back into the list, and addItems appends results with their favorite flag read
 * from storage.
 */
package app.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AnalyticsLogger;
import app.dialog.ConfirmDialog;
import app.dialog.PromptDialog;
import app.model.NativeAdItem;
import app.model.Result;
import app.prefs.ConfigPrefs;
import app.util.FavoriteDao;
import app.util.FileUtils;
import app.util.HistoryDao;
import app.util.NetUtils;
import app.util.StringUtils;
import app.util.ThreadHelper;
import app.util.ThrottledClickListener;
import app.util.ToastHelper;
import app.download.DownloadManager;
import app.glide.ImageDownloader;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.view.TrendsVideoPlayer;

import flags.FlagStore;

import razerdp.basepopup.BasePopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class TrendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArrayList<Result> items = new ArrayList<>();
    /**
     * Keyed by item URL. The download click handler returns without acting for any URL present
     * here.
     */
    public Map<String, ObjectAnimator> animators = new HashMap<>();
    /**
     * Set by the two update methods to the row whose status just changed, with -1 meaning no row.
     * When that row's holder next detaches, both fields are reset and its icon animation is left
     * running instead of cleared.
     */
    public boolean highlightPending = false;
    public int highlightPosition = -1;
    /**
     * Receives the download, favorite, watch and share actions raised from rows.
     */
    public TrendsActionListener listener;
    /**
     * Each entry here is destroyed and then removed by releaseNativeAds.
     */
    public ArrayList<NativeAdItem> nativeAds;

    public TrendsAdapter(Context context, TrendsActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.nativeAds = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Each Result carries its own view type, but onCreateViewHolder inflates the same layout
        // whatever the type.
        return items.get(position).getType();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (!(holder instanceof TrendsViewHolder)) {
            return;
        }
        TrendsViewHolder viewHolder = (TrendsViewHolder) holder;
        if (viewHolder.downloadIcon == null) {
            return;
        }
        // The >= 0 check skips holders that report no adapter position (-1). Items still flagged
        // as animating get the pulsing download icon started again when their row reattaches.
        if (holder.getAdapterPosition() >= 0 && items.get(holder.getAdapterPosition()).isAnimation()) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_out_animation_layout);
            viewHolder.downloadIcon.startAnimation(animation);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (!(holder instanceof TrendsViewHolder)) {
            return;
        }
        TrendsViewHolder viewHolder = (TrendsViewHolder) holder;
        if (viewHolder.downloadIcon == null) {
            return;
        }
        // The highlighted row's detach is consumed once: the flags reset and the icon animation is
        // kept.
        if (highlightPending && highlightPosition == holder.getAdapterPosition()) {
            highlightPending = false;
            highlightPosition = -1;
            return;
        }
        // The size check also covers an item removed from the list before its holder detaches.
        if (holder.getAdapterPosition() >= 0 && items.size() > holder.getAdapterPosition() && items.get(holder.getAdapterPosition()).isAnimation()) {
            viewHolder.downloadIcon.clearAnimation();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_trends, parent, false);
        return new TrendsViewHolder(view);
    }

    /**
     * When the target file already exists, the row binds only after the database lookup returns on
     * the deferred manager, and only if the holder still shows this position. Until then the
     * holder shows whatever it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Result item = items.get(position);
        if (item == null) {
            return;
        }
        TrendsViewHolder viewHolder = (TrendsViewHolder) holder;
        // The position tag lets the deferred database callback confirm the holder still shows this
        // row before binding.
        viewHolder.downloadIcon.setTag(Integer.valueOf(position));
        ImageDownloader.getInstance().loadRoundedImageWithPlaceholder(
                context,
                item.getThumb(),
                viewHolder.thumbnail,
                8,
                R.drawable.active_default_cover
        );

        // A name without the .mp4 suffix gets it appended, so both clip and clip.mp4 map to <app
        // folder>/clip.mp4. updateDownloadStatus builds the path the same way, so both methods
        // match the same DownloadInfo record.
        String downloadingFileName;
        if (item.getVideoName().endsWith(".mp4")) {
            downloadingFileName = FileUtils.getInstance().getAppFolder() + File.separator + item.getVideoName();
        } else {
            downloadingFileName = FileUtils.getInstance().getAppFolder() + File.separator + item.getVideoName() + ".mp4";
        }
        File downloadingFileNameFile = new File(downloadingFileName);
        if (downloadingFileNameFile.exists()) {
            String absolutePath = downloadingFileName;
            // The query runs as a deferred task. The done callback gets every DownloadInfo stored
            // for this path and uses only the first.
            ThreadHelper.getDeferredManager().when(() -> {
                return LitePal.where("absolutePath = ?", absolutePath).find(DownloadInfo.class);
            }).done(downloadInfos -> {
                boolean isOver = false;
                if (downloadInfos.size() > 0) {
                    DownloadInfo info = downloadInfos.get(0);
                    isOver = info.getDownloadStatus().equals("over");
                    // A record still marked download that the download manager is not running is
                    // handed back to it, so an interrupted download continues.
                    if (info.getDownloadStatus().equals("download") && !DownloadManager.getInstance().isDownloading(info.getUrl())) {
                        DownloadManager.getInstance().download(info);
                    }
                    // Copies the stored status onto the item so bindItem and the click handlers
                    // read it.
                    item.setStatus(info.getDownloadStatus());
                }
                // A holder rebound to another position meanwhile keeps that row.
                if (Integer.valueOf(position).equals(viewHolder.downloadIcon.getTag())) {
                    bindItem(viewHolder, item, isOver, position);
                }
            });
        } else {
            bindItem(viewHolder, item, false, position);
        }
    }

    /**
     * Chooses the download icon by priority: finished, from the lookup or the item's status, comes
     * before no network, which comes before downloading, which comes before idle. For example,
     * with no network an item in download status shows the plain download icon and stops pulsing.
     * It then sets the texts, the favorite icon, the player and every click handler, and finally
     * starts or clears the icon animation to match the item's flag. pos and isOver are captured by
     * the handlers as they were at bind time.
     */
    public final void bindItem(TrendsViewHolder holder, Result item, boolean isOver, int pos) {

        if (isOver || "over".equals(item.getStatus())) {
            item.setAnimation(false);
            item.setStatus("over");
            holder.downloadIcon.setImageResource(R.drawable.ic_trend_downloaded);
        } else if (!NetUtils.isNetworkAvailable(context)) {
            item.setAnimation(false);
            holder.downloadIcon.setImageResource(R.drawable.ic_status_download);
        } else if ("download".equals(item.getStatus()) || DownloadManager.getInstance().isDownloading(item.getUrl())) {
            holder.downloadIcon.setImageResource(R.drawable.ic_trend_downloading);
            item.setAnimation(true);
        } else {
            holder.downloadIcon.setImageResource(R.drawable.ic_status_download);
            item.setAnimation(false);
        }

        holder.titleText.setText(MApp.getAppContext().getString(R.string.trend_downloading) + item.getUrl());

        if (item.isFavorite) {
            holder.favoriteIcon.setImageResource(R.drawable.ic_qq_userinfo_praise);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.ic_like);
        }

        holder.tagsText.setText("#" + item.getSource());
        // While the item is downloading, both buttons only show a toast. The full handlers are
        // installed for any other status and still re-check the status when clicked, because it
        // can change after binding.
        if ("download".equals(item.getStatus())) {
            holder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ToastHelper.showToastResId(R.string.toast_downloading);
                }
            });
            holder.shareButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ToastHelper.showToastResId(R.string.toast_downloading);
                }
            });
        } else {
            holder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    if ("download".equals(item.getStatus())) {
                        ToastHelper.showToastResId(R.string.toast_downloading);
                        return;
                    }

                    // isOver is the value captured when this row was bound.
                    if (isOver) {
                        ToastHelper.showToastResId(R.string.toast_download_completed);
                        return;
                    }

                    if (animators.containsKey(item.getUrl())) {
                        return;
                    }

                    if (!NetUtils.isNetworkAvailable(TrendsAdapter.this.context)) {
                        ToastHelper.showToastResId(R.string.no_network);
                        return;
                    }

                    // The download starts directly on Wi-Fi or when the Wi-Fi reminder is off;
                    // otherwise the user confirms in a dialog first.
                    if (NetUtils.isWifiConnected(TrendsAdapter.this.context) || !ConfigPrefs.isWifiRemindEnabled()) {
                        startDownload(holder, item);
                    } else {
                        showConfirmDialog(holder, item);
                    }
                }
            });

            holder.shareButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    if ("download".equals(item.getStatus())) {
                        ToastHelper.showToastResId(R.string.toast_downloading);
                        return;
                    }

                    if (listener != null) {
                        listener.onShareClick(item);
                    }
                    // Each analytics action here is logged only the first time, tracked by a named
                    // flag in FlagStore.
                    if (!FlagStore.isDone("trend_click_whatsapp_share")) {
                        AnalyticsLogger.getInstance(context).logAction("点击分享到WhatsApp_1", "热门状态页");
                        FlagStore.markDone("trend_click_whatsapp_share");
                    }

                }
            });
        }

        holder.videoPlayer.titleTextView.setText(item.getVideoName());
        holder.videoPlayer.setUp(item.getUrl(), 0, item.getVideoName());
        holder.videoPlayer.setResult(item);
        holder.videoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The player is tagged with its position, like the download icon.
        holder.videoPlayer.setTag(pos);
        ImageDownloader.getInstance().loadImage(
                context,
                item.getThumb(),
                holder.videoPlayer.thumbImageView
        );
        holder.videoPlayer.startButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if (listener != null) {
                    // Both the player's start button and the watch button pass the whole list and
                    // this row's position to the listener.
                    listener.onWatchClick(getItems(), pos);
                }
            }
        });

        holder.watchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (listener != null) {
                    listener.onWatchClick(getItems(), pos);
                }

                if (!FlagStore.isDone("trend_click_watch")) {
                    AnalyticsLogger.getInstance(context).logAction("点击眼睛观看_1", "热门状态页");
                    FlagStore.markDone("trend_click_watch");
                }
            }
        });
        holder.favoriteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                // The icon is flipped locally before the listener is told, so the row updates
                // without a rebind.
                if (item.isFavorite) {
                    item.setFavorite(false);
                    holder.favoriteIcon.setImageResource(R.drawable.ic_like);
                    listener.onFavoriteClick(item);
                } else {
                    item.setFavorite(true);
                    holder.favoriteIcon.setImageResource(R.drawable.ic_qq_userinfo_praise);
                    listener.onFavoriteClick(item);
                }

                if (!FlagStore.isDone("trend_click_favorite")) {
                    AnalyticsLogger.getInstance(context).logAction("点击喜爱功能_1", "热门状态页");
                    FlagStore.markDone("trend_click_favorite");
                }
            }
        });

        // Runs last so the animation matches the flag set by the status branch above.
        if (item.isAnimation()) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_out_animation_layout);
            holder.downloadIcon.startAnimation(animation);
        } else {
            holder.downloadIcon.clearAnimation();
        }
        holder.videoPlayer.setOnVideoListener(new TrendsVideoPlayer.VideoListener() {
            @Override
            public void onPlaying() {
                // When playback starts, a history record for the item at the captured position is
                // posted on the default event bus.
                if (getItems().size() > 0) {
                    EventBus.getDefault().post(HistoryDao.toHistoryInfo(getItems().get(pos)));
                }
            }

            @Override
            public void onSeek() {
                // player state 3 opens the full watch list
                if (holder.videoPlayer.currentState == 3) {
                    listener.onWatchClick(getItems(), pos);
                }
            }

            @Override
            public void onTimeout() {
                // A timeout shows the share prompt anchored to this row's share button.
                showVideoPopup(holder.shareButton, item);
            }

            @Override
            public void onRetry() {
                // Retry leads to sharing, with the same downloading check as the share button but
                // without analytics.
                if ("download".equals(item.getStatus())) {
                    ToastHelper.showToastResId(R.string.toast_downloading);
                    return;
                }
                if (listener != null) {
                    listener.onShareClick(item);
                }
            }
        });
    }

    /**
     * Shows the share prompt only until the video_watch_long_time flag is marked, which happens
     * right after the first showing; later calls return early. Tapping the prompt while the item
     * downloads only toasts and leaves the popup open; otherwise it shares and dismisses.
     */
    public final void showVideoPopup(View anchor, Result item) {
        if (MApp.getAppContext() == null) {
            return;
        }

        if (FlagStore.isDone("video_watch_long_time")) {
            return;
        }

        BasePopupWindow window = new PromptDialog(context, popup -> {
            if ("download".equals(item.getStatus())) {
                ToastHelper.showToastResId(R.string.toast_downloading);
                return;
            }

            if (listener != null) {
                listener.onShareClick(item);
            }

            popup.dismiss();
        });
        // A negative half-width offset shifts the popup left by half its width; for a width of 300
        // the offset is -150. The popup is placed above the anchor.
        window.setOffsetX(-window.getWidth() / 2);
        window.setPopupGravity(Gravity.TOP);
        window.showPopupWindow(anchor);
        FlagStore.markDone("video_watch_long_time");
    }

    /**
     * Acts only when a listener exists. It marks the item as downloading and pulsing and updates
     * the icon at once, then asks the listener to start the real download.
     */
    public final void startDownload(TrendsViewHolder holder, Result item) {
        if (listener != null) {
            item.setStatus("download");
            holder.downloadIcon.setImageResource(R.drawable.ic_trend_downloading);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_out_animation_layout);
            holder.downloadIcon.startAnimation(animation);
            item.setAnimation(true);
            listener.onDownloadClick(item);
        }
    }

    /**
     * Confirming starts the download and dismisses the dialog. Ticking the checkbox turns off the
     * Wi-Fi reminder in ConfigPrefs, so later clicks on mobile data start downloads without this
     * dialog.
     */
    public final void showConfirmDialog(TrendsViewHolder holder, Result item) {
        ConfirmDialog dialog = new ConfirmDialog(context, R.style.CustomDialog);
        dialog.setTitle(context.getString(R.string.no_wifi));
        dialog.setMessage(context.getString(R.string.home_recommend_no_wifi_download));
        dialog.setShowCheckBox(true);
        dialog.setPositiveText(context.getString(R.string.dialog_start_download));
        dialog.setNegativeText(context.getString(R.string.dialog_next_time));
        dialog.setPositiveListener((confirmDialog, view) -> {
            startDownload(holder, item);
            confirmDialog.dismiss();
        });
        dialog.setNegativeListener((confirmDialog, view) -> {
        });
        dialog.setCheckListener((checked) -> {

            if (checked) {
                ConfigPrefs.disableWifiRemind();
            }
        });

        dialog.showDialog();
        dialog.show();
    }

    /**
     * Matches by URL: the first entry with the same non-empty URL takes the new status and is
     * marked for highlight before a full refresh. Entries with empty URLs never match, and later
     * duplicates are left unchanged.
     */
    public void updateItemStatus(Result item) {
        for (int i = 0; i < items.size(); i++) {
            Result result = items.get(i);
            String url = result.getUrl();
            if (!StringUtils.isEmpty(url) && url.equals(item.getUrl())) {
                highlightPending = true;
                highlightPosition = i;
                result.setStatus(item.getStatus());
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Matches by file path instead of URL, rebuilding each item's path with the same .mp4 rule as
     * onBindViewHolder. Only a download status marks the row for highlight; any other status, such
     * as over, just updates the item. Items without a video name are skipped, and the loop stops
     * at the first match.
     */
    public void updateDownloadStatus(DownloadInfo info) {
        for (int i = 0; i < items.size(); i++) {
            Result result = items.get(i);
            if (StringUtils.isEmpty(result.getVideoName())) {
                continue;
            }
            String media;
            if (result.getVideoName().endsWith(".mp4")) {
                media = FileUtils.getInstance().getAppFolder()
                        + File.separator
                        + result.getVideoName();
            } else {
                media = FileUtils.getInstance().getAppFolder()
                        + File.separator
                        + result.getVideoName() + ".mp4";
            }
            if (!StringUtils.isEmpty(info.getAbsolutePath())
                    && media.equals(info.getAbsolutePath())) {

                if ("download".equals(info.getDownloadStatus())) {
                    highlightPending = true;
                    highlightPosition = i;
                }
                result.setStatus(info.getDownloadStatus());
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            TrendsViewHolder viewHolder = (TrendsViewHolder) holder;
            Integer value = (Integer) payloads.get(0);
            Result item = items.get(position);
            // 514: payload for a favorite state change
            if (514 == value) {
                if (item.isFavorite) {
                    viewHolder.favoriteIcon.setImageResource(R.drawable.ic_qq_userinfo_praise);
                } else {
                    viewHolder.favoriteIcon.setImageResource(R.drawable.ic_like);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<Result> getItems() {
        return items;
    }

    /**
     * Returns early for a null or empty list.
     */
    public void releaseNativeAds() {
        if (nativeAds == null || nativeAds.size() == 0) {
            return;
        }

        for (NativeAdItem adItem : nativeAds) {
            adItem.destroyAd();
        }

        nativeAds.clear();
    }

    /**
     * Finds the item with List.indexOf, so the match uses equals. Only its favorite icon is
     * refreshed, through the payload form of onBindViewHolder.
     */
    public void clearFavorite(Result result) {
        int i = items.indexOf(result);
        if (i == -1) {
            return;
        }
        items.get(i).setFavorite(false);
        notifyItemChanged(i, Integer.valueOf(514));
    }

    /**
     * Sets each new result's favorite flag from FavoriteDao before appending, so a result already
     * saved as favorite shows as liked. Null or empty input does nothing.
     */
    public void addItems(List<Result> results) {
        if (results != null && results.size() > 0) {
            int add = results.size();
            for (Result item : results) {
                if (FavoriteDao.isFavorite(item.getUrl())) {
                    item.setFavorite(true);
                } else {
                    item.setFavorite(false);
                }

            }
            int i = items.size();
            this.items.addAll(results);
            // The insertion is reported at the old end, then a change over the same range; with 10
            // items and 5 added, both cover positions 10 to 14.
            notifyItemRangeInserted(i, add);
            notifyItemRangeChanged(i, items.size() - i);
        }

    }


    /**
     * Looks up each child view once, in the constructor, from the view_trends layout that
     * onCreateViewHolder inflates.
     */
    public static class TrendsViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ConstraintLayout downloadButton;
        public ConstraintLayout favoriteButton;
        public ImageView downloadIcon;
        public ImageView favoriteIcon;
        public TextView tagsText;
        public TrendsVideoPlayer videoPlayer;
        public ImageView shareButton;
        public ImageView watchButton;
        public TextView titleText;

        public TrendsViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            downloadButton = itemView.findViewById(R.id.downloadButton);
            favoriteButton = itemView.findViewById(R.id.favoriteButton);
            ImageButton button = itemView.findViewById(R.id.imageButton);
            downloadIcon = itemView.findViewById(R.id.downloadIcon);
            favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
            tagsText = itemView.findViewById(R.id.tagsText);
            videoPlayer = itemView.findViewById(R.id.videoPlayer);
            shareButton = itemView.findViewById(R.id.shareButton);
            watchButton = itemView.findViewById(R.id.watchButton);
            titleText = itemView.findViewById(R.id.titleText);
        }
    }

    /**
     * Row actions go to these callbacks. onWatchClick receives the adapter's own list, the same
     * object getItems returns, along with the tapped position.
     */
    public interface TrendsActionListener {
        void onDownloadClick(Result item);

        void onFavoriteClick(Result item);

        void onWatchClick(ArrayList<Result> data, int pos);

        void onShareClick(Result item);
    }
}
