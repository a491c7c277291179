/*
 * Shows a paged two-column grid of status images, optionally filtered by a label tab, and lets the
 * user download or share each image. List loads go out through StatusImageParser after a short
 * delay and come back as EventBus events on the main thread. There, loadDataFinish builds the
 * label tabs once, gives the adapter the first 20 items, and hands over the rest in pages of 20 on
 * load-more. One download at a time is tracked by selectedPhoto, downloadPending and
 * downloadStarted, together with the busy id in MApp. A share tapped on an image not yet on disk
 * starts its download and is replayed when a LabeledFlag event reports its flag set. Most user
 * actions also log analytics events, some only the first time, as tracked by FlagStore flags.
 */
package app.status.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.adapter.LabelTabAdapter;
import app.adapter.StatusAdapter3;
import app.ads.AnalyticsLogger;
import app.dialog.TipDialog;
import app.fragment.LazyLoadFragment;
import app.glide.ImageDownloader;
import app.imageparser.StatusImageParser;
import app.model.ListLoadFailedEvent;
import app.model.DownloadDeletedEvent;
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

import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.view.ProgressLayout;
import com.pririrel.statussaver.view.tabs.SlidingLabelLayout;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.pririrel.statussaver.R;

/**
 * Receives grid taps through StatusAdapter3.StatusClickListener. The view fields are bound in
 * onViewCreated and activity is set in onCreate, so the handlers rely on both having run.
 */
