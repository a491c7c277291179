/*
 * Shows one online image with a two-column grid of related images, and lets the user download or
 * share either the shown image or any grid item. onCreate reads the intent, finds the views, then
 * loadData posts a delayed lookup whose answer arrives on the main thread as an EventBus event.
 * The isDownloading flag decides how those events are read: false means a ResultBundle is a detail
 * to bind, true means it resolves the real image of a grid item whose download startDownload
 * began. Download outcomes arrive as LabeledFlag or DownloadFailedEvent, and a share chosen before
 * the file existed is replayed afterwards through shareType or pendingView.
 */
package com.pririrel.statussaver.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import app.adapter.StatusAdapter3;
import app.model.LabeledFlag;
import app.model.ImageLabel;
import app.model.ImageResult;
import app.model.ResultBundle;
import app.glide.GlideApp;
import app.glide.ImageDownloader;
import app.imageparser.StatusImageParser;
import app.util.FileUtils;
import app.util.SpacingItemDecoration;
import app.util.ShareHelper;
import app.util.StringUtils;
import app.util.ToastHelper;
import app.model.DetailLoadFailedEvent;
import app.model.DownloadFailedEvent;
import app.ads.AnalyticsLogger;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.view.ProgressLayout;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchImageDetailActivity extends BaseActivity implements StatusAdapter3.StatusClickListener {
    public TextView titleView;
    public TextView subtitleView;
    public ImageView imageView;
    public RecyclerView recyclerView;
    public StatusAdapter3 adapter;
    public ImageButton downloadButton;

    public NestedScrollView scrollView;
    /**
     * True while lookup results and download events belong to a grid item download;
     * setDownloadState("download") sets it, while loadData and onClickEvent clear it because they
     * work on the main image.
     */
    public boolean isDownloading = false;
    /**
     * Set by a grid download request and cleared by any later setDownloadState call; while it is
     * true, startDownload refuses new requests.
     */
    public boolean isDownloadRequested = false;
    /**
     * The image last bound by bindItem; null until the first detail lookup succeeds.
     */
    public ImageResult currentItem;
    /**
     * The grid item whose download is under way; state updates and deferred shares target it.
     */
    public ImageResult pendingItem;
    public Animation rotateAnimation;
    /**
     * Expected local copy of currentItem, set in bindItem as <app folder>/<dataId>.jpg.
     */
    public File imageFile;

    /**
     * Starts as the "data_id" extra; bindItem replaces it with itemId once a grid item has been
     * opened.
     */
    public String dataId = "";
    /**
     * Id of the grid item last opened; stays empty while the starting image is shown.
     */
    public String itemId = "";
    /**
     * Share to replay after a grid download: 1 generic, 2 WhatsApp, 3 Facebook, -1 none; reset
     * after each download result.
     */
    public int shareType = -1;
    /**
     * Main-image button tapped before its file existed; replayed once the download succeeds.
     */
    public View pendingView;

    /**
     * Created together with shareDialog on the first Facebook share, so it stays null until then.
     */
    public CallbackManager callbackManager;
    public ShareDialog shareDialog;
    /**
     * Counts empty results during a grid download lookup; detailRetryCount does the same for
     * detail loads.
     */
    public int dataRetryCount = 0;
    public int detailRetryCount = 0;

    /**
     * Optional extras; both are passed to every parser call and choose which first-time analytics
     * action is logged.
     */
    public String keyword;
    public ImageLabel label;

    public ProgressLayout progressLayout;
    /**
     * Each empty result adds one to its counter starting at 0, so the 20th empty result gives up
     * after 19 re-requests.
     */
    private static final int MAX_RETRY_COUNT = 20;
    /**
     * Stops a second file download for the same request when more than one matching bundle
     * arrives.
     */
    public boolean downloadStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On M and above, content is laid out behind a transparent status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_image_detail3);

        AnalyticsLogger.getInstance(this).logStringEvent("页面访问", "页面名称", "在线图片详情页");
        // Logged only while the flag is unset, then the flag is set, so the event fires once per
        // flag.
        if (!FlagStore.isSet("first_view_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "查看在线状态");
            FlagStore.setFlag("first_view_quotes_status");
        }

        // Registration must precede loadData, since every lookup and download result is delivered
        // as an event to this object.
        EventBus.getDefault().register(this);

        // readIntent runs first because loadData uses dataId, keyword and label; initViews must
        // run before loadData, which uses progressLayout and recyclerView.
        readIntent();
        initViews();
        loadData(dataId, itemId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the app-wide busy marker so a download left running here does not make a later
        // startDownload refuse.
        MApp.getInstance().setDownloadingId("");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook share dialog report its result to the registered callback.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDetailErrorResult(DetailLoadFailedEvent markerEvent) {
        // With no itemId the starting image never loaded, so the screen closes; for a grid item
        // the current image stays and only the error toast shows.
        if(StringUtils.isEmpty(itemId)) {
            finish();
        }

        progressLayout.hideProgress();
        ToastHelper.showToastResIdForced(R.string.msg_detail_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDataFinish(ResultBundle resultBundle) {
        // A bundle with no selected result is ignored entirely.
        ImageResult result = resultBundle.getSelected();
        if(result != null) {
            if(result.getList() == null || result.getList().size() == 0) {
                if (isDownloading) {
                    dataRetryCount++;

                    if(dataRetryCount >= MAX_RETRY_COUNT) {
                        refreshDownloadResult(new DownloadFailedEvent());
                    } else {
                        // Asks again for the pending grid item's image, relative to the current
                        // dataId.
                        StatusImageParser.getInstance().downloadImage(keyword, dataId, pendingItem.getDataId(), label);
                    }
                } else {
                    detailRetryCount++;

                    if(detailRetryCount >= MAX_RETRY_COUNT) {
                        loadDetailErrorResult(new DetailLoadFailedEvent());
                    } else {
                        // Re-runs the detail lookup, which again waits 500 ms before asking.
                        loadData(dataId, itemId);
                    }
                }

            } else {
                if (isDownloading) {
                    // Gives the result the id of the requested grid item rather than the id the
                    // lookup returned.
                    result.setDataId(pendingItem.getDataId());

                    // Start the download only once, and only for an image other than the one shown
                    if (!downloadStarted && !currentItem.getThumbUrl().equals(result.getThumbUrl())) {
                        downloadStarted = true;
                        ImageDownloader.getInstance().downloadImage(this, result);
                    }
                } else {
                    // Not downloading, so the bundle is a detail to show.
                    bindItem(resultBundle.getSelected());
                }
            }
        }
    }

    /**
     * Fired when the download lookup gives up. It frees the app-wide marker so a new download can
     * start, and marks the pending grid item cancelled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(DownloadFailedEvent placeholder) {
        // Without a pending grid item there is nothing to cancel and the event is ignored.
        if (pendingItem != null) {
            ToastHelper.showToastResIdForced(R.string.msg_retry_download);
            MApp.getInstance().setDownloadingId("");
            setDownloadState(pendingItem, "cancel");
            shareType = -1;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(LabeledFlag response) {
        ToastHelper.showToastTextForced(response.getLabel());

        downloadButton.clearAnimation();
        if (response.isFlagged()) {
            if (isDownloading) {
                setDownloadState(pendingItem, "over");
                // Replays the share chosen before the file existed; -1 matches no case and shares
                // nothing.
                switch (shareType) {
                    case 1:
                        onShareClick(pendingItem);
                        break;
                    case 2:
                        onWaShareClick(pendingItem);
                        break;
                    case 3:
                        onFbShareClick(pendingItem);
                        break;
                }

            } else {
                downloadButton.clearAnimation();
                downloadButton.setImageResource(R.drawable.btn_image_downloaded);
                downloadButton.setEnabled(false);

                // Replays the button tap that waited for this download, then clears it so it runs
                // once.
                if (pendingView != null) {
                    onClickEvent(pendingView);
                    pendingView = null;
                }
            }

        } else {
            // On failure a grid item is marked cancelled, or the main download button gets its
            // normal icon back.
            if (isDownloading) {
                setDownloadState(pendingItem, "cancel");
            } else {
                downloadButton.clearAnimation();
                downloadButton.setImageResource(R.drawable.btn_image_download);
            }
        }
        // Reset so a later download does not replay an old share.
        shareType = -1;
    }

    /**
     * Shows a loaded detail: header texts, related grid, the image itself, and the download button
     * state.
     */
    public final void bindItem(ImageResult imageResult) {
        // After a grid item opens, its id becomes the base dataId, so later lookups and grid
        // downloads are made relative to it.
        if(!StringUtils.isEmpty(this.itemId)) {
            this.dataId = this.itemId;
        }

        currentItem = imageResult;
        // Keeps the result's own id if it has one, otherwise falls back to dataId.
        if(StringUtils.isEmpty(currentItem.getDataId())) {
            currentItem.setDataId(dataId);
        }

        // A newly bound image is shown from the top of the page.
        scrollView.scrollTo(0, 0);

        titleView.setText(imageResult.getHost());
        subtitleView.setText(imageResult.getImageName());

        adapter.replaceItems(imageResult.getList());
        imageView.refreshDrawableState();
        GlideApp.with(this).load(imageResult.getThumbUrl()).
                        into(imageView);

        // For dataId "abc" this is "<app folder>/abc.jpg"; if that file exists the download button
        // is shown as done and disabled.
        String destPath = FileUtils.getInstance().getAppFolder() + File.separator + currentItem.getDataId() + ".jpg";
        imageFile = new File(destPath);
        if (imageFile.exists()) {
            downloadButton.setImageResource(R.drawable.btn_image_downloaded);
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setImageResource(R.drawable.btn_image_download);
            downloadButton.setEnabled(true);
        }

        progressLayout.hideProgress();
    }

    /**
     * A wrong target type fails with a ClassCastException at the assignment
     * in the caller.
     */
    public final <T extends View> T findView(int resId) {
        return findViewById(resId);
    }

    /**
     * "download" makes the item pending and resets downloadStarted; any other state, such as
     * "cancel" or "over", only clears the request flag, leaving pendingItem and isDownloading as
     * they were.
     */
    public final void setDownloadState(ImageResult imageResult, String state) {

        if (state.equals("download")) {
            isDownloading = true;
            downloadStarted = false;
            isDownloadRequested = true;

            pendingItem = imageResult;
        } else {
            isDownloadRequested = false;
        }

        // The state is stored on the item and the adapter redraws that item.
        imageResult.setDownloadStatus(state);
        adapter.updateItem(imageResult);
    }

    public final void readIntent() {
        Intent intent = getIntent();
        dataId = intent.getStringExtra("data_id");

        // Both extras are optional; without them keyword and label stay null.
        if(intent.hasExtra("keyword")) {
            keyword = intent.getStringExtra("keyword");
        }

        if(intent.hasExtra("label")) {
            label = (ImageLabel)intent.getSerializableExtra("label");
        }

        // First-time analytics follow the entry point: keyword search, label search, or neither;
        // with both keyword and label set, both actions are logged.
        if(!StringUtils.isEmpty(keyword)) {
            if (!FlagStore.isSet("first_view_search_result_detail")) {
                AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片", "1");
                FlagStore.setFlag("first_view_search_result_detail");
            }
        }

        if(label != null) {
            if (!FlagStore.isSet("first_view_label_search_result_detail")) {
                AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片", "1");
                FlagStore.setFlag("first_view_label_search_result_detail");
            }
        }

        if(StringUtils.isEmpty(keyword) && label == null) {
            if (!FlagStore.isSet("first_view_detail")) {
                AnalyticsLogger.getInstance(this).logAction("查看图片", "1");
                FlagStore.setFlag("first_view_detail");
            }
        }
    }

    public final void initViews() {
        progressLayout = findView(R.id.progressLayout);
        recyclerView = findView(R.id.recyclerView);
        imageView = findView(R.id.imageView);
        titleView = findView(R.id.titleTextView);
        subtitleView = findView(R.id.subtitleTextView);
        downloadButton = findView(R.id.btnDownload);
        scrollView = findView(R.id.scrollView);

        adapter = new StatusAdapter3(this);
        // Nested scrolling is off so the grid moves with the enclosing NestedScrollView.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, R.dimen.product_grid_spacing_half));
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
    }

    /**
     * Starts a detail lookup; the answer comes back as a ResultBundle or a DetailLoadFailedEvent.
     */
    public final void loadData(String dataId, String itemId) {
        // Makes loadDataFinish treat the next bundle as a detail to bind.
        isDownloading = false;
        if (!progressLayout.isProgressShown()) {
            progressLayout.showProgress();
        }

        // Runs 500 ms later on the view's handler; dataId and itemId are the values passed in, but
        // keyword and label are read when it runs.
        recyclerView.postDelayed(() -> StatusImageParser.getInstance().loadImageDetail(keyword, dataId, itemId, label), 500);
    }
    @Override
    public void onItemClick(ImageResult item) {
        // Opening a grid item sets itemId and resets the counter, so each item gets its full retry
        // budget; dataId is unchanged until bindItem.
        itemId = item.getDataId();
        detailRetryCount = 0;

        loadData(dataId, itemId);

        AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "查看推荐图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "查看图片", "URL：" + item.getSource());
    }

    @Override
    public void onDownloadClick(ImageResult item) {
        // Logging below follows the same entry-point split as readIntent.
        startDownload(item);

        if(!StringUtils.isEmpty(keyword)) {
            if (!FlagStore.isSet("first_search_result_detail_download")) {
                AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_下载图片", "1");
                FlagStore.setFlag("first_search_result_detail_download");
            }
        }

        if(label != null) {
            if (!FlagStore.isSet("first_label_search_result_detail_download")) {
                AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_下载图片", "1");
                FlagStore.setFlag("first_label_search_result_detail_download");
            }
        }

        if(StringUtils.isEmpty(keyword) && label == null) {
            if (!FlagStore.isSet("first_detail_download")) {
                AnalyticsLogger.getInstance(this).logAction("查看图片_下载图片", "1");
                FlagStore.setFlag("first_detail_download");
            }
        }

        if (!FlagStore.isSet("first_download_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "下载在线状态");
            FlagStore.setFlag("first_download_quotes_status");
        }

        AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "下载推荐图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "下载图片", "URL：" + item.getSource());
    }

    @Override
    public void onShareClick(ImageResult item) {
        // Same file naming rule as bindItem, using this item's id.
        String destPath = FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg";

        File file = new File(destPath);
        if (file.exists()) {
            ShareHelper.shareImageFileWithText(this, file.getAbsolutePath(), item.getImageName());
        } else {
            startDownload(item);
            // A share is queued only if this call actually made the item pending; when the request
            // is refused because another download is busy, nothing is queued.
            if (isDownloadRequested && pendingItem == item) shareType = 1;
        }

        if(!StringUtils.isEmpty(keyword)) {
            if (!FlagStore.isSet("first_search_result_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_分享图片", "1");
                FlagStore.setFlag("first_search_result_detail_share");
            }
        }

        if(label != null) {
            if (!FlagStore.isSet("first_label_search_result_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_分享图片", "1");
                FlagStore.setFlag("first_label_search_result_detail_share");
            }
        }

        if(StringUtils.isEmpty(keyword) && label == null) {
            if (!FlagStore.isSet("first_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("查看图片_分享图片", "1");
                FlagStore.setFlag("first_detail_share");
            }
        }

        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }

        AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "分享推荐图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "分享图片", "URL：" + item.getSource());
    }

    @Override
    public void onWaShareClick(ImageResult item) {
        String destPath = FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg";

        File file = new File(destPath);
        if (file.exists()) {
            ArrayList<Uri> imageUris = new ArrayList<>();
            // From N on, a content URI through the "<package>.FileProvider" authority is used;
            // older versions use a plain file URI.
            imageUris.add(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(this, MApp.getAppContext().getPackageName() + ".FileProvider", file) :
                    Uri.fromFile(file));
            ShareHelper.shareMultipleToWhatsApp(this, imageUris, item.getImageName());
        } else {
            startDownload(item);
            if (isDownloadRequested && pendingItem == item) shareType = 2;
        }

        if(!StringUtils.isEmpty(keyword)) {
            if (!FlagStore.isSet("first_search_result_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_分享图片", "1");
                FlagStore.setFlag("first_search_result_detail_share");
            }
        }

        if(label != null) {
            if (!FlagStore.isSet("first_label_search_result_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_分享图片", "1");
                FlagStore.setFlag("first_label_search_result_detail_share");
            }
        }

        if(StringUtils.isEmpty(keyword) && label == null) {
            if (!FlagStore.isSet("first_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("查看图片_分享图片", "1");
                FlagStore.setFlag("first_detail_share");
            }
        }

        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }

        AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "wa分享推荐图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "wa分享图片", "URL：" + item.getSource());
    }

    @Override
    public void onFbShareClick(ImageResult item) {
        String destPath = FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg";

        File file = new File(destPath);
        if (file.exists()) {
            // The file exists, so the Facebook dialog opens at once.
            shareLocalFile(file.getAbsolutePath());
        } else {
            startDownload(item);
            if (isDownloadRequested && pendingItem == item) shareType = 3;
        }

        if(!StringUtils.isEmpty(keyword)) {
            if (!FlagStore.isSet("first_search_result_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_分享图片", "1");
                FlagStore.setFlag("first_search_result_detail_share");
            }
        }

        if(label != null) {
            if (!FlagStore.isSet("first_label_search_result_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_分享图片", "1");
                FlagStore.setFlag("first_label_search_result_detail_share");
            }
        }

        if(StringUtils.isEmpty(keyword) && label == null) {
            if (!FlagStore.isSet("first_detail_share")) {
                AnalyticsLogger.getInstance(this).logAction("查看图片_分享图片", "1");
                FlagStore.setFlag("first_detail_share");
            }
        }

        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }

        AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "fb分享推荐图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "fb分享图片", "URL：" + item.getSource());
    }

    public final void startDownload(ImageResult imageResult) {
        // Only one download runs at a time. The app-wide downloadingId value acts as the busy marker:
        // it is set here, and cleared on destroy or when the lookup gives up. While a request is
        // pending or the marker is set, a new tap only shows the "downloading" toast.
        if (!isDownloadRequested && StringUtils.isEmpty(MApp.getInstance().getDownloadingId())) {
            MApp.getInstance().setDownloadingId(imageResult.getDataId());
            // Each new download gets a fresh retry count.
            dataRetryCount = 0;
            setDownloadState(imageResult, "download");

            // A cached URL skips the lookup; downloadStarted is set so a later bundle does not
            // start the same file again.
            if (StatusImageParser.getInstance().getImageUrlCache().containsKey(imageResult.getDataId())) {
                imageResult.setThumbUrl(StatusImageParser.getInstance().getImageUrlCache().get(imageResult.getDataId()));
                downloadStarted = true;
                ImageDownloader.getInstance().downloadImage(this, imageResult);

            } else {
                // Without a cached URL the lookup answers through loadDataFinish.
                StatusImageParser.getInstance().downloadImage(keyword, dataId, imageResult.getDataId(), label);
            }

        } else {
            ToastHelper.showToastResIdForced(R.string.msg_downloading);
        }
    }

    /**
     * Handles the main image's buttons; clearing isDownloading routes the resulting LabeledFlag to
     * the main-image branch.
     */
    public void onClickEvent(View view) {
        isDownloading = false;
        ArrayList<Uri> imageUris;
        switch (view.getId()) {
            case R.id.btnDownload:
                startButtonAnimation();
                // The main image is downloaded directly, with no lookup and without the app-wide
                // busy marker.
                ImageDownloader.getInstance().downloadImage(this, currentItem);

                AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "下载图片");

                if(!StringUtils.isEmpty(keyword)) {
                    if (!FlagStore.isSet("first_search_result_detail_download")) {
                        AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_下载图片", "1");
                        FlagStore.setFlag("first_search_result_detail_download");
                    }
                }

                if(label != null) {
                    if (!FlagStore.isSet("first_label_search_result_detail_download")) {
                        AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_下载图片", "1");
                        FlagStore.setFlag("first_label_search_result_detail_download");
                    }
                }

                if(StringUtils.isEmpty(keyword) && label == null) {
                    if (!FlagStore.isSet("first_detail_download")) {
                        AnalyticsLogger.getInstance(this).logAction("查看图片_下载图片", "1");
                        FlagStore.setFlag("first_detail_download");
                    }
                }

                if (!FlagStore.isSet("first_download_quotes_status")) {
                    AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "下载在线状态");
                    FlagStore.setFlag("first_download_quotes_status");
                }

                AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "下载图片", "URL：" + currentItem.getSource());

                break;

            case R.id.btnShare:
                // Shares to Facebook if the file exists; otherwise remembers the button and
                // downloads first, and refreshDownloadResult replays the tap on success.
                if (imageFile != null && imageFile.exists()) {
                    shareLocalFile(imageFile.getAbsolutePath());
                } else {
                    pendingView = view;
                    startButtonAnimation();
                    ImageDownloader.getInstance().downloadImage(this, currentItem);
                }

                AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "fb分享图片");

                if(!StringUtils.isEmpty(keyword)) {
                    if (!FlagStore.isSet("first_search_result_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_分享图片", "1");
                        FlagStore.setFlag("first_search_result_detail_share");
                    }
                }

                if(label != null) {
                    if (!FlagStore.isSet("first_label_search_result_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_分享图片", "1");
                        FlagStore.setFlag("first_label_search_result_detail_share");
                    }
                }

                if(StringUtils.isEmpty(keyword) && label == null) {
                    if (!FlagStore.isSet("first_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("查看图片_分享图片", "1");
                        FlagStore.setFlag("first_detail_share");
                    }
                }

                if (!FlagStore.isSet("first_share_quotes_status")) {
                    AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
                    FlagStore.setFlag("first_share_quotes_status");
                }

                AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "fb分享图片", "URL：" + currentItem.getSource());

                break;

            case R.id.btnWaShare:
                // Same deferral as the Facebook branch, sharing to WhatsApp once the file exists.
                if (imageFile != null && imageFile.exists()) {
                    imageUris = new ArrayList<>();
                    imageUris.add(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                            FileProvider.getUriForFile(this, MApp.getAppContext().getPackageName() + ".FileProvider", imageFile) :
                            Uri.fromFile(imageFile));
                    ShareHelper.shareMultipleToWhatsApp(this, imageUris, currentItem.getImageName());
                } else {
                    pendingView = view;
                    startButtonAnimation();
                    ImageDownloader.getInstance().downloadImage(this, currentItem);
                }

                AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "wa分享图片");

                if(!StringUtils.isEmpty(keyword)) {
                    if (!FlagStore.isSet("first_search_result_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_分享图片", "1");
                        FlagStore.setFlag("first_search_result_detail_share");
                    }
                }

                if(label != null) {
                    if (!FlagStore.isSet("first_label_search_result_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_分享图片", "1");
                        FlagStore.setFlag("first_label_search_result_detail_share");
                    }
                }

                if(StringUtils.isEmpty(keyword) && label == null) {
                    if (!FlagStore.isSet("first_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("查看图片_分享图片", "1");
                        FlagStore.setFlag("first_detail_share");
                    }
                }

                if (!FlagStore.isSet("first_share_quotes_status")) {
                    AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
                    FlagStore.setFlag("first_share_quotes_status");
                }

                AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "wa分享图片", "URL：" + currentItem.getSource());
                break;

            case R.id.btnEmail:
                // Email sharing likewise waits for the file and is replayed after a successful
                // download.
                if (imageFile != null && imageFile.exists()) {
                    imageUris = new ArrayList<>();
                    imageUris.add(FileProvider.getUriForFile(this, MApp.getAppContext().getPackageName() + ".FileProvider", imageFile));
                    ShareHelper.shareMultipleToEmail(
                            this, imageUris, currentItem.getImageName());
                } else {
                    pendingView = view;
                    startButtonAnimation();
                    ImageDownloader.getInstance().downloadImage(this, currentItem);
                }

                AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "分享图片");

                if(!StringUtils.isEmpty(keyword)) {
                    if (!FlagStore.isSet("first_search_result_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("搜索结果页_查看图片_分享图片", "1");
                        FlagStore.setFlag("first_search_result_detail_share");
                    }
                }

                if(label != null) {
                    if (!FlagStore.isSet("first_label_search_result_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("索引搜索结果页_查看图片_分享图片", "1");
                        FlagStore.setFlag("first_label_search_result_detail_share");
                    }
                }

                if(StringUtils.isEmpty(keyword) && label == null) {
                    if (!FlagStore.isSet("first_detail_share")) {
                        AnalyticsLogger.getInstance(this).logAction("查看图片_分享图片", "1");
                        FlagStore.setFlag("first_detail_share");
                    }
                }

                if (!FlagStore.isSet("first_share_quotes_status")) {
                    AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
                    FlagStore.setFlag("first_share_quotes_status");
                }

                AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "分享图片", "URL：" + currentItem.getSource());
                break;

            case R.id.btnClose:
                finish();
                AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "关闭");
                break;

            case R.id.tvTitle:
                // currentItem is null until the first bind, so the tap then only logs.
                if(currentItem != null) {
                    ShareHelper.openUrl(this, currentItem.getSource());
                }

                AnalyticsLogger.getInstance(this).logStringEvent("在线图片详情页", "点击", "访问源网页");
                break;
        }
    }

    public final void startButtonAnimation() {
        // Loaded once with the application context and reused for every button animation.
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(MApp.getAppContext(), R.anim.scale_in);
        }
        downloadButton.startAnimation(rotateAnimation);
    }

    public final void shareLocalFile(String fileName) {
        // Decodes the whole file into a bitmap and wraps it as a single-photo share.
        Bitmap image = BitmapFactory.decodeFile(fileName);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        // Dialog and callback manager are created once per activity and reused; onActivityResult
        // feeds the callback manager.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
            callbackManager = CallbackManager.Factory.create();
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                // A cancelled share shows no message.
                @Override
                public void onCancel() {

                }

                @Override
                public void onSuccess(Sharer.Result sharerResult) {
                    ToastHelper.showToastResIdForced(R.string.msg_send_facebook_success);
                }

                @Override
                public void onError(FacebookException e) {
                    ToastHelper.showToastResIdForced(R.string.msg_send_facebook_fail);
                }
            });
        }

        shareDialog.show(content);
    }
}
