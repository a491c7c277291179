/*
 * Shows image search results for a keyword taken from the launching intent, and lets the user
 * download, share or open each result. search asks StatusImageParser for a list, and the answer
 * comes back over EventBus as a ResultBundle or a ListLoadFailedEvent. The full list is kept in
 * items and handed to the grid twenty at a time through loadMore. startDownload marks a single
 * pending item. The parser's source lookup for that item then returns through loadDataFinish, and
 * the outcome arrives as a DownloadFailedEvent or a LabeledFlag, which may replay a remembered
 * share. The pending item, its share type and the retry count are shared by these handlers, and
 * only setItemState sets or clears the pending state.
 */
package com.pririrel.statussaver.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.adapter.LabelTabAdapter;
import app.adapter.StatusAdapter3;
import app.ads.AnalyticsLogger;
import app.model.ListLoadFailedEvent;
import app.model.ImageLabel;
import app.model.ImageResult;
import app.model.LabeledFlag;
import app.model.DownloadFailedEvent;
import app.model.ResultBundle;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.Navigator;
import app.util.ShareHelper;
import app.util.SpacingItemDecoration;
import app.util.StringUtils;
import app.util.ToastHelper;
import app.glide.ImageDownloader;
import app.imageparser.StatusImageParser;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.view.ProgressLayout;
import com.pririrel.statussaver.view.tabs.SlidingLabelLayout;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The adapter calls the StatusClickListener methods below for download, share and item clicks.
 */
public class SearchResultActivity extends BaseActivity implements StatusAdapter3.StatusClickListener {

    public TextView titleText;
    public TextView countText;
    public TextView actionText;
    public Button searchButton;
    public EditText searchInput;

    public ImageView backView;
    public View emptyView;
    public RecyclerView recyclerView;
    public SlidingLabelLayout labelLayout;
    public ProgressLayout progressLayout;
    public SmartRefreshLayout refreshLayout;
    public NestedScrollView scrollView;
    public ImageButton scrollTopButton;

    public StatusAdapter3 resultAdapter;
    public LabelTabAdapter tabAdapter;

    public String keyword;
    public ImageLabel currentLabel;
    /**
     * Holds the whole list from the last ResultBundle; the adapter only gets its first pageSize
     * entries.
     */
    public List<ImageResult> items = new ArrayList<>();
    /**
     * Stays true until the first non-empty reply builds the tab strip. The search button sets it
     * true again, so the tabs are rebuilt only for a new keyword.
     */
    public boolean firstPage = true;
    /**
     * Set by onResume and onPause; loadDataFinish drops replies while it is false.
     */
    public boolean resumed = false;

    /**
     * The single item whose download is in progress, or null. Only setItemState sets or clears it.
     */
    public ImageResult pendingItem;
    /**
     * Keeps ImageDownloader from being started twice for the same pending item when several lookup
     * replies arrive.
     */
    public boolean downloadStarted = false;
    /**
     * True from the "download" state until any other state; startDownload refuses a new download
     * while it is set.
     */
    public boolean waitingDownload = false;
    /**
     * Counts empty source replies for the current download and is reset to 0 by startDownload.
     */
    public int emptyRetryCount = 0;
    /**
     * -1 means no share is waiting; setItemState puts it back to -1 whenever it clears the pending
     * item.
     */
    public int pendingShareType = -1; // 1=share, 2=wa, 3=fb

    /**
     * View ids handed to progressLayout.showLoading and showContent; only the scroll-top button id
     * is ever added.
     */
    public List<Integer> progressIds = new ArrayList<>();
    /**
     * totalCount is the size of items. pageSize is how many of them the adapter holds; it starts
     * at 20 and grows by 20 in loadMore.
     */
    public int totalCount = 0;
    public int pageSize = 20;

    // analytics flags
    public boolean firstKeywordReport = true;
    public boolean firstLabelReport = false;

    // facebook sdk
    public com.facebook.share.widget.ShareDialog shareDialog;
    /**
     * Both are created on the first Facebook share; onActivityResult forwards results only once
     * callbackManager exists.
     */
    public CallbackManager callbackManager;