public class QuotesFragment extends LazyLoadFragment 
        implements StatusAdapter3.StatusClickListener {

    /**
     * Cast from getActivity in onCreate; used as the context for the adapter, analytics,
     * navigation and toasts' dialogs.
     */
    public MainActivity activity;
    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public SlidingLabelLayout tabLayout;
    public EditText searchInput;
    public Button searchButton;
    public NestedScrollView scrollView;
    public ImageButton backToTopButton;
    public TextView hintText;
    public TextView retryText;
    public ProgressLayout progressLayout;
    public View emptyView;

    public StatusAdapter3 thumbnailAdapter;
    public LabelTabAdapter tabAdapter;
    /**
     * Both stay null until the first shareImage call creates them; onActivityResult checks
     * callbackManager for null because of this.
     */
    public com.facebook.CallbackManager callbackManager;
    public com.facebook.share.widget.ShareDialog shareDialog;

    /**
     * The photo of the single running download. setDownloadState("download") sets it and every
     * other state clears it; both refreshDownloadResult handlers do nothing while it is null.
     */
    public ImageResult selectedPhoto;
    /**
     * Full list from the last successful load; the adapter holds only the first shownCount entries
     * of it.
     */
    public List<ImageResult> photos = new ArrayList<>();
    /**
     * Ids passed to every progressLayout showLoading and showContent call; onViewCreated adds the
     * back-to-top button's id.
     */
    public List<Integer> loadingIds = new ArrayList<>();
    /**
     * Tabs are built from the first non-empty result only; later loads, including label searches,
     * leave them unchanged.
     */
    public boolean firstLoad = true;
    /**
     * Set once an ImageDownloader request has gone out for the current download, so further parser
     * results for it do not start a second one.
     */
    public boolean downloadStarted = false;
    /**
     * True from startDownload until the download ends; it blocks new downloads and makes
     * loadDataFinish treat incoming results as resolution of the selected photo.
     */
    public boolean downloadPending = false;
    /**
     * Set by a tab reselect so the next load result, or failure, for that label is logged exactly
     * once, then cleared.
     */
    public boolean labelSearchPending = false;
    /**
     * Gates loadDataFinish: true after loadData or onShown, false after onHidden.
     */
    public boolean visible = false;
    /**
     * Counts parser results that came back without a resolved image for the current download;
     * startDownload resets it to 0.
     */
    public int retryCount = 0;
    /**
     * Null means the unfiltered list. A tab reselect sets it, and refresh, retry, parser requests,
     * the detail bundle and the analytics branches all read it.
     */
    public ImageLabel searchLabel = null;
    public int totalCount = 0;
    /**
     * Number of items handed to the adapter so far; reset to 20 on each successful load and
     * advanced by loadMore.
     */
    public int shownCount = 20;
    /**
     * type
     * 1-share
     * 2-wa share
     * 3-fb share
     */
    public int pendingShareType = -1;
    
    /**
     * Plain constructor; the fragment takes no arguments.
     */
    public static QuotesFragment newInstance() {
        return new QuotesFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_quotes;
    }

    /**
     * No setup happens here; all views are bound in onViewCreated.
     */
    @Override
    public void setupViews(int type) {
    }

    /**
     * Marks the visible flag before requesting the list, so the result event is not dropped, and
     * always loads the unfiltered list.
     */
    @Override
    public void loadData() {
        visible = true;
        if (!FlagStore.isDone("once_quotes_status")) {
            FlagStore.markDone("once_quotes_status");
        }
        loadQuotes(null);
    }

    @Override
    public void onHidden() {
        super.onHidden();
        visible = false;
    }

    @Override
    public void onShown() {
        super.onShown();
        visible = true;
    }

    /**
     * Binds the views, wires the adapter and tab strip, and attaches every listener; the list
     * itself is only requested through loadData, refresh or retry.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = findView(view, R.id.tab_layout);
        progressLayout = findView(view, R.id.progress_layout);
        refreshLayout = findView(view, R.id.refreshLayout);
        searchInput = findView(view, R.id.et_search_text);
        searchButton = findView(view, R.id.btn_search);
        scrollView = findView(view, R.id.scrollView);
        backToTopButton = findView(view, R.id.back_to_top);
        hintText = findView(view, R.id.retry_hint);
        retryText = findView(view, R.id.retry);
        emptyView = findView(view, R.id.failed_layout);
        // The failure layout shows only the retry text, shown in capitals.
        hintText.setVisibility(View.GONE);
        retryText.setText(R.string.retry_now);
        retryText.setAllCaps(true);

        recyclerView = findView(view, R.id.thumbnail_list);
        // The adapter reports item taps back to this fragment through StatusClickListener.
        thumbnailAdapter = new StatusAdapter3(activity);
        thumbnailAdapter.setItemClickListener(this);
        loadingIds.add(backToTopButton.getId());

        // Nested scrolling is off so the list scrolls as part of scrollView, whose scroll offset
        // drives the back-to-top button.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, 
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacingItemDecoration(activity, R.dimen.dp_5));
        recyclerView.setAdapter(thumbnailAdapter);

        tabAdapter = new LabelTabAdapter();
        tabLayout.setTabAdapter(tabAdapter);

        // Reselecting a tab switches to label mode: the label text goes into the search box and
        // the list reloads filtered by that label.
        tabLayout.setOnTabReselectedListener(position -> {
            if (!FlagStore.isDone("first_click_label")) {
                AnalyticsLogger.getInstance(activity).logAction("点击热门索引", "1");
                FlagStore.markDone("first_click_label");
            }

            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("状态索引页", "点击", "热门标签");
            // Set before loadQuotes so the result handler can log whether this label search
            // returned anything.
            labelSearchPending = true;
            searchLabel = tabAdapter.getLabel(position);
            searchInput.setText(searchLabel.getLabel());
            loadQuotes(searchLabel);
        });

        // Pull-to-refresh reloads with the current label, so a label search stays filtered.
        refreshLayout.setOnRefreshListener((OnRefreshListener) layout -> {
            loadQuotes(searchLabel);
        });

        // Load-more only pages through the already loaded photos list and makes no network
        // request.
        refreshLayout.setOnLoadMoreListener((OnLoadMoreListener) layout -> {
            loadMore();
        });

        searchInput.setOnClickListener(v -> {
            if (!FlagStore.isDone("first_click_search_view")) {
                AnalyticsLogger.getInstance(activity).logAction("点击搜索框", "1");
                FlagStore.markDone("first_click_search_view");
            }

            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("状态索引页", "点击", "搜索框");
        });

        // Only afterTextChanged does anything, logging the first non-empty input once.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchInput.getText().length() > 0) {
                    if (!FlagStore.isDone("first_input_search_content")) {
                        AnalyticsLogger.getInstance(activity).logAction("输入文本", "1");
                        FlagStore.markDone("first_input_search_content");
                    }
                }
            }
        });

        // A non-empty keyword opens the separate search screen and clears the box; an empty one
        // only shows a toast. Analytics are logged in both cases.
        searchButton.setOnClickListener(v -> {
            if (!FlagStore.isDone("first_click_search_btn")) {
                AnalyticsLogger.getInstance(activity).logAction("点击搜索按钮", "1");
                FlagStore.markDone("first_click_search_btn");
            }

            if (!FlagStore.isDone("first_search_quotes_status")) {
                AnalyticsLogger.getInstance(activity)
                        .logStringEvent("用户分群", "用户操作", "搜索在线状态");
                FlagStore.markDone("first_search_quotes_status");
            }
            
            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("状态索引页", "点击", "搜索按钮");
            String text = searchInput.getText().toString();
            if (!StringUtils.isEmpty(text)) {
                Bundle bundle = new Bundle();
                bundle.putString("keyword", text);
                Navigator.openSearch(activity, bundle);
                searchInput.setText("");
            } else {
                ToastHelper.showToastResIdForced(R.string.input_empty);
            }

        });

        // 168 dp converted to pixels once; scrolling past it shows the back-to-top button, and
        // scrolling back above it hides the button.
        final int scrollTrigger = CommonUtils.dpToPx(activity, 168.0F);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > scrollTrigger) {
                backToTopButton.setVisibility(View.VISIBLE);
            } else {
                backToTopButton.setVisibility(View.GONE);
            }
        });

        backToTopButton.setOnClickListener(v -> {
            scrollView.scrollTo(0, 0);
        });

        // Retry keeps the current label, so a failed label search retries the same label.
        retryText.setOnClickListener(v -> loadQuotes(searchLabel));
    }

    @Override
    public void onDownloadClick(ImageResult photo) {
        startDownload(photo);

        if (searchLabel != null) {
            if (!FlagStore.isDone("first_label_search_result_download")) {
                AnalyticsLogger.getInstance(activity).logAction("索引搜索结果页_下载图片", "1");
                FlagStore.markDone("first_label_search_result_download");
            }
        } else {
            if (!FlagStore.isDone("first_quotes_download")) {
                AnalyticsLogger.getInstance(activity).logAction("下载图片", "1");
                FlagStore.markDone("first_quotes_download");
            }
        }

        if (!FlagStore.isDone("first_download_quotes_status")) {
            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("用户分群", "用户操作", "下载在线状态");
            FlagStore.markDone("first_download_quotes_status");
        }

        AnalyticsLogger.getInstance(activity).logStringEvent("状态索引页", "点击", "下载图片");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "下载图片", "URL：" + photo.getSource());
    }

    @Override
    public void onWaShareClick(ImageResult photo) {
        // A file named after the data id in the app folder counts as already downloaded. Otherwise,
        // once its download starts, the share is stored in pendingShareType and replayed by
        // refreshDownloadResult after a successful download.
        File imageFile = new File(FileUtils.getInstance().getAppFolder() + File.separator +
                photo.getDataId() + ".jpg");
        // The same file check as in onShareClick and onFbShareClick decides between sharing now
        // and downloading first.
        if (imageFile.exists()) {
            ArrayList imageUris = new ArrayList();
            Uri imageUri = null;
            // From API 24 on, a file: Uri handed to another app raises FileUriExposedException, so
            // a content Uri from the app's FileProvider is used instead; older versions keep the
            // plain file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(activity, 
                        MApp.getInstance().getPackageName() + ".FileProvider", imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
            imageUris.add(imageUri);
            ShareHelper.shareMultipleToWhatsApp(activity, imageUris, photo.getImageName());
            
        } else {
            startDownload(photo);
            // The comparison holds only when startDownload accepted this photo; if it declined as
            // busy, selectedPhoto is another photo or null and no share is queued.
            if (selectedPhoto == photo) pendingShareType = 2;
        }

        if (searchLabel != null) {
            if (!FlagStore.isDone("first_label_search_result_share")) {
                AnalyticsLogger.getInstance(activity).logAction("索引搜索结果页_分享图片", "1");
                FlagStore.markDone("first_label_search_result_share");
            }
        } else {
            if (!FlagStore.isDone("first_quotes_share")) {
                AnalyticsLogger.getInstance(activity).logAction("分享图片", "1");
                FlagStore.markDone("first_quotes_share");
            }
        }

        if (!FlagStore.isDone("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.markDone("first_share_quotes_status");
        }

        AnalyticsLogger.getInstance(activity).logStringEvent("状态索引页", "点击", "wa分享图片");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "wa分享图片", "URL：" + photo.getSource());
    }

    @Override
    public void onItemClick(ImageResult photo) {
        // The detail screen receives the data id and, in label mode, the label as well.
        Bundle bundle = new Bundle();
        bundle.putString("data_id", photo.getDataId());
        if (searchLabel != null) {
            bundle.putSerializable("label", searchLabel);
        }
        Navigator.openImageDetail(activity, bundle);

        AnalyticsLogger.getInstance(activity).logStringEvent("状态索引页", "点击", "查看图片");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "查看图片", "URL：" + photo.getSource());
    }

    @Override
    public void onShareClick(ImageResult photo) {
        File imageFile = new File(FileUtils.getInstance().getAppFolder() + File.separator +
                photo.getDataId() + ".jpg");
        if (imageFile.exists()) {
            ShareHelper.shareImageFileWithText(activity, imageFile.getAbsolutePath(), photo.getImageName());
        } else {
            startDownload(photo);
            if (selectedPhoto == photo) pendingShareType = 1;
        }

        if (searchLabel != null) {
            if (!FlagStore.isDone("first_label_search_result_share")) {
                AnalyticsLogger.getInstance(activity).logAction("索引搜索结果页_分享图片", "1");
                FlagStore.markDone("first_label_search_result_share");
            }
        } else {
            if (!FlagStore.isDone("first_quotes_share")) {
                AnalyticsLogger.getInstance(activity).logAction("分享图片", "1");
                FlagStore.markDone("first_quotes_share");
            }
        }

        if (!FlagStore.isDone("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.markDone("first_share_quotes_status");
        }

        AnalyticsLogger.getInstance(activity).logStringEvent("状态索引页", "点击", "分享图片");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "分享图片", "URL：" + photo.getSource());
    }

    @Override
    public void onFbShareClick(ImageResult photo) {
        File imageFile = new File(FileUtils.getInstance().getAppFolder() + File.separator +
                photo.getDataId() + ".jpg");
        if (imageFile.exists()) {
            shareImage(imageFile.getAbsolutePath());
        } else {
            startDownload(photo);
            if (selectedPhoto == photo) pendingShareType = 3;
        }

        if (searchLabel != null) {
            if (!FlagStore.isDone("first_label_search_result_share")) {
                AnalyticsLogger.getInstance(activity).logAction("索引搜索结果页_分享图片", "1");
                FlagStore.markDone("first_label_search_result_share");
            }
        } else {
            if (!FlagStore.isDone("first_quotes_share")) {
                AnalyticsLogger.getInstance(activity).logAction("分享图片", "1");
                FlagStore.markDone("first_quotes_share");
            }
        }

        if (!FlagStore.isDone("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(activity)
                    .logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.markDone("first_share_quotes_status");
        }

        AnalyticsLogger.getInstance(activity).logStringEvent("状态索引页", "点击", "fb分享图片");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "fb分享图片", "URL：" + photo.getSource());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a MainActivity.
        this.activity = (MainActivity) getActivity();

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers receive events
        // for the whole fragment lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles two kinds of result: a finished non-empty list fills the grid, and otherwise, while
     * a download is pending, the result's selected item is treated as the resolved image for
     * selectedPhoto.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDataFinish(ResultBundle result) {
        // Results that arrive while hidden are dropped. A failed, finished load shows the failure
        // view as loadDataErrorEvent does, whose retry keeps searchLabel.
        if (!visible) return;

        if (result.isFailed() && !result.isLoading()) {
            loadDataErrorEvent(new ListLoadFailedEvent(false));
        }
        
        ImageResult selectedItem = result.getSelected();
        if (!result.isLoading() && result.getImages() != null && result.getImages().size() > 0) {
            if (firstLoad) {
                // Tab labels come from getImages while the grid items come from getItems; this
                // happens only the first time.
                tabAdapter.setLabels(result.getImages());
                tabLayout.populateTabStrip();
                tabLayout.resetTabTextColors();
                tabLayout.setScrollOffset(0);
                firstLoad = false;
            }
            // Each successful load starts paging again: with 12 items all 12 go to the adapter and
            // the next loadMore returns at once since 20 >= 12, while with 50 the adapter gets
            // items 0 to 19.
            shownCount = 20;
            photos = result.getItems();
            totalCount = photos.size();
            if (totalCount > shownCount) {
                thumbnailAdapter.replaceItems(photos.subList(0, shownCount));
            } else {
                thumbnailAdapter.replaceItems(photos);
            }

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            refreshLayout.finishRefresh();
            // Called after the visibility changes so the content replaces the loading state
            // started in loadQuotes.
            progressLayout.showContent(loadingIds);

            // The onboarding chain starts only once, and only when at least two thumbnails exist,
            // since showShareGuide anchors on the second visible item when there is one.
            if (visible && !FlagStore.isDone("guiding_bubbles_2")
                    && thumbnailAdapter.getItemCount() > 1) {
                showSaveGuide();
                FlagStore.markDone("guiding_bubbles_2");
            }

            if (searchLabel != null) {
                if (labelSearchPending) {
                    labelSearchPending = false;
                    AnalyticsLogger.getInstance(activity)
                            .logStringEvent("搜索信息", "label: " + searchLabel.getLabel(), "有搜索结果");
                }
                
                // The first visit logs a one-time action; later visits log a page-visit event
                // instead.
                if (!FlagStore.isDone("first_view_label_search_result_page")) {
                    AnalyticsLogger.getInstance(activity).logAction("访问索引搜索结果页", "1");
                    FlagStore.markDone("first_view_label_search_result_page");
                } else {
                    AnalyticsLogger.getInstance(activity)
                            .logStringEvent("页面访问", "页面名称", "搜索结果页_热门索引进入");
                }
            }
            
        } else if (selectedItem != null && downloadPending) {
            // A non-empty list on the selected item means the image was resolved.
            if (selectedItem.getList() != null && selectedItem.getList().size() != 0) {
                if (!downloadStarted
                        && !selectedPhoto.getThumbUrl().equals(selectedItem.getThumbUrl())) {
                    downloadStarted = true;
                    // The resolved item receives the tapped photo's data id before it is handed to
                    // the downloader.
                    selectedItem.setDataId(selectedPhoto.getDataId());
                    ImageDownloader.getInstance().downloadImage(activity, selectedItem);
                }

            } else {
                // give up after 20 failed attempts to resolve the image
                retryCount ++;
                // Each unresolved result sends another parser request for the same data id. The
                // twentieth ends the download through the DownloadFailedEvent handler, which also clears
                // the busy downloadingId. startDownload resets the count.
                if (retryCount >= 20) {
                    // Passing a new DownloadFailedEvent directly runs the same cleanup as a posted
                    // failure: toast, busy id cleared and state set to cancel.
                    refreshDownloadResult(new DownloadFailedEvent());
                } else {
                    StatusImageParser.getInstance().downloadImage(null,
                            selectedPhoto.getDataId(), null, searchLabel);
                }
                
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDataErrorEvent(ListLoadFailedEvent result) {
        // Reloading failures are ignored; only a final failure swaps the grid for the retry layout
        // and ends the refresh.
        if (!result.isReloading()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressLayout.showContent(loadingIds);
            refreshLayout.finishRefresh();

            if (searchLabel != null && labelSearchPending) {
                labelSearchPending = false;
                AnalyticsLogger.getInstance(activity)
                        .logStringEvent("搜索信息", "label: " + searchLabel.getLabel(), "无搜索结果");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDelFile(DownloadDeletedEvent holder) {
        DownloadInfo info = holder.getInfo();
        info.setDownloadStatus("wait");
        thumbnailAdapter.updateDownloadStatus(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(LabeledFlag labeledFlag) {
        if (selectedPhoto == null) return;

        ToastHelper.showToastTextForced(labeledFlag.getLabel());

        if (labeledFlag.isFlagged()) {
            // Type -1, a plain download, matches no case and only updates the state.
            switch(pendingShareType) {
                case 1:
                    onShareClick(selectedPhoto);
                    break;
                case 2:
                    onWaShareClick(selectedPhoto);
                    break;
                case 3:
                    onFbShareClick(selectedPhoto);
                    break;
            }
            
            setDownloadState(selectedPhoto, "over");
        } else {
            setDownloadState(selectedPhoto, "cancel");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(DownloadFailedEvent p) {
        if (selectedPhoto != null) {
            ToastHelper.showToastResIdForced(R.string.image_unavailable);
            MApp.getInstance().setDownloadingId("");
            setDownloadState(selectedPhoto, "cancel");
        }
    }

    /**
     * First of four tips; each tip's callback opens the next, going from save to tab to photo to
     * share.
     */
    public final void showSaveGuide() {
        TipDialog tipDialog = new TipDialog(this.activity, activity.getResources().getString(R.string.save_remind), v -> {
            showTabGuide();
        });
        tipDialog.setBackgroundStyle(0);
        tipDialog.showPopupWindow(searchInput);
    }

    public final void showTabGuide() {
        TipDialog tipDialog = new TipDialog(this.activity, activity.getResources().getString(R.string.tab_remind), v -> {
            showPhotoGuide();
        });
        tipDialog.setBackgroundStyle(0);
        tipDialog.showPopupWindow(tabLayout);
    }

    public final void showPhotoGuide() {
        // Anchors on the share button of the first visible grid item; with no children the tip is
        // built but not shown, and the chain stops there.
        StatusAdapter3.ViewHolder holder = null;
        if (recyclerView.getChildCount() > 0) {
            View child = recyclerView.getChildAt(0);
            holder = (StatusAdapter3.ViewHolder)recyclerView.getChildViewHolder(child);
        }
        TipDialog tipDialog = new TipDialog(this.activity, activity.getResources().getString(R.string.photo_remind), v -> {
            showShareGuide();
        });
        tipDialog.setBackgroundStyle(0);
        if (holder != null) {
            tipDialog.showPopupWindow(holder.itemView.findViewById(R.id.fb_share_button));
        }
    }

    public final void showShareGuide() {
        StatusAdapter3.ViewHolder holder = null;
        // Prefers the second visible item, so this tip does not sit on the same item as the photo
        // tip; with one child it uses the first.
        if (recyclerView.getChildCount() >= 2) {
            View child = recyclerView.getChildAt(1);
            holder = (StatusAdapter3.ViewHolder)recyclerView.getChildViewHolder(child);
        } else if (recyclerView.getChildCount() > 0) {
            View child = recyclerView.getChildAt(0);
            holder = (StatusAdapter3.ViewHolder)recyclerView.getChildViewHolder(child);
        }
        
        TipDialog tipDialog = new TipDialog(this.activity, activity.getResources().getString(R.string.share_remind), null);
        // The only tip with background style 1, and it has no callback, so the chain ends here.
        tipDialog.setBackgroundStyle(1);
        if (holder != null) {
            tipDialog.showPopupWindow(holder.itemView.findViewById(R.id.share_button));
        }
    }

    /**
     * shownCount counts the items already handed to the adapter. It grows by 20 per call, capped at
     * totalCount. With 45 items it goes 20 → 40 → 45, after which the next call takes the early
     * return.
     */
    public final void loadMore() {
        if (shownCount >= totalCount) {
            refreshLayout.finishLoadMoreWithNoMoreData();
            return;
        }
        
        int endIndex = shownCount + 20;
        // An endIndex equal to totalCount also lands here: with 40 total and shownCount 20, items
        // 20 to 39 are added and shownCount becomes 40.
        if (endIndex >= totalCount) {
            thumbnailAdapter.addItems(photos.subList(shownCount, totalCount));
            shownCount = totalCount;
            refreshLayout.finishLoadMore();
        } else {
            thumbnailAdapter.addItems(photos.subList(shownCount, endIndex));
            shownCount = endIndex;
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * Any state other than download clears the selection and any queued share; both branches push
     * the new status to the adapter for that item.
     */
    public final void setDownloadState(ImageResult photo, String state) {
        if (state.equals("download")) {
            selectedPhoto = photo;
            downloadStarted = false;
            downloadPending = true;
        } else {
            selectedPhoto = null;
            downloadPending = false;
            pendingShareType = -1;
        }
        photo.setDownloadStatus(state);
        thumbnailAdapter.updateItem(photo);
    }

    /**
     * Only one download runs at a time. A pending download, or a non-empty downloadingId in MApp,
     * makes this show a toast and return. The downloadingId holds the photo's data id as the busy
     * marker, and in this class it is cleared to "" only on the DownloadFailedEvent path.
     */
    public final void startDownload(ImageResult photo) {
        // Any busy condition only shows a toast, and no state changes.
        if (downloadPending || !StringUtils.isEmpty(MApp.getInstance().getDownloadingId())) {
            ToastHelper.showToastResIdForced(R.string.download_task_busy);
            return;
        }

        // The busy marker and the download state are set before any request, so a parser result
        // arriving later finds downloadPending true.
        MApp.getInstance().setDownloadingId(photo.getDataId());
        setDownloadState(photo, "download");
        retryCount = 0;

        // A cached image URL skips the parser: the photo's thumbUrl is replaced with it and the
        // download starts directly, with downloadStarted set so later results start nothing more.
        if (StatusImageParser.getInstance().getImageUrlCache().containsKey(photo.getDataId())) {
            photo.setThumbUrl(StatusImageParser.getInstance().getImageUrlCache().get(photo.getDataId()));
            downloadStarted = true;
            ImageDownloader.getInstance().downloadImage(activity, photo);
        } else {
            // Without a cached URL, the parser is asked to resolve this data id; its answer is
            // picked up in loadDataFinish's download branch.
            StatusImageParser.getInstance().downloadImage(null, photo.getDataId(), null, searchLabel);
        }
    }

    public final void loadQuotes(ImageLabel label) {
        // The loading view appears at once, and the list request is posted 500 ms later on the
        // main thread through tabLayout; loadDataFinish or loadDataErrorEvent ends the loading
        // state.
        progressLayout.showLoading(loadingIds);
        tabLayout.postDelayed(() -> StatusImageParser.getInstance().loadImageList(null, label, false), 500);
    }

    public final void shareImage(String imagePath){
        // The whole file is decoded into one bitmap for the share content.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // The dialog and its callback manager are created once and reused for later shares;
        // onCancel deliberately does nothing, while error and success each show a toast.
        if (shareDialog == null) {
            shareDialog = new com.facebook.share.widget.ShareDialog(getActivity());
            callbackManager = com.facebook.CallbackManager.Factory.create();
            shareDialog.registerCallback(callbackManager, new com.facebook.FacebookCallback<Sharer.Result>() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    ToastHelper.showToastResIdForced(R.string.share_failed);
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    ToastHelper.showToastResIdForced(R.string.share_ok);
                }
            });
        }
        shareDialog.show(content);
    }

    /**
     * T is inferred from the assignment target, so callers need no cast; a wrong type fails with
     * ClassCastException at the assignment.
     */
    public final <T extends View> T findView(View view, int id) {
        return view.findViewById(id);
    }

}
