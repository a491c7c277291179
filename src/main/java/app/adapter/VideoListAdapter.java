/*
 * Plays a list of videos in a RecyclerView, one player per row, inside the VideoPlayerActivity
 * that created it. Binding a row picks the play path, sets up the player, loads its thumbnail and
 * hooks three kinds of callbacks. Completion and record-play events go out on the default
 * EventBus. Play errors and successes swap between the player and a cover view and send first-time
 * analytics events. The reload button restarts the player. The source string, read from the
 * activity at construction, chooses which analytics events and flag keys apply. The shared
 * reloading field links a reload click to the next error or success report. position tracks the
 * current item outside the RecyclerView and is clamped on read.
 */
package app.adapter;

import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;
import app.glide.ImageDownloader;
import app.model.ResultEntry;
import app.model.ResultCodeEvent;
import app.util.FileUtils;
import app.util.HistoryDao;
import app.util.ItemMapper;
import app.util.ThrottledClickListener;

import cn.jzvd.JZVideoPlayer;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.VideoPlayerActivity;
import com.pririrel.statussaver.view.MyVideoPlayer;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    /**
     * Starts as a copy of the constructor's list. In this class it only grows, through
     * appendDownloads.
     */
    public final ArrayList<DownloadInfo> downloads = new ArrayList<>();

    /**
     * Set only when the constructor receives a non-null activity, and cleared by detachActivity.
     * Inflation and every analytics call pass it, so binding needs it set.
     */
    public VideoPlayerActivity activity;
    /**
     * Index of the current item, set from outside through setPosition. getCurrentItem clamps it
     * into range and stores the clamped value back.
     */
    public int position;
    /**
     * Copied once from the activity at construction and stays null if no activity was given. The
     * switch statements and equals calls below need it non-null.
     */
    public String source;
    /**
     * Shared by all rows. A reload click sets it, and it is cleared by whichever of onPlayError or
     * onPlaySuccess next runs for one of the four known sources, so each reload click reports its
     * outcome once.
     */
    public boolean reloading;

    public VideoListAdapter(VideoPlayerActivity videoPlayerActivity, List<DownloadInfo> downloadInfoList) {
        if (null != downloadInfoList) {
            downloads.addAll(downloadInfoList);
        }
        if (null != videoPlayerActivity) {
            activity = videoPlayerActivity;
            source = videoPlayerActivity.getSource();
        }
    }

    /**
     * Returns null for an empty list; otherwise clamps and keeps the result. With 3 items, a
     * position of 5 becomes 2 and -1 becomes 0.
     */
    public DownloadInfo getCurrentItem() {
        if (downloads.size() == 0) {
            return null;
        }
        if (position >= downloads.size()) {
            position = downloads.size() - 1;
        } else if (position < 0) {
            position = 0;
        }
        return downloads.get(position);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_video_play, viewGroup, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        final DownloadInfo info = downloads.get(position);
        // A recycled holder may still show the cover of an earlier failed item.
        holder.cover.setVisibility(View.GONE);
        holder.player.setVisibility(View.VISIBLE);
        // Sets up the player with its path before the thumbnail is loaded into the player's own
        // thumb view.
        playVideo(info, holder.player);
        ImageDownloader.getInstance().loadPlaceholderImage(holder.player.thumbImageView, info.getThumb(), R.drawable.image_placeholder);
        holder.player.setOnStateAutoComplete(new MyVideoPlayer.OnStateAutoCompleteListener() {
            @Override
            public void onAutoComplete() {
                // Each completion posts a new ResultEntry carrying the fixed position value and
                // label set here, for any subscriber on the default bus.
                ResultEntry entry = new ResultEntry();
                entry.setPosition(88);
                entry.setLabel("onStateAutoComplete");
                EventBus.getDefault().post(entry);
            }

            @Override
            public void onRecordPlay() {
                // Only these two sources also post a history entry. Every source posts the
                // ResultCodeEvent below.
                if (source.equals("trends") || source.equals("status_recommend")) {
                    EventBus.getDefault().post(HistoryDao.fromDownloadInfo(info));
                }
                // Wraps the item converted by ItemMapper together with the fixed code shown here.
                EventBus.getDefault().post(new ResultCodeEvent(ItemMapper.fromDownload(info), 512));
            }
        });
        holder.player.setVideoListener(new MyVideoPlayer.VideoListener() {
            @Override
            public void onPlayError() {
                // Releases every player, not only this row's, then shows the cover in place of the
                // player.
                JZVideoPlayer.releaseAllVideos();
                holder.cover.setVisibility(View.VISIBLE);
                holder.player.setVisibility(View.GONE);
                // each analytics event is sent only once, guarded by its flag key
                switch (source) {
                    // Sources other than the four cases send nothing, and reloading then stays
                    // set.
                    case "wa":
                        if (!FlagStore.isSet("status_play_fail")) {
                            AnalyticsLogger.getInstance(activity).logStringEvent("加载失败_1", info.getUrl(), "新状态页");
                            FlagStore.setFlag("status_play_fail");
                        }
                        // Only a failure that follows a reload click counts as a reload failure.
                        // Clearing the flag means a later failure without a new click is not
                        // reported as one.
                        if (reloading) {
                            if (!FlagStore.isSet("status_reload_fail")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新失败_1", "新状态页");
                                FlagStore.setFlag("status_reload_fail");
                            }
                            reloading = false;
                        }
                        break;
                    case "download":
                        if (!FlagStore.isSet("download_play_fail")) {
                            // The download and history cases use the long-valued event form with a
                            // value of 1, while wa and trends use the string form with a page
                            // label.
                            AnalyticsLogger.getInstance(activity).logLongEvent("加载失败_1", info.getUrl(), 1L);
                            FlagStore.setFlag("download_play_fail");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("download_reload_fail")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新失败_1", "已下载状态");
                                FlagStore.setFlag("download_reload_fail");
                            }
                            reloading = false;
                        }
                        break;
                    case "trends":
                        if (!FlagStore.isSet("trend_play_fail")) {
                            AnalyticsLogger.getInstance(activity).logStringEvent("加载失败_1", info.getUrl(), "状态趋势页");
                            FlagStore.setFlag("trend_play_fail");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("trend_reload_fail")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新失败_1", "状态趋势页");
                                FlagStore.setFlag("trend_reload_fail");
                            }
                            reloading = false;
                        }
                        break;
                    case "history":
                        if (!FlagStore.isSet("history_play_fail")) {
                            AnalyticsLogger.getInstance(activity).logLongEvent("加载失败_1_2", info.getUrl(), 1L);
                            FlagStore.setFlag("history_play_fail");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("history_reload_fail")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新失败_1_2", "状态趋势页");
                                FlagStore.setFlag("history_reload_fail");
                            }
                            reloading = false;
                        }
                        break;
                }

            }

            @Override
            public void onPlaySuccess() {
                // Hides the cover again, since an earlier failure on this holder may have shown
                // it.
                holder.cover.setVisibility(View.GONE);
                holder.player.setVisibility(View.VISIBLE);
                switch (source) {
                    case "wa":
                        if (!FlagStore.isSet("status_play_success")) {
                            AnalyticsLogger.getInstance(activity).logStringEvent("加载成功_1", info.getUrl(), "新状态页");
                            FlagStore.setFlag("status_play_success");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("status_reload_success")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新成功_1", "新状态页");
                                FlagStore.setFlag("status_reload_success");
                            }
                            reloading = false;
                        }
                        break;
                    case "download":
                        if (!FlagStore.isSet("download_play_success")) {
                            AnalyticsLogger.getInstance(activity).logLongEvent("加载成功_1", info.getUrl(), 1L);
                            FlagStore.setFlag("download_play_success");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("download_reload_success")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新成功_1", "已下载状态");
                                FlagStore.setFlag("download_reload_success");
                            }
                            reloading = false;
                        }
                        break;
                    case "trends":
                        if (!FlagStore.isSet("trend_play_success")) {
                            AnalyticsLogger.getInstance(activity).logStringEvent("加载成功_1", info.getUrl(), "状态趋势页");
                            FlagStore.setFlag("trend_play_success");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("trend_reload_success")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新成功_1", "状态趋势页");
                                FlagStore.setFlag("trend_reload_success");
                            }
                            reloading = false;
                        }
                        break;
                    case "history":
                        if (!FlagStore.isSet("history_play_success")) {
                            AnalyticsLogger.getInstance(activity).logLongEvent("加载成功_1_2", info.getUrl(), 1L);
                            FlagStore.setFlag("history_play_success");
                        }
                        if (reloading) {
                            if (!FlagStore.isSet("history_reload_success")) {
                                AnalyticsLogger.getInstance(activity).logAction("刷新成功_1_2", "状态趋势页");
                                FlagStore.setFlag("history_reload_success");
                            }
                            reloading = false;
                        }
                        break;
                }
            }
        });
        holder.reloadButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                holder.player.startVideo();
                // Marks the restart so the next error or success report for this source also logs
                // the reload outcome. The first click per source is logged once through its flag
                // key.
                reloading = true;
                switch (source) {
                    case "wa":
                        if (!FlagStore.isSet("status_click_reload")) {
                            AnalyticsLogger.getInstance(activity).logAction("点击刷新_1", "新状态页");
                            FlagStore.setFlag("status_click_reload");
                        }
                        break;
                    case "download":
                        if (!FlagStore.isSet("download_click_reload")) {
                            AnalyticsLogger.getInstance(activity).logAction("点击刷新_1", "已下载状态");
                            FlagStore.setFlag("download_click_reload");
                        }
                        break;
                    case "trends":
                        if (!FlagStore.isSet("trend_click_reload")) {
                            AnalyticsLogger.getInstance(activity).logAction("点击刷新_1", "状态趋势页");
                            FlagStore.setFlag("trend_click_reload");
                        }
                        break;
                    case "history":
                        if (!FlagStore.isSet("history_click_reload")) {
                            AnalyticsLogger.getInstance(activity).logAction("点击刷新_1_2", "状态趋势页");
                            FlagStore.setFlag("history_click_reload");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Drops the activity reference, so any later bind or analytics call that uses activity
     * receives null.
     */
    public void detachActivity() {
        activity = null;
    }

    /**
     * Guide items always play a fixed guide video under external storage, with the file name as
     * the extra argument. Otherwise, if StatusRepository reports the file name as fully
     * downloaded, the path is the app folder, a separator and the name, with ".mp4" added when the
     * name lacks it, and that path is written back into the item. For example, name "abc" in
     * folder "/x" plays "/x/abc.mp4". If the file is not fully downloaded, the item's stored
     * absolute path is used.
     */
    public final void playVideo(DownloadInfo downloadInfo, MyVideoPlayer videoPlayer) {
        if ("guide".equals(downloadInfo.getSource())) {
            videoPlayer.setUp(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PririRel/guide/video.mp4", 0, new Object[]{downloadInfo.getFileName()});
        } else {
            String playPath;
            if (StatusRepository.getInstance().isDownloadComplete(downloadInfo.getFileName())) {
                if (downloadInfo.getFileName().endsWith(".mp4")) {
                    playPath = FileUtils.getInstance().getAppFolder() + File.separator + downloadInfo.getFileName();
                } else {
                    playPath = FileUtils.getInstance().getAppFolder() + File.separator + downloadInfo.getFileName() + ".mp4";
                }
                downloadInfo.setAbsolutePath(playPath);
            } else {
                playPath = downloadInfo.getAbsolutePath();
            }
            // With no path the player is left without setup.
            if (playPath == null) return;
            // An empty file name sets up the player with no extra arguments; otherwise the name
            // goes in as the single extra argument.
            if (TextUtils.isEmpty(downloadInfo.getFileName())) {
                videoPlayer.setUp(playPath, 0, new Object[0]);
            } else {
                videoPlayer.setUp(playPath, 0, new Object[]{downloadInfo.getFileName()});
            }
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Uses the size before adding as the insert start. For example, 4 items with 2 appended notify
     * a range of 2 starting at index 4. A null list throws at addAll.
     */
    public void appendDownloads(List<DownloadInfo> downloadInfoList) {
        int position = downloads.size();
        downloads.addAll(downloadInfoList);
        notifyItemRangeInserted(position, downloadInfoList.size());
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    /**
     * Holds the player, the cover view shown in its place after a play error, and the reload
     * button whose click restarts the player.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public Button reloadButton;
        public View cover;
        public MyVideoPlayer player;

        public VideoViewHolder(View itemView) {
            super(itemView);
            player = itemView.findViewById(R.id.player);
            cover = itemView.findViewById(R.id.cover);
            reloadButton = itemView.findViewById(R.id.reload);
        }
    }
}
