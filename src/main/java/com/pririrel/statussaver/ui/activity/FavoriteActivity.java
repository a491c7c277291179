/*
 * Shows saved favorites in pages, loading each page off the main thread through FavoriteDao and
 * marking entries whose video already has a finished LitePal download record. The share and
 * WhatsApp buttons either share an existing finished file at once, or queue a download and set a
 * pending flag. onRefreshEvent later matches the DownloadStateEvent to a list entry and, on
 * "over", completes the pending share. Tapping an item gathers the type 2 entries into
 * DownloadInfo objects for the video player. The screen joins EventBus in onCreate and leaves it
 * in onDestroy.
 */
package com.pririrel.statussaver.ui.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FavoriteAdapter;
import app.ads.AnalyticsLogger;
import app.model.DownloadStateEvent;
import app.model.Result;
import app.model.ResultCodeEvent;
import app.util.FavoriteDao;
import app.util.FileUtils;
import app.util.Navigator;
import app.util.ItemMapper;
import app.util.ShareHelper;
import app.util.ThrottledClickListener;
import app.util.ThreadHelper;
import app.util.ToastHelper;
import app.download.queue.QueuedDownloadManager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.FavoriteInfo;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Paged list of favorites that downloads a video on demand before sharing it, and tracks download
 * results through DownloadStateEvent events.
 */
public class FavoriteActivity extends BaseActivity implements FavoriteAdapter.FavoriteListener {
    public FavoriteAdapter adapter;
    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public View emptyView;

