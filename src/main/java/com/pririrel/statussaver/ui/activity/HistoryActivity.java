/*
 * Lists the status history in a paged list with pull-to-refresh and load-more, and lets each entry
 * be viewed, favorited, or shared either generally or to WhatsApp. Pages come from HistoryDao, and
 * markExistingFiles marks the entries whose downloaded file is recorded and complete. Sharing a
 * file that is not on disk starts a download and sets pendingShare or pendingWhatsappShare.
 * onRefreshEvent gets DownloadStateEvent on the main thread and completes that share when a
 * download reports "over". The EventBus registration made in onCreate is dropped in onDestroy.
 */
package com.pririrel.statussaver.ui.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StatusAdapter;
import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;
import app.model.DownloadStateEvent;
import app.model.Result;
import app.model.ResultCodeEvent;
import app.util.FileUtils;
import app.util.HistoryDao;
import app.util.ItemMapper;
import app.util.Navigator;
import app.util.ShareHelper;
import app.util.ThreadHelper;
import app.util.ThrottledClickListener;
import app.util.ToastHelper;
import app.download.queue.QueuedDownloadManager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.model.DownloadInfo;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class HistoryActivity extends BaseActivity implements StatusAdapter.StatusListener {

    public StatusAdapter historyAdapter;
    public RecyclerView recyclerView;
    public View emptyView;
    /**
     * Set when a WhatsApp share had to start a download; the next "over" event shares that event's
     * file and clears the flag, unless pendingShare is also set.
     */
    public boolean pendingWhatsappShare = false;
    /**
     * Set when a general share had to start a download; onRefreshEvent checks it before
     * pendingWhatsappShare, so it wins when both are set.
     */
    public boolean pendingShare = false;
    public SmartRefreshLayout refreshLayout;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key and the back image check the same "history_back" flag, so whichever is used
        // first logs the event, and only once.
        if(!FlagStore.hasFlag("history_back")) {
            AnalyticsLogger.getInstance(this).logAction("历史页点击返回status_1", "状态趋势页");
            FlagStore.setFlag("history_back");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        EventBus.getDefault().register(this);
        TextView title = (TextView)this.findViewById(R.id.txt_activity_title);
        ImageView btn_back = (ImageView)this.findViewById(R.id.btn_back);
        refreshLayout = (SmartRefreshLayout)findViewById(R.id.ptr_refresh_history);
        recyclerView = (RecyclerView)findViewById(R.id.history_recyclerview);
        emptyView = findViewById(R.id.empty_container);
        TextView right_title = (TextView)findViewById(R.id.txt_right_title);
        TextView right_title_img = (TextView)findViewById(R.id.txt_right_title_img);
        TextView txt_alert = (TextView)findViewById(R.id.txt_status_alert);

        right_title.setVisibility(View.GONE);
        txt_alert.setText(R.string.txt_history_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new StatusAdapter(this, this);
        title.setText(R.string.txt_main_history);
        recyclerView.setAdapter(historyAdapter);
        btn_back.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
                if(!FlagStore.hasFlag("history_back")) {
                    AnalyticsLogger.getInstance(HistoryActivity.this).logAction("历史页点击返回status_1", "状态趋势页");
                    FlagStore.setFlag("history_back");
                }
            }
        });

        // A pull reloads from offset 0 and replaces the list; a load-more asks for the rows after
        // those already shown.
        refreshLayout.setOnRefreshListener(refreshLayout -> loadHistory());
        refreshLayout.setOnLoadMoreListener(refreshLayout -> loadMoreHistory());

        right_title_img.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        loadHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MApp.currentScreenId = MApp.previousScreenId;
        // The adapter is released and the subscription dropped after previousScreenId is copied.
        historyAdapter.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFavoriteClick(Result currentItem) {
        // Posts code 514 when the item is already a favorite and 515 when it is not; this screen
        // never changes isFavorite itself.
        if (currentItem.isFavorite) {
            EventBus.getDefault().post(new ResultCodeEvent(currentItem, 514));
        } else {
            EventBus.getDefault().post(new ResultCodeEvent(currentItem, 515));
        }
    }

    @Override
    public void onShareClick(Result currentItem) {
        String share_filepath = null;
        // A name without ".mp4" gets it appended, so "abc" maps to <app folder>/abc.mp4, the same
        // name startDownload gives the file.
        if(currentItem.getVideoName().endsWith(".mp4")) {
            share_filepath = FileUtils.getInstance().getAppFolder() + File.separator + currentItem.getVideoName();
        } else {
            share_filepath = FileUtils.getInstance().getAppFolder() + File.separator + currentItem.getVideoName()+".mp4" ;
        }
        if(FileUtils.getInstance().fileExists(share_filepath)) {
            ShareHelper.shareVideoFile(HistoryActivity.this,share_filepath);
        } else {
            // The share is deferred until onRefreshEvent sees a download report "over".
            pendingShare = true;
            startDownload(currentItem);
            currentItem.setStatus("download");
        }
        if(!FlagStore.hasFlag("history_share")) {
            AnalyticsLogger.getInstance(this).logAction("历史页点击分享status_1", "状态趋势页");
            FlagStore.setFlag("history_share");
        }
    }

    @Override
    public void onWathsappShareClick(Result currentItem) {
        String share_filepath = null;
        String status = currentItem.getStatus();
        // An item already downloading only shows a toast and returns, so no second download is
        // queued and no 513 event is posted.
        if("download".equals(status) ) {
            ToastHelper.showToastResId(R.string.txt_download_in_progress);
            return;
        }
        if(currentItem.getVideoName().endsWith(".mp4")) {
            share_filepath = FileUtils.getInstance().getAppFolder() + File.separator + currentItem.getVideoName();
        } else {
            share_filepath = FileUtils.getInstance().getAppFolder() + File.separator + currentItem.getVideoName()+".mp4" ;
        }
        if(FileUtils.getInstance().fileExists(share_filepath)){
            // A file on disk is shared directly only when the item's status is "over"; with any
            // other status it is downloaded again before sharing.
            if("over".equals(status)){
                ArrayList<Uri> listfile = new ArrayList<>();
                File file = new File(share_filepath);
                Uri whatsAppvideo_url = null;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    whatsAppvideo_url = FileProvider.getUriForFile(HistoryActivity.this,getPackageName()+".FileProvider",file);
                } else {
                    whatsAppvideo_url = Uri.fromFile(file);
                }
                listfile.add(whatsAppvideo_url);
                ShareHelper.shareMultipleToWhatsApp(HistoryActivity.this, listfile, null);
                pendingWhatsappShare = false;
            }else {
                pendingWhatsappShare = true;
                startDownload(currentItem);
                currentItem.setStatus("download");
            }
        }else {
            pendingWhatsappShare = true;
            startDownload(currentItem);
            currentItem.setStatus("download");
        }
        // Posted on every path past the in-progress check, carrying the item with its possibly
        // updated status.
        ResultCodeEvent resultPosition = new ResultCodeEvent(currentItem,513);
        EventBus.getDefault().post(resultPosition);
    }

    public final void loadHistory() {
        ThreadHelper.getDeferredManager().when(() -> HistoryDao.getHistory(0)).done(list -> {
            // A result that arrives after the screen began finishing is dropped, so the views of a
            // closing activity are not touched.
            if (isFinishing()) return;

            if (list != null && list.size() > 0) {
                markExistingFiles(list);
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                historyAdapter.setItems(list);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            refreshLayout.finishRefresh();
        });
    }

    public final void loadMoreHistory() {
        // The offset is the number of items already shown, so with 20 loaded the call is
        // getHistory(20).
        ThreadHelper.getDeferredManager().when(() -> HistoryDao.getHistory(historyAdapter.getItems().size())).done(list -> {
            if (list != null && list.size() > 0) {
                markExistingFiles(list);
                historyAdapter.appendItems(list);
            }
            // A page of fewer than 20 rows, including an empty one, ends load-more: 7 rows are
            // appended and then no more data is reported. A null result falls through to
            // finishLoadMore, so loading stays possible.
            if (list != null && list.size() < 20) {
                refreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                refreshLayout.finishLoadMore();
            }
        });
    }

    // Marks items whose file is already recorded and present as downloaded.
    public final void markExistingFiles(List<Result> list) {
        for (Result result : list) {
            // Null entries and entries with an empty name are skipped and keep their status.
            if (result == null || TextUtils.isEmpty(result.getVideoName())) continue;
            // Names are changed to end in ".mp4" on the items themselves, so the lookup below and
            // the later share paths use the name startDownload stores.
            if (result.getVideoName().endsWith(".mp4")) {
                result.setVideoName(result.getVideoName());
            } else {
                result.setVideoName(result.getVideoName() + ".mp4");
            }
            // Marked "over" only when a LitePal row matches this name, url and status "over" and
            // StatusRepository also reports the download complete; otherwise the status is left
            // unchanged.
            List<DownloadInfo> downloadInfos = LitePal.where("fileName = ? and url = ? and  downloadStatus =?", result.getVideoName(), result.getUrl(), "over").find(DownloadInfo.class);
            if (downloadInfos != null && downloadInfos.size() > 0) {
                if (StatusRepository.getInstance().isDownloadComplete(result.getVideoName())) {
                    result.setStatus("over");
                }
            }
        }
    }

    @Override
    public void onItemClick(ArrayList<Result> results, int position) {
        // Builds the viewer's list from the adapter's current items, keeping only type 2 entries
        // in list order.
        ThreadHelper.getDeferredManager().when(()->{
            ArrayList<Result> list = historyAdapter.getItems();
            ArrayList<DownloadInfo> downloads =new ArrayList<>();
            for (Result currentItem: list){
                if(currentItem.getType() == 2){
                    DownloadInfo downloadInfo = QueuedDownloadManager.getInstance().toDownloadInfo(currentItem);
                    // The item's url is used as the absolute path for the viewer.
                    downloadInfo.setAbsolutePath(currentItem.getUrl());
                    downloadInfo.setDownloadStatus(currentItem.getStatus());
                    downloads.add(downloadInfo);
                }
            }
            return downloads;
        }).done(downloads -> {
            // The tapped item's place among the type 2 entries, the list the player gets.
            int index = 0;
            // Example: types [2, 1, 2, 3, 2] with position 4 count the type 2 entries at 0 and 2,
            // giving index 2, the third entry of downloads. This matches only while results has
            // the adapter's order.
            for (int i = 0; i < position; i++) if (results.get(i).getType() == 2) index++;
            Bundle args = new Bundle();
            args.putSerializable("media_info",downloads);
            args.putInt("video_position",index);
            args.putInt("extra_type", 0);
            args.putString("extra_from", "history");
            Navigator.openMediaViewer(this, args);
            if(!FlagStore.hasFlag("history_view_status")) {
                AnalyticsLogger.getInstance(this).logAction("历史页查看status_1", "状态趋势页");
                FlagStore.setFlag("history_view_status");
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(DownloadStateEvent downloadHolder) {
        // The DownloadInfo is mapped back to a Result and found with indexOf, so an event for an
        // item not in this list is ignored.
        int pos = this.historyAdapter.getItems().indexOf(ItemMapper.fromDownload(downloadHolder.getInfo()));
        if (pos < 0) return;
        Result item = this.historyAdapter.getItems().get(pos);
        item.setStatus(downloadHolder.getInfo().getDownloadStatus());
        DownloadInfo info = downloadHolder.getInfo();
        // Only "over" counts as success; every other status reaching this handler goes to the
        // failure branch.
        if(info.getDownloadStatus().equals("over")) {
            if (pendingShare) {
                // The general share builds its path from the app folder and the file name, while
                // the WhatsApp branch uses the info's absolute path.
                String share_filepath = FileUtils.getInstance().getAppFolder() + File.separator + info.getFileName();
                ShareHelper.shareVideoFile(HistoryActivity.this,share_filepath);
                pendingShare = false;
            } else if (pendingWhatsappShare) {
                String path = info.getAbsolutePath();
                ArrayList<Uri> listfile = new ArrayList<>();
                File file = new File(path);
                Uri whatsAppvideo_url = null;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    whatsAppvideo_url = FileProvider.getUriForFile(HistoryActivity.this,getPackageName()+".FileProvider",file);
                } else {
                    whatsAppvideo_url = Uri.fromFile(file);
                }
                listfile.add(whatsAppvideo_url);
                ShareHelper.shareMultipleToWhatsApp(HistoryActivity.this, listfile, null);
                pendingWhatsappShare = false;
            }
            ToastHelper.showToastResId(R.string.txt_download_over);
        } else {
            ToastHelper.showToastResId(R.string.txt_download_fail);
            // The partial file is deleted only when both directory and file name are known; the
            // DownloadInfo record is deleted either way.
            if (!TextUtils.isEmpty(info.getDir()) && !TextUtils.isEmpty(info.getFileName())) {
                FileUtils.getInstance().deleteFileInDir(info.getDir(), info.getFileName());
            }
            info.delete();
        }
    }
    public void startDownload(Result currentItem) {
        // The name follows the same ".mp4" rule as the share paths, so the finished file lands
        // where the share checks look for it.
        if(currentItem.getVideoName().endsWith(".mp4")) {
            currentItem.setVideoName(currentItem.getVideoName());
        } else {
            currentItem.setVideoName(currentItem.getVideoName() + ".mp4");
        }
        // The item is queued with its name now ending in ".mp4", and a toast reports that the
        // download started.
        QueuedDownloadManager.getInstance().enqueue(currentItem);
        ToastHelper.showToastResId(R.string.txt_download);
    }
}