    /**
     * Generic wrapper so each assignment below infers its view type without a cast.
     */
    public final <T extends View> T findView(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492901);

        // The persistent flag makes the first visit log a one-time action; every later visit logs
        // a page-view event instead.
        if (!FlagStore.isSet("first_view_search_result_page")) {
            AnalyticsLogger.getInstance(this).logAction("访问搜索结果页", "1");
            FlagStore.setFlag("first_view_search_result_page");
        } else {
            AnalyticsLogger.getInstance(this).logStringEvent("页面访问", "页面名称", "搜索结果页_搜索进入");
        }

        // Paired with the unregister in onDestroy, so events also arrive while the activity is
        // paused.
        EventBus.getDefault().register(this);

        keyword = getIntent().getStringExtra("keyword");

        labelLayout = findView(R.id.labels_search_result);
        progressLayout = findView(R.id.progressLayout);
        refreshLayout = findView(R.id.refreshLayout);
        searchInput = findView(R.id.edtSearch);
        searchButton = findView(R.id.btnSearch);
        backView = findView(R.id.btnBack);
        titleText = findView(R.id.detailTitle);
        scrollView = findView(R.id.scrollView);
        scrollTopButton = findView(R.id.btnScrollTop);
        countText = findView(R.id.countTitle);
        actionText = findView(R.id.refreshTitle);
        emptyView = findView(R.id.emptyView);

        countText.setVisibility(View.GONE);
        actionText.setText(2131689711);
        actionText.setAllCaps(true);
        titleText.setText(2131689803);
        searchInput.setText(keyword);

        recyclerView = findView(R.id.recyclerView);
        resultAdapter = new StatusAdapter3(this);

        progressIds.add(scrollTopButton.getId());
        // With nested scrolling off, the outer NestedScrollView scrolls the grid together with the
        // rest of the page.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, 2131165455));
        recyclerView.setAdapter(resultAdapter);
        resultAdapter.setItemClickListener(this);