    /**
     * The pending-share flags are single booleans, not tied to an entry, so the first download to
     * finish "over" consumes them, whichever favorite started it. shareOnDownloaded is checked
     * first, so if both are set the WhatsApp flag stays set.
     */
    public boolean shareOnDownloaded=false;
    public boolean whatsAppOnDownloaded=false;

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_bottom_fragment_favorite);
        TextView titleView = findViewById(R.id.tv_title);
        ImageView backIconView = findViewById(R.id.iv_back);
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.tv_empty_container);
        TextView tabStatus=findViewById(R.id.tv_status_m);
        TextView tabHottest=findViewById(R.id.tv_hottest_m);
        TextView textViewDesc=findViewById(R.id.tv_empty_tip);
        tabStatus.setVisibility(View.GONE);
        textViewDesc.setText(R.string.empty_favorite_tip);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FavoriteAdapter(this, this);
        titleView.setText(R.string.favorite_title);
        recyclerView.setAdapter(adapter);
        backIconView.setOnClickListener(new ThrottledClickListener() {
            @Override public void onThrottledClick(View v) {
                finish();
            }
        });

        // Pull to refresh reloads from offset 0 and replaces the list; load more asks for the page
        // after the entries already in the adapter.
        refreshLayout.setOnRefreshListener(layout -> loadFavorites());
        refreshLayout.setOnLoadMoreListener(layout -> loadMoreFavorites());


        tabHottest.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The analytics event fires only on the first tap ever, tracked through FlagStore;
                // every tap closes the screen.
                if (!FlagStore.isMarked("favorite_click_hottest")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("喜爱功能空状态点击观看500+热门视频_1", "喜爱状态页");
                    FlagStore.mark("favorite_click_hottest");
                }
                finish();
            }
        });

        loadFavorites();
    }

    public final void loadFavorites() {
        // getFavorites takes the number of entries to skip, so 0 gives the first page.
        ThreadHelper.getDeferredManager().when(() -> FavoriteDao.getFavorites(0)).done(favoriteInfos -> {
            // The result may arrive after the screen has started closing; returning then avoids
            // touching its views.
            if (isFinishing()) {
                return;
            }
            if (favoriteInfos != null && favoriteInfos.size() > 0) {
                // Marking runs before the adapter gets the list, so finished downloads show as
                // "over" from the first draw.
                markDownloadedFavorites(favoriteInfos);
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.replaceFavorites(favoriteInfos);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                //空数据埋点
                if (!FlagStore.isMarked("favorite_no_data")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("喜爱功能空状态_1", "喜爱状态页");
                    FlagStore.mark("favorite_no_data");
                }
            }
            // The refresh spinner is stopped whether or not any favorites came back.
            refreshLayout.finishRefresh();
        });
    }

    @Override public void onDestroy() {
        super.onDestroy();
        MApp.currentScreenId=MApp.previousScreenId;
        // Clearing the adapter's listener drops its reference back to this activity.
        this.adapter.setListener(null);
        EventBus.getDefault().unregister(this);
    }

    @Override public void onFavoriteClick(FavoriteInfo favoriteInfo) {
        // Posts result code 515 for the favorite, then sets visibility from the adapter's count at
        // that moment; an empty adapter shows the empty view.
        EventBus.getDefault().post(new ResultCodeEvent(ItemMapper.fromFavorite(favoriteInfo), 515));
        if (this.adapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(DownloadStateEvent downloadHolder) {
        FavoriteInfo favoriteInfo = FavoriteDao.fromDownloadInfo(downloadHolder.getInfo());
        // indexOf depends on FavoriteInfo.equals matching the entry rebuilt from the download;
        // events for downloads not in this list are dropped.
        int indexOf = this.adapter.getFavorites().indexOf(favoriteInfo);
        if (indexOf < 0) {
            return;
        }

        // Only the in-memory entry is updated here; the adapter is not notified in this method.
        this.adapter.getFavorites().get(indexOf).setStatus(downloadHolder.getInfo().getDownloadStatus());
        DownloadInfo downloadInfo = downloadHolder.getInfo();
        if (downloadInfo.getDownloadStatus().equals("over")) {
            //分享互动
            if(shareOnDownloaded){
                // The share path is built from the app folder and the file name, while the
                // WhatsApp branch below uses the download's stored absolute path.
                ShareHelper.shareVideoFile(FavoriteActivity.this, FileUtils.getInstance().getAppFolder() + File.separator + downloadInfo.getFileName());
                shareOnDownloaded=false;
            }else if (whatsAppOnDownloaded){
                ArrayList<Uri> fileUris = new ArrayList<>();
                Uri fileUri;
                File intentFile = new File(downloadInfo.getAbsolutePath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", intentFile);
                } else {
                    fileUri = Uri.fromFile(intentFile);
                }
                fileUris.add(fileUri);
                ShareHelper.shareMultipleToWhatsApp(FavoriteActivity.this, fileUris, null);
                whatsAppOnDownloaded=false;
            }
            ToastHelper.showToastResId(R.string.text_download_finished);
        } else {
            // Any other status, including the "pause", "cancel" and "error" that TempService
            // re-posts, is treated as a failure. The partial file is deleted when both dir and
            // name are known, then the record's row is removed.
            ToastHelper.showToastResId(R.string.favorite_need_download_video_failed);
            if (!TextUtils.isEmpty(downloadInfo.getDir()) && !TextUtils.isEmpty(downloadInfo.getFileName())) {
                FileUtils.getInstance()
                        .deleteFileInDir(downloadInfo.getDir(), downloadInfo.getFileName());
            }
            downloadInfo.delete();
        }
    }

    @Override public void onShareClick(FavoriteInfo favoriteInfo) {
        // An entry already marked "download" is not queued twice; the user only gets a toast.
        if ("download".equals(favoriteInfo.getStatus())) {
            ToastHelper.showToastResId(R.string.downloading);
            return;
        }

        String downloadFile;
        // The name is normalised to end in .mp4: "clip" maps to appFolder/clip.mp4, and "clip.mp4"
        // keeps its name.
        if (favoriteInfo.getVideoName().endsWith(".mp4")) {
            downloadFile = FileUtils.getInstance().getAppFolder() + File.separator +
                    favoriteInfo.getVideoName();
        } else {
            downloadFile =
                    FileUtils.getInstance().getAppFolder() + File.separator + favoriteInfo.getVideoName() + ".mp4";
        }

        // A file on disk is shared only when the entry is "over". A file with any other status, or
        // no file at all, is downloaded again, and the share waits for onRefreshEvent.
        if (FileUtils.getInstance().fileExists(downloadFile)) {
            if ("over".equals(favoriteInfo.getStatus())) {
                //分享视频
                ShareHelper.shareVideoFile(FavoriteActivity.this, downloadFile);
            } else {//下载
                shareOnDownloaded=true;
                saveDownloadInfo(ItemMapper.fromFavorite(favoriteInfo));
                // The status is set after queueing, so the result passed to saveDownloadInfo still
                // carries the old status.
                favoriteInfo.setStatus("download");
            }
        } else {
            shareOnDownloaded=true;
            saveDownloadInfo(ItemMapper.fromFavorite(favoriteInfo));// 下载
            favoriteInfo.setStatus("download");
        }
        // The posted result is mapped after the status change, so it reports "download" when a
        // download was queued.
        EventBus.getDefault().post(new ResultCodeEvent(ItemMapper.fromFavorite(favoriteInfo), 513));

        if (!FlagStore.isMarked("favorite_click_share")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击分享_1", "喜爱状态页");
            FlagStore.mark("favorite_click_share");
        }
    }

    @Override public void onShareWhatsAppClick(FavoriteInfo favoriteInfo) {
        if ("download".equals(favoriteInfo.getStatus())) {
            ToastHelper.showToastResId(R.string.downloading);
            return;
        }

        String downloadFile;
        if (favoriteInfo.getVideoName().endsWith(".mp4")) {
            downloadFile = FileUtils.getInstance().getAppFolder() + File.separator +
                    favoriteInfo.getVideoName();
        } else {
            downloadFile =
                    FileUtils.getInstance().getAppFolder() + File.separator + favoriteInfo.getVideoName() + ".mp4";
        }

        if (FileUtils.getInstance().fileExists(downloadFile)) {
            if ("over".equals(favoriteInfo.getStatus())) {
                // 分享视频到whatsApp
                ArrayList<Uri> fileUris = new ArrayList<>();
                Uri fileUri;
                File intentFile = new File(downloadFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", intentFile);
                } else {
                    fileUri = Uri.fromFile(intentFile);
                }
                fileUris.add(fileUri);
                ShareHelper.shareMultipleToWhatsApp(FavoriteActivity.this, fileUris, null);
                // Sharing right away clears any WhatsApp share left pending by an earlier tap.
                whatsAppOnDownloaded=false;
            } else {//下载
                whatsAppOnDownloaded=true;
                saveDownloadInfo(ItemMapper.fromFavorite(favoriteInfo));// 下载
                favoriteInfo.setStatus("download");
            }
        } else {
            whatsAppOnDownloaded=true;
            saveDownloadInfo(ItemMapper.fromFavorite(favoriteInfo));// 下载
            favoriteInfo.setStatus("download");
        }
        EventBus.getDefault().post(new ResultCodeEvent(ItemMapper.fromFavorite(favoriteInfo), 513));

        if (!FlagStore.isMarked("favorite_click_whatsapp_share")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击分享到WhatsApp_1", "喜爱状态页");
            FlagStore.mark("favorite_click_whatsapp_share");
        }

    }

    public final void loadMoreFavorites() {
        // The offset is the adapter's current size, so with 20 entries shown the next call skips
        // 20.
        ThreadHelper.getDeferredManager().when(() -> FavoriteDao.getFavorites(adapter.getFavorites().size())).done(favoriteInfos -> {
            if (favoriteInfos != null && favoriteInfos.size() > 0) {
                markDownloadedFavorites(favoriteInfos);
                adapter.appendFavorites(favoriteInfos);
            }

            // A page shorter than 20 is taken as the last one: 7 entries stop further loading,
            // while 20 keep it on. A null result just ends this load without marking the end.
            if (favoriteInfos!=null && favoriteInfos.size()< 20){
                refreshLayout.finishLoadMoreWithNoMoreData();
            }else{
                refreshLayout.finishLoadMore();
            }

        });
    }

    public final void markDownloadedFavorites(List<FavoriteInfo> favoriteInfos) {
        for (FavoriteInfo favoriteInfo : favoriteInfos) {
            // Entries without a name or URL are skipped and keep their status.
            if (favoriteInfo==null || TextUtils.isEmpty(favoriteInfo.getVideoName()) || TextUtils.isEmpty(favoriteInfo.getUrl())){
                continue;
            }
            if (favoriteInfo.getVideoName().endsWith(".mp4")) {
                favoriteInfo.setVideoName(favoriteInfo.getVideoName());
            } else {
                // The name is rewritten in place, so the entry itself keeps the .mp4 suffix
                // afterwards.
                favoriteInfo.setVideoName(favoriteInfo.getVideoName() + ".mp4");
            }
            // A finished download counts only when the file name, URL and "over" status all match.
            // The status is only ever raised to "over" here, never cleared.
            List<DownloadInfo> downloadList =
                    LitePal.where("fileName = ? and url = ? and downloadStatus =?", favoriteInfo.getVideoName(),
                            favoriteInfo.getUrl(), "over").find(DownloadInfo.class);
            if (downloadList != null && downloadList.size() > 0) {
                favoriteInfo.setStatus("over");
            }
        }
    }

    /**
     * Null results and results without a URL are ignored. The duplicate check matches the file
     * name and "over" status only, not the URL. A finished match whose file is still in the app
     * folder marks the result "over" without queueing it; with the file gone it is queued again.
     */
    public void saveDownloadInfo(Result result) {
        if (result == null || TextUtils.isEmpty(result.getUrl())) {
            return;
        }

        // The suffix is added to the passed result itself, so the queued download and the 513
        // event both carry the .mp4 name.
        if (result.getVideoName().endsWith(".mp4")) {
            result.setVideoName(result.getVideoName());
        } else {
            result.setVideoName(result.getVideoName() + ".mp4");
        }


        List<DownloadInfo> mInfoList = LitePal.where("fileName = ? and  downloadStatus =?", result.getVideoName(), "over")
                        .find(DownloadInfo.class);
        if (mInfoList != null && mInfoList.size() > 0
                && FileUtils.getInstance().fileExists(FileUtils.getInstance().getAppFolder() + File.separator + result.getVideoName())) {
            result.setStatus("over");
            ToastHelper.showToastResId(R.string.already_downloaded);
        } else {
            // A queued result is announced with code 513, the same code the share handlers post.
            QueuedDownloadManager.getInstance().enqueue(result);
            ToastHelper.showToastResId(R.string.download_in_queue);
            EventBus.getDefault().post(new ResultCodeEvent(result, 513));
        }
    }

    @Override public void onItemClick(ArrayList<FavoriteInfo> mediaInfos, int position) {


        // The conversion runs off the main thread. Only type 2 entries are kept, each with the
        // favorite's URL in the absolute path field, its current status and the favorite flag set.
        ThreadHelper.getDeferredManager().when(() -> {
            ArrayList<DownloadInfo> downloadInfoList = new ArrayList<>();
            for(FavoriteInfo favoriteInfo : mediaInfos){
                if (favoriteInfo.getType()==2){
                    DownloadInfo downloadInfo = QueuedDownloadManager.getInstance().favoriteToDownloadInfo(favoriteInfo);
                    downloadInfo.setAbsolutePath(favoriteInfo.getUrl());
                    downloadInfo.setDownloadStatus(favoriteInfo.getStatus());
                    downloadInfo.setFavorite(true);
                    downloadInfoList.add(downloadInfo);
                }
            }
            return  downloadInfoList;
        }).done(downloadInfos -> {
            // The tapped item's place among the type 2 entries, the list the player gets.
            int index = 0;
            for (int i = 0; i < position; i++) if (mediaInfos.get(i).getType() == 2) index++;
            // For example, types [2, 1, 2, 2] with position 3 give index 2, the third entry of the
            // list passed to the player.
            Bundle bundle=new Bundle();
            bundle.putSerializable("media_info",downloadInfos);
            bundle.putInt("video_position",index);
            bundle.putInt("extra_type",0);
            bundle.putString("extra_from","favorite");
            Navigator.openVideoPlayerActivity(this, bundle);
        });




        // This analytics event is logged at most once through FlagStore, and it is logged right
        // away, before the player opens.
        if (!FlagStore.isMarked("favorite_click_watch")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击观看_1", "喜爱状态页");
            FlagStore.mark("favorite_click_watch");
        }
    }

}