        tabAdapter = new LabelTabAdapter();
        labelLayout.setTabAdapter(tabAdapter);
        // A reselected tab becomes currentLabel and its text goes into the search box, but the
        // search still uses the stored keyword. Setting firstLabelReport makes the outcome for
        // this label be logged once.
        labelLayout.setOnTabReselectedListener(position -> {
            firstLabelReport = true;
            currentLabel = tabAdapter.getItem(position);
            searchInput.setText(currentLabel.getLabel());
            search(keyword);
            AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "热门标签");
        });

        // Pull-to-refresh reruns the same search. Load-more pages locally through items and asks
        // the parser for nothing.
        refreshLayout.setOnRefreshListener(refreshCallback -> search(keyword));
        refreshLayout.setOnLoadMoreListener(loadCallback -> loadMore());

        // 168 dp is converted to pixels once; the scroll-top button shows only while scrollY is
        // past that value.
        int scrollThreshold = CommonUtils.dpToPx(this, 168f);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > scrollThreshold) {
                scrollTopButton.setVisibility(View.VISIBLE);
            } else {
                scrollTopButton.setVisibility(View.GONE);
            }
        });

        scrollTopButton.setOnClickListener(v -> scrollView.scrollTo(0, 0));

        // Non-empty input starts a new keyword search. firstPage and firstKeywordReport are reset,
        // so the tabs rebuild and the outcome is logged, and currentLabel is cleared so the old
        // label is not sent. Empty input keeps the old keyword and shows a toast. The click is
        // logged in both cases.
        searchButton.setOnClickListener(v -> {
            if (!StringUtils.isEmpty(searchInput.getText().toString())) {
                keyword = searchInput.getText().toString();
                firstPage = true;
                firstKeywordReport = true;
                currentLabel = null;
                search(keyword);
                CommonUtils.hideKeyboard(searchInput);
            } else {
                ToastHelper.showToastResIdForced(2131689804);
            }
            AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "搜索按钮");
        });

        searchInput.setOnClickListener(v ->
            AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "搜索框"));

        backView.setOnClickListener(v -> finish());
        actionText.setOnClickListener(v -> search(keyword));

        // Runs the first search with the keyword from the intent, which may be null.
        search(keyword);
    }

    /**
     * A non-empty image list is treated as a list reply. Failing that, a reply with a selected
     * item while a download is waiting is a source lookup for pendingItem. Any other reply is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDataFinish(ResultBundle result) {
        if (!resumed) return;

        ImageResult downloadResult = result.getSelected();
        if (result.getImages() != null && result.getImages().size() > 0) {
            // got search results
            if (firstPage) {
                // Tabs are built from getImages, while the grid gets getItems. Later replies, such
                // as refreshes and label taps, leave the strip as it is.
                tabAdapter.setItems(result.getImages());
                labelLayout.populateTabStrip();
                labelLayout.resetTabTextColors();
                labelLayout.setScrollOffset(0);
                firstPage = false;
            }

            // Every list reply restarts paging. For example, 45 items put entries 0 to 19 in the
            // grid; loadMore then adds 20 to 39, and after that 40 to 44.
            pageSize = 20;
            items = result.getItems();
            totalCount = items.size();

            if (totalCount > pageSize) {
                resultAdapter.replaceItems(items.subList(0, pageSize));
            } else {
                resultAdapter.replaceItems(items);
            }

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Ends the refresh indicator even when the search did not come from a pull.
            refreshLayout.finishRefresh();
            progressLayout.showContent(progressIds);

            if (firstKeywordReport) {
                firstKeywordReport = false;
                AnalyticsLogger.getInstance(this).logStringEvent("搜索信息", "keyword:" + keyword, "有搜索结果");
            }
            if (currentLabel != null && firstLabelReport) {
                firstLabelReport = false;
                AnalyticsLogger.getInstance(this).logStringEvent("搜索信息", "label: " + currentLabel.getLabel(), "有搜索结果");
            }
        } else if (downloadResult != null && waitingDownload) {
            // source lookup for the pending download; retried while it comes back empty
            List<?> downloadUrls = downloadResult.getList();
            if (downloadUrls != null && downloadUrls.size() != 0) {
                // Starts the download once, and only when the reply's status differs from the
                // pending item's. The reply takes the pending item's data id, so the download
                // belongs to the item the user clicked.
                if (!downloadStarted && !pendingItem.getDownloadStatus().equals(downloadResult.getDownloadStatus())) {
                    downloadStarted = true;
                    downloadResult.setDataId(pendingItem.getDataId());
                    ImageDownloader.getInstance().downloadImage(this, downloadResult);
                }
            } else {
                // Each empty reply asks the parser again, and that answer comes back through this
                // method. After 20 empty replies the download is cancelled through the DownloadFailedEvent
                // handler, not retried.
                emptyRetryCount++;
                if (emptyRetryCount >= 20) {
                    refreshDownloadResult(new DownloadFailedEvent());
                } else {
                    // The retry sends the same keyword, data id and label as startDownload did.
                    StatusImageParser.getInstance().downloadImage(keyword, pendingItem.getDataId(), null, currentLabel);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(DownloadFailedEvent event) {
        if (pendingItem != null) {
            ToastHelper.showToastResIdForced(2131689595);
            MApp.getInstance().setDownloadingId("");
            setItemState(pendingItem, "cancel");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(LabeledFlag event) {
        if (pendingItem == null) return;

        ToastHelper.showToastTextForced(event.getLabel());

        if (event.isFlagged()) {
            switch (pendingShareType) {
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
            setItemState(pendingItem, "over");
        } else {
            setItemState(pendingItem, "cancel");
        }
    }

    @Override
    public void onDownloadClick(ImageResult item) {
        startDownload(item);

        if (!FlagStore.isSet("first_search_result_download")) {
            AnalyticsLogger.getInstance(this).logAction("搜索结果页_下载图片", "1");
            FlagStore.setFlag("first_search_result_download");
        }
        if (!FlagStore.isSet("first_download_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "下载在线状态");
            FlagStore.setFlag("first_download_quotes_status");
        }
        AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "下载图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "下载图片", "URL：" + item.getSource());
    }

    @Override
    public void onShareClick(ImageResult item) {
        // A share first checks for the image saved as <app folder>/<dataId>.jpg. If it is missing
        // and its download starts, the share type is remembered and replayed after it succeeds.
        File imageFile = new File(FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg");
        if (imageFile.exists()) {
            ShareHelper.shareImageFileWithText(this, imageFile.getAbsolutePath(), item.getImageName());
        } else {
            startDownload(item);
            // pendingItem equals item only if startDownload accepted this item. When another
            // download is busy, no share type is stored.
            if (pendingItem == item) pendingShareType = 1;
        }

        // These one-time flags are the same ones used by the other two share handlers, so the
        // first share through any of the three sets them.
        if (!FlagStore.isSet("first_search_result_share")) {
            AnalyticsLogger.getInstance(this).logAction("搜索结果页_分享图片", "1");
            FlagStore.setFlag("first_search_result_share");
        }
        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }
        AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "分享图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "分享图片", "URL：" + item.getSource());
    }

    @Override
    public void onWaShareClick(ImageResult item) {
        File imageFile = new File(FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg");
        if (imageFile.exists()) {
            ArrayList<Uri> uris = new ArrayList<>();
            Uri uri;
            // From Android N the file must go out as a content URI from the FileProvider whose
            // authority is the package name plus ".FileProvider". Earlier versions accept a plain
            // file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, MApp.getAppContext().getPackageName() + ".FileProvider", imageFile);
            } else {
                uri = Uri.fromFile(imageFile);
            }
            uris.add(uri);
            ShareHelper.shareMultipleToWhatsApp(this, uris, item.getImageName());
        } else {
            startDownload(item);
            // Stored only when this item became the pending download, as in onShareClick.
            if (pendingItem == item) pendingShareType = 2;
        }

        if (!FlagStore.isSet("first_search_result_share")) {
            AnalyticsLogger.getInstance(this).logAction("搜索结果页_分享图片", "1");
            FlagStore.setFlag("first_search_result_share");
        }
        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }
        AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "wa分享图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "wa分享图片", "URL：" + item.getSource());
    }

    @Override
    public void onFbShareClick(ImageResult item) {
        File imageFile = new File(FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg");
        if (imageFile.exists()) {
            shareToFacebook(imageFile.getAbsolutePath());
        } else {
            startDownload(item);
            if (pendingItem == item) pendingShareType = 3;
        }

        if (!FlagStore.isSet("first_search_result_share")) {
            AnalyticsLogger.getInstance(this).logAction("搜索结果页_分享图片", "1");
            FlagStore.setFlag("first_search_result_share");
        }
        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }
        AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "fb分享图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "fb分享图片", "URL：" + item.getSource());
    }

    @Override
    public void onItemClick(ImageResult item) {
        Bundle bundle = new Bundle();
        bundle.putString("data_id", item.getDataId());
        bundle.putString("keyword", keyword);
        if (currentLabel != null) {
            bundle.putSerializable("label", currentLabel);
        }
        Navigator.openImageDetail(this, bundle);
        AnalyticsLogger.getInstance(this).logStringEvent("搜索结果页", "点击", "查看图片");
        AnalyticsLogger.getInstance(this).logStringEvent("图片源信息", "查看图片", "URL：" + item.getSource());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (MApp.getInstance().isImageListLoading()) {
            MApp.getInstance().setImageListLoading(false);
        }
        MApp.getInstance().setDownloadingId("");
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * "download" makes item the pending one and arms the lookup. Every other state, such as
     * "cancel" or "over", clears the pending item, the waiting flag and the share type. In both
     * cases the state is stored on the item and the adapter redraws it.
     */
    public final void setItemState(ImageResult item, String state) {
        if (state.equals("download")) {
            pendingItem = item;
            downloadStarted = false;
            waitingDownload = true;
        } else {
            pendingItem = null;
            waitingDownload = false;
            pendingShareType = -1;
        }
        item.setDownloadStatus(state);
        resultAdapter.updateItem(item);
    }

    /**
     * Only one download runs at a time. A new one needs both no pending item and an empty MApp
     * downloadingId, which then holds this item's data id until cancel or onDestroy clears it.
     * Otherwise a toast is shown and nothing starts.
     */
    public final void startDownload(ImageResult item) {
        if (!waitingDownload && StringUtils.isEmpty(MApp.getInstance().getDownloadingId())) {
            MApp.getInstance().setDownloadingId(item.getDataId());
            setItemState(item, "download");
            // A new download starts its retry count at 0, so the limit of 20 empty replies applies
            // to each download.
            emptyRetryCount = 0;

            // A cached URL for this data id skips the lookup. downloadStarted is set so that a
            // stray lookup reply cannot start the same download again.
            if (StatusImageParser.getInstance().getImageUrlCache().containsKey(item.getDataId())) {
                item.setThumbUrl(StatusImageParser.getInstance().getImageUrlCache().get(item.getDataId()));
                downloadStarted = true;
                ImageDownloader.getInstance().downloadImage(this, item);
            } else {
                // Without a cached URL the parser looks up the source, and its reply arrives in
                // loadDataFinish.
                StatusImageParser.getInstance().downloadImage(keyword, item.getDataId(), null, currentLabel);
            }
        } else {
            ToastHelper.showToastResIdForced(2131689601);
        }
    }

    /**
     * Hands out the next 20 entries of items; subList's end is exclusive. With totalCount 45 and
     * pageSize 20, nextSize is 40 and entries 20 to 39 are added. The next call adds 40 to 44 and
     * sets pageSize to 45, and the call after that reports no more data.
     */
    public final void loadMore() {
        int nextSize = pageSize + 20;
        if (pageSize >= totalCount) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        } else if (nextSize >= totalCount) {
            resultAdapter.addItems(items.subList(pageSize, totalCount));
            pageSize = totalCount;
            refreshLayout.finishLoadMore();
        } else {
            resultAdapter.addItems(items.subList(pageSize, nextSize));
            pageSize = nextSize;
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * Shows loading, then asks the parser 500 ms later on the main thread. currentLabel is read
     * when the delayed call runs, not when it is posted.
     */
    public final void search(String q) {
        progressLayout.showLoading(progressIds);
        labelLayout.postDelayed(() -> StatusImageParser.getInstance().loadImageList(q, currentLabel, true), 500L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDataErrorEvent(ListLoadFailedEvent result) {
        if (result.isReloading()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressLayout.showContent(progressIds);
            refreshLayout.finishRefresh();

            if (firstKeywordReport) {
                firstKeywordReport = false;
                AnalyticsLogger.getInstance(this).logStringEvent("搜索信息", "keyword:" + keyword, "无搜索结果");
            }
            if (currentLabel != null && firstLabelReport) {
                firstLabelReport = false;
                AnalyticsLogger.getInstance(this).logStringEvent("搜索信息", "label: " + currentLabel.getLabel(), "无搜索结果");
            }
        }
    }

    /**
     * Decodes the saved file into a bitmap and wraps it as photo content for the Facebook share
     * dialog. The dialog and its callback are made on the first call and reused; success and error
     * each show a toast, and a cancel does nothing.
     */
    public final void shareToFacebook(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
        photoBuilder.setBitmap(bitmap);
        SharePhoto sharePhoto = photoBuilder.build();
        SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
        contentBuilder.addPhoto(sharePhoto);
        SharePhotoContent content = contentBuilder.build();

        if (shareDialog == null) {
            shareDialog = new com.facebook.share.widget.ShareDialog(this);
            callbackManager = CallbackManager.Factory.create();
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    ToastHelper.showToastResIdForced(2131689742);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    ToastHelper.showToastResIdForced(2131689741);
                }
            });
        }

        shareDialog.show(content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
