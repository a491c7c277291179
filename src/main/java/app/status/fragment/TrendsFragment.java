/*
 * Shows one category's status videos in a pull-to-refresh list that loads pages through a
 * StatusLoader on a background thread and gets them back as ResultPage events on the main thread.
 * EventBus joins the parts: the fragment registers in onCreate, and its subscribers append page
 * items, follow download and favorite states, and react to network and player events.
 * progressLayout, the views and presenter are set in onViewCreated, so methods that use them rely
 * on it having run. Autoplay keeps the playing row in currentItemView and currentPlayer, picks a
 * mostly visible row when scrolling stops, and scrolls ahead when a video completes. Sharing and
 * downloading share the pendingShare flag, so a share can wait for its download to finish.
 */
package app.status.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TrendsAdapter;
import app.fragment.LazyLoadFragment;
import app.ads.StatusRepository;
import app.ads.AnalyticsLogger;
import app.model.ResultPage;
import app.model.ResultCodeEvent;
import app.model.ResultEntry;
import app.model.DownloadDeletedEvent;
import app.model.NetworkStateEvent;
import app.model.PageSize;
import app.model.OpenHottestVideosEvent;
import app.model.DownloadStateEvent;
import app.model.ScrollStateEvent;
import app.model.SourceSwitchesLoadedEvent;
import app.model.Result;
import app.util.FavoriteDao;
import app.util.FileUtils;
import app.util.Navigator;
import app.util.NetUtils;
import app.util.StatusLoader;
import app.util.ShareHelper;
import app.util.ToastHelper;
import app.util.ThreadHelper;
import app.download.queue.QueuedDownloadManager;
import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayerManager;
import flags.FlagStore;

import cn.jzvd.JZVideoPlayer;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.utils.WrapContentLinearLayoutManager;
import com.pririrel.statussaver.view.ProgressLayout;
import com.pririrel.statussaver.view.TrendsVideoPlayer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class TrendsFragment extends LazyLoadFragment implements TrendsAdapter.TrendsActionListener {
    /**
     * Set in onViewCreated from NetUtils.isOnline; onNetWorkChange does not update it.
     * autoPlayVisible, onShown and nextVideo do nothing while it is false.
     */
    public boolean networkAvailable;
    /**
     * Created anew in each onViewCreated; its loading flag gates pull-to-refresh and load-more,
     * and setQuery(category) is called before each reload.
     */
    public StatusLoader presenter;
    public RecyclerView recyclerView;
    public ProgressLayout progressLayout;
    public SmartRefreshLayout refreshLayout;
    public View emptyView;
    public TrendsAdapter adapter;
    /**
     * Compared case-insensitively with "Hottest" and "Funny" to choose how pages load; the "Funny"
     * tab searches "Comedy", and update accepts pages named "Comedy" for it.
     */
    public String category = "Hottest"; // 默认显示最热
    public Activity activity;
    /**
     * Set by shareMedia when a share must wait for a download. Cleared after onRefreshEvent shares
     * the finished file, or when shareMedia can share at once.
     */
    public boolean pendingShare = false; // 下载完成后待分享标志
    /**
     * Lets update schedule autoplay once, after the first non-empty page; it is cleared then and
     * no reload sets it back.
     */
    public boolean firstLoad = true;
    /**
     * Row last picked by autoPlayVisible; later calls compare against it so the same row is not
     * restarted.
     */
    public View currentItemView;
    /**
     * Player started by autoPlayVisible; nextVideo reads its tag as an Integer position and
     * scrolls two rows past it.
     */
    public TrendsVideoPlayer currentPlayer;

    public TrendsFragment() {
        // Required empty public constructor
    }

    /**
     * The category is kept only in the field, not in fragment arguments, so an instance built by
     * the empty constructor keeps the default "Hottest".
     */
    public static TrendsFragment newInstance(String category) {
        TrendsFragment fragment = new TrendsFragment();
        fragment.setCategory(category);
        return fragment;
    }

    /**
     * loadContent, loadMore and update read category on each call, so it must be set before
     * loading starts.
     */
    public final void setCategory(String category) {
        this.category = category;
    }
    @Override
    public void onFirstHidden() {
        super.onFirstHidden();
        // Stops any playing video when the tab is first hidden, as onHidden does on later hides.
        JZVideoPlayer.releaseAllVideos();
    }
    /**
     * Only the Hottest tab reacts: it opens the video screen at index 0 with the list
     * StatusRepository returns from getDownloads, which update feeds through replaceDownloads. The
     * screen's result comes back to onActivityResult under request code 101.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intoVideo(OpenHottestVideosEvent stub) {
        if ("Hottest".toLowerCase().equals(category.toLowerCase())) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("media_info", StatusRepository.getInstance().getDownloads());
            bundle.putInt("video_position", 0);
            bundle.putInt("extra_type", 0);
            bundle.putString("extra_from", "trends");
            Navigator.openVideo(getActivity(), this, bundle, 101);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_trends;
    }

    @Override
    public void setupViews(int type) {

    }

    @Override
    public void loadData() {
        // Shows the loading view, then waits 500 ms on a background thread before loadContent runs
        // from the done callback.
        progressLayout.showLoading();
        ThreadHelper.getDeferredManager().when(() -> {
            // do in background
            ThreadHelper.sleep(500);
        }).done(result -> {
            loadContent();
        });
    }

    @Override
    public void onHidden() {
        super.onHidden();
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onShown() {
        super.onShown();
        // Resumes autoplay only when the network was up at view creation and the tab has the
        // user-visible hint; onHidden releases all videos.
        if (networkAvailable) {
            if (getUserVisibleHint()) {
                autoPlayVisible();
            }
        }
    }

    /**
     * Nothing is returned here: the query runs on a background thread and pages arrive through the
     * update subscriber. Hottest restarts its own feed, Funny searches "Comedy" and any other
     * category searches its own name. Offline, the error view's retry action calls loadContent
     * again.
     */
    public final void loadContent() {
        progressLayout.showLoading();
        if (NetUtils.isConnected(activity)) {
            // Existing items are cleared, on the main thread and with the list told, before the
            // new query, so the first page of a reload is appended to an empty list.
            if (adapter != null && adapter.getItems().size() > 0) {
                adapter.getItems().clear();
                adapter.notifyDataSetChanged();
            }
            ThreadHelper.getDeferredManager().when(() -> {
                // setQuery comes before the start call for each category, so the loader has the
                // category set before the search begins.
                presenter.setQuery(category);
                if ("Hottest".toLowerCase().equals(category.toLowerCase())) {
                    presenter.restartHottest();
                } else if ("Funny".toLowerCase().equals(category.toLowerCase())) {
                    presenter.startSearch("Comedy");
                } else {
                    presenter.startSearch(category);
                }
            });
        } else {
            // Each retry re-checks the connection; while still offline it shows the error view
            // again with the same retry action.
            progressLayout.showError(() -> {
                progressLayout.showLoading();
                loadContent();
            });
        }
    }

    /**
     * presenter is null until onViewCreated, so an event that arrives earlier is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshParsers(SourceSwitchesLoadedEvent event) {
        if (presenter != null) {
            presenter.selectSourcesForLanguage();
        }
    }

    /**
     * Uses the same category mapping as loadContent but keeps the current rows and asks for the
     * next page; Hottest resumes its feed instead of restarting it.
     */
    public final void loadMore() {
        ThreadHelper.getDeferredManager().when(() -> {
            if ("Hottest".toLowerCase().equals(category.toLowerCase())) {
                presenter.resumeHottest();
            } else if ("Funny".toLowerCase().equals(category.toLowerCase())) {
                presenter.loadNextPage("Comedy");
            } else {
                presenter.loadNextPage(category);
            }
        });
    }

    /**
     * Acts only when the page's nextPage names this tab, case-insensitively, or is "Comedy" while
     * this tab is "Funny"; pages for other tabs pass through. Both branches de-duplicate, append,
     * settle the refresh and load-more state and start autoplay once; only the first also stores
     * Hottest items in StatusRepository.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(ResultPage page) {

        if (page.getNextPage().toLowerCase().equals(category.toLowerCase())) {
            //为了解决内容重复的问题
            if (adapter.getItems().size() > 0 && page.getItems().size() > 0) {
                // removeAll drops incoming items equal to ones already shown, so overlapping pages
                // add each item once. Example: rows A and B, page A, B, C; only C is appended.
                page.getItems().removeAll(adapter.getItems());
            }
            adapter.addItems(page.getItems());
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            //将热门内容存入仓库
            if (page.getItems() != null && page.getItems().size() > 0 && "Hottest".toLowerCase().equals(category.toLowerCase())) {
                // Runs after the removeAll above, so the repository gets only the items new in
                // this page, not the whole list.
                StatusRepository.getInstance().replaceDownloads(page.getItems());
            }
            // The empty view and the failure event appear only when the page reports more content
            // yet the adapter is still empty; when isHasMore is false no load outcome is logged.
            if (page.isHasMore()) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    AnalyticsLogger.getInstance(getContext()).logStringEvent("热门状态页", "内容加载", "加载失败");
                } else {
                    AnalyticsLogger.getInstance(getContext()).logStringEvent("热门状态页", "内容加载", "加载成功");
                }
            }
            // isEnabled chooses between closing this load-more and marking the end of the list.
            if (page.isEnabled()) {
                refreshLayout.finishLoadMore();
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
            refreshLayout.finishRefresh();
            progressLayout.showContent();
            if (firstLoad && adapter.getItems().size() > 0) {
                // The 200 ms delay lets the rows just added be laid out before autoPlayVisible
                // reads them with getChildAt.
                recyclerView.postDelayed(this::autoPlayVisible, 200);
                firstLoad = false;
            }
        } else if (page.getNextPage().toLowerCase().equals("Comedy".toLowerCase()) && category.toLowerCase().equals("Funny".toLowerCase())) {
            //为了解决内容重复的问题
            if (adapter.getItems().size() > 0 && page.getItems().size() > 0) {
                page.getItems().removeAll(adapter.getItems());
            }
            adapter.addItems(page.getItems());
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (page.isHasMore()) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    AnalyticsLogger.getInstance(getContext()).logStringEvent("热门状态页", "内容加载", "加载失败");
                } else {
                    AnalyticsLogger.getInstance(getContext()).logStringEvent("热门状态页", "内容加载", "加载成功");
                }
            }
            if (page.isEnabled()) {
                refreshLayout.finishLoadMore();
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
            refreshLayout.finishRefresh();
            progressLayout.showContent();

            if (firstLoad && adapter.getItems().size() > 0) {
                recyclerView.postDelayed(this::autoPlayVisible, 200);
                firstLoad = false;
            }
        }
        // Holds only when the first branch ran for Hottest, so PageSize carries the item count
        // after this page's append.
        if ("Hottest".toLowerCase().equals(category.toLowerCase())) {
            if ("Hottest".toLowerCase().equals(page.getNextPage().toLowerCase())) {
                EventBus.getDefault().post(new PageSize(adapter.getItemCount()));
            }
        }

    }

    /**
     * Binds the views, attaches the adapter with this fragment as its action listener, and wires
     * the scroll, detach, refresh and load-more listeners; activity must already be set by
     * onCreate.
     */
    public final void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        progressLayout = rootView.findViewById(R.id.progress_layout);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        emptyView = rootView.findViewById(R.id.empty_view);
        TextView emptyText = rootView.findViewById(R.id.empty_text);
        TextView title = rootView.findViewById(R.id.title);
        TextView refreshBtn = rootView.findViewById(R.id.empty_action);
        title.setVisibility(View.GONE);
        refreshBtn.setText(getString(R.string.refresh).toUpperCase());
        emptyText.setText(R.string.empty_status);

        adapter = new TrendsAdapter(activity, this);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // Each time scrolling stops, the scroll state is posted and a new autoplay row
                    // is chosen.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        postScrollState();
                        if (networkAvailable) {
                            autoPlayVisible();
                        }
                        break;
                }
            }
        });

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // A row leaving the window stops playback only when its player holds the media
                // manager's current data source, so detaching other rows leaves playback alone.
                // Even then, a current player whose currentScreen is 2 keeps running.
                if (view == null) return;
                JZVideoPlayer jzVideoPlayer = view.findViewById(R.id.videoPlayer);
                if (jzVideoPlayer != null && jzVideoPlayer.dataSourceObjects != null &&
                        JZUtils.dataSourceObjectsContainsUri(jzVideoPlayer.dataSourceObjects, JZMediaManager.getCurrentDataSource())) {
                    JZVideoPlayer videoPlayer = JZVideoPlayerManager.getCurrentJzvd();
                    if (videoPlayer != null && videoPlayer.currentScreen != 2) {
                        JZVideoPlayer.releaseAllVideos();
                    }
                }
            }
        });

        // The empty-state button reloads the whole category as a first load would, clearing rows
        // first.
        refreshBtn.setOnClickListener(v -> loadContent());

        refreshLayout.setOnRefreshListener((OnRefreshListener) layout -> {
            // Playback is released before reloading, since loadContent clears the rows the playing
            // player sits in.
            JZVideoPlayer.releaseAllVideos();
            // While presenter.loading is true, no second load starts; only
            // refreshLayout.finishRefresh() is called.
            if (!presenter.loading) {
                loadContent();
            } else {
                TrendsFragment.this.refreshLayout.finishRefresh();
            }
        });
        refreshLayout.setOnLoadMoreListener((OnLoadMoreListener) layout -> {
            // While presenter.loading is true, no further page is requested; only
            // refreshLayout.finishLoadMore() is called.
            if (!presenter.loading) {
                loadMore();
            } else {
                TrendsFragment.this.refreshLayout.finishLoadMore();
            }
        });
    }

    /**
     * Posts one ScrollStateEvent per stop: state 888 while the list can still scroll up, 999 when
     * it is at the top.
     */
    public final void postScrollState() {
        boolean canScrollUp = recyclerView.canScrollVertically(-1);
        ScrollStateEvent positionHolder = new ScrollStateEvent();
        if (canScrollUp) {
            positionHolder.setState(888);
            EventBus.getDefault().post(positionHolder);
        } else {
            positionHolder.setState(999);
            EventBus.getDefault().post(positionHolder);
        }
    }

    public String getCategory() {
        return category;
    }

    public void scrollToTop() {
        // Scrolls only while the fragment is visible, so hidden tabs keep their position.
        if (isVisible()) recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Does nothing offline, while hidden, or until the "agree_agreement" flag is set. It picks
     * among the first three children: child 0 when at least 70% visible and bound to a
     * TrendsViewHolder, else child 1, falling back to child 2 when child 1 is not one. A missing
     * child or failed cast throws inside the try and is only printed.
     */
    public void autoPlayVisible() {
        if (!networkAvailable) {
            return;
        }
        if (!getUserVisibleHint()) {
            // 隐藏的Fragment不执行操作
            return;
        }
        if (FlagStore.isSet("agree_agreement")) {
            try {
                if (currentItemView == null) {
                    // 开始第一个视频
                    View firstView = recyclerView.getChildAt(0);
                    if (isViewVisible(firstView)) {
                        // currentItemView is set before any player is found, so later calls take
                        // the switching branch even if this row had no player.
                        currentItemView = firstView;
                        if (!(recyclerView.getChildViewHolder(currentItemView) instanceof TrendsAdapter.TrendsViewHolder)) {
                            currentItemView = recyclerView.getChildAt(1);
                        }
                    } else {
                        currentItemView = recyclerView.getChildAt(1);
                        if (!(recyclerView.getChildViewHolder(currentItemView) instanceof TrendsAdapter.TrendsViewHolder)) {
                            currentItemView = recyclerView.getChildAt(2);
                        }
                    }
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(currentItemView);
                    TrendsAdapter.TrendsViewHolder videoHolder = (TrendsAdapter.TrendsViewHolder) holder;
                    currentPlayer = videoHolder.itemView.findViewById(R.id.videoPlayer);
                    if (currentPlayer != null) {
                        currentPlayer.startVideo();
                        // 首次自动播放事件
                        if (!FlagStore.isSet("trend_auto_play")) {
                            AnalyticsLogger.getInstance(activity)
                                    .logStringEvent("开始自动播放_1", "开始播放", "状态趋势页");
                            FlagStore.setFlag("trend_auto_play");
                        }
                    }
                } else {
                    // Later calls choose a row by the same rules, and switch only when it differs
                    // from currentItemView, so the playing row is not restarted. currentItemView
                    // moves only when the new row has a player.
                    View view = recyclerView.getChildAt(0);
                    if (isViewVisible(view)) {
                        if (!(recyclerView.getChildViewHolder(view) instanceof TrendsAdapter.TrendsViewHolder)) {
                            view = recyclerView.getChildAt(1);
                        }
                    } else {
                        view = recyclerView.getChildAt(1);
                        if (!(recyclerView.getChildViewHolder(view) instanceof TrendsAdapter.TrendsViewHolder)) {
                            view = recyclerView.getChildAt(2);
                        }
                    }
                    // 只在View真正变化时才更新
                    if (view != currentItemView) {
                        // A non-video row ends the call without changing the current row or
                        // player.
                        if (!(recyclerView.getChildViewHolder(view) instanceof TrendsAdapter.TrendsViewHolder)) {
                            return;
                        }
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                        TrendsAdapter.TrendsViewHolder videoHolder = (TrendsAdapter.TrendsViewHolder) holder;
                        currentPlayer = videoHolder.itemView.findViewById(R.id.videoPlayer);
                        if (currentPlayer != null) {
                            currentPlayer.startVideo();
                            currentItemView = view;
                        }
                        // 首次自动播放事件
                        if (!FlagStore.isSet("trend_auto_play")) {
                            AnalyticsLogger.getInstance(activity)
                                    .logStringEvent("开始自动播放_1", "开始播放", "状态趋势页");
                            FlagStore.setFlag("trend_auto_play");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * True when getLocalVisibleRect reports part of the view on screen and that part is at least
     * 70% of its height. Example: a 400 px row with 300 px showing gives 300 − 280 = 20, visible;
     * with 250 px showing, 250 − 280 < 0, not visible.
     */
    public final boolean isViewVisible(View view) {
        if (view == null) return false;

        // 获取View在屏幕中的可见矩形
        Rect rect = new Rect();
        boolean isVisible = view.getLocalVisibleRect(rect);

        if (!isVisible) {
            return false;
        } else {
            // 可见高度至少为总高度的70%
            int visibleHeight = rect.height();
            int totalHeight = view.getHeight();
            return visibleHeight - totalHeight * 0.7f >= 0;
        }

    }

    /**
     * Only code 515, which onFavoriteClick posts on unfavorite, clears favorite state in the
     * adapter, and only for results tagged with this category while the list has rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updataItemNum(ResultCodeEvent h) {
        String tag = h.getResult().getTag().toLowerCase();
        if (category.toLowerCase().equals(tag)) {
            if (adapter != null && adapter.getItems().size() > 0) {
                if (h.getCode() == 515) {
                    adapter.clearFavorite(h.getResult());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(DownloadStateEvent h) {
        // Events can arrive for a fragment no longer attached; returning early avoids touching its
        // views and adapter.
        if (!isAdded() || isDetached()) {
            return; // Fragment未处于活动状态，直接返回
        }
        // This one-time analytics check runs before the category filter below, so every attached
        // tab can record it.
        if (h.getInfo().getDownloadStatus().equals("over") && h.getInfo().getTag().equals("Google")) {
            if (!FlagStore.isSet("google_download_finish")) {
                AnalyticsLogger.getInstance(getContext())
                        .logAction("下载完成_1", "搜索页_1");
                FlagStore.setFlag("google_download_finish");
            }
        }
        // Every tab gets each DownloadStateEvent; only downloads tagged with this category update
        // this adapter.
        String tag = h.getInfo().getTag().toLowerCase();
        if (!tag.equals(category.toLowerCase())) {
            return;
        }

        adapter.updateDownloadStatus(h.getInfo());
        final DownloadInfo item = h.getInfo();
        // On "over", the file is shared only when shareMedia set pendingShare and the tab is
        // visible. From API 24 (N) the Uri goes through FileProvider, since file Uris cannot be
        // handed to other apps there; below it Uri.fromFile is used.
        if (item.getDownloadStatus().equals("over")) {
            if (!pendingShare || !isVisible()) {
                return; // Fragment不可见或未设置分享标志，直接返回
            }
            String path = FileUtils.getInstance().getAppFolder()
                    + File.separator + item.getFileName();
            ArrayList<Uri> childPaths = new ArrayList<>();
            if (FileUtils.getInstance().fileExists(item.getAbsolutePath())) {
                File file = new File(path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".FileProvider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                childPaths.add(uri);

                if ("over".equals(item.getDownloadStatus())) {
                    ShareHelper.shareMultipleToWhatsApp(getActivity(),
                            childPaths, null);
                    pendingShare = false;
                } else {
                    pendingShare = false;
                }
                if (isVisible()) { // Fragment在前台显示时，再显示Toast提示
                    ToastHelper.showToastResId(R.string.download_complete);
                }
                // Logged once, for the first finished download shared from this tab.
                if (!FlagStore.isSet("trend_download_complete")) {
                    AnalyticsLogger.getInstance(getContext())
                            .logStringEvent("下载status完成_1", "视频", "状态趋势页");
                    FlagStore.setFlag("trend_download_complete");
                }
            }
        } else {
            // Every status other than "over" takes this path: a failure toast when visible,
            // deletion of the file when dir and name are both present, and delete() on the record.
            if (isVisible()) { // Fragment在前台显示时，再显示Toast提示
                ToastHelper.showToastResId(R.string.string_common_fail);
            }
            if (!TextUtils.isEmpty(item.getDir()) && !TextUtils.isEmpty(item.getFileName())) {
                FileUtils.getInstance().deleteFileInDir(item.getDir(), item.getFileName());
            }
            item.delete();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is cached here and used by initViews and the share code, so those calls need
        // onCreate to have run.
        activity = getActivity();
        // The check stops a second registration, which EventBus would reject if onCreate ran again
        // on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChange(NetworkStateEvent h) {
        // Only a visible tab acts, and only when the network is lost.
        if (!this.isVisible()) {
            return;
        }
        if (!h.isNetworkAvailable()) {
            // All records with downloadStatus "download" are read on a background thread; each is
            // removed through deleteDownload, and one failure toast covers the whole batch.
            ThreadHelper.getDeferredManager().when(() -> {
                // do in background
                return LitePal.where("downloadStatus =?", "download").find(DownloadInfo.class);

            }).done(result -> {
                List<DownloadInfo> downloadInfos = result;
                if (downloadInfos != null && downloadInfos.size() > 0) {
                    for (DownloadInfo downloadInfo : downloadInfos) {
                        QueuedDownloadManager.getInstance().deleteDownload(downloadInfo);
                    }
                    ToastHelper.showToastResId(R.string.string_common_fail);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDelFile(final DownloadDeletedEvent event) {
        // The event's own DownloadInfo is changed to "wait" and pushed to the adapter, so the row
        // leaves its finished state.
        DownloadInfo item = event.getInfo();
        item.setDownloadStatus("wait");
        adapter.updateDownloadStatus(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new StatusLoader is made for each view, and the network state is read once here.
        presenter = new StatusLoader();
        networkAvailable = NetUtils.isOnline(MApp.getAppContext());
        initViews(view);
    }

    @Override
    public void onFavoriteClick(Result item) {

        // true saves a favorite record and false deletes it; the write runs in the background
        // while the ResultCodeEvent (514 save, 515 delete) is posted at once, so subscribers may
        // see it before the write ends.
        if (item.isFavorite) {
            ThreadHelper.getDeferredManager().when(() -> {
                FavoriteDao.saveFavorite(FavoriteDao.toFavoriteInfo(item));
            });

            EventBus.getDefault().post(new ResultCodeEvent(item, 514));
        } else {
            ThreadHelper.getDeferredManager().when(() -> FavoriteDao.deleteFavorite(FavoriteDao.toFavoriteInfo(item)));
            EventBus.getDefault().post(new ResultCodeEvent(item, 515));
        }
        AnalyticsLogger.getInstance(activity).logStringEvent("热门状态页", "点击", "收藏状态");
    }

    @Override
    public void onWatchClick(ArrayList<Result> items, int position) {
        AnalyticsLogger.getInstance(activity).logStringEvent("热门状态页", "点击", "查看状态");
        ThreadHelper.getDeferredManager().when(() -> {
            List<DownloadInfo> infos = new ArrayList<>();
            for (Result item : items) {
                if (item.getType() == 2) {
                    DownloadInfo downloadInfo = QueuedDownloadManager.getInstance().toDownloadInfo(item);
                    downloadInfo.setAbsolutePath(item.getUrl());
                    downloadInfo.setDownloadStatus(item.getStatus());
                    infos.add(downloadInfo);
                }
            }
            return infos;
        }).done(result -> {
            int index = position;
            if (index >= result.size())
                index = result.size() - 1;
            Bundle bundle = new Bundle();
            bundle.putSerializable("media_info", (Serializable) result);
            bundle.putInt("video_position", index);
            bundle.putInt("extra_type", 0);
            bundle.putString("extra_from", "trends");
            Navigator.openVideo(getActivity(), this, bundle, 101);
            if (!FlagStore.isSet("trend_view_status")) {
                AnalyticsLogger.getInstance(getContext())
                        .logStringEvent("点击查看status_1", "视频", "状态趋势页");
                FlagStore.setFlag("trend_view_status");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs when the view is torn down; presenter gets setQuery(category) again and the adapter
        // releases its native ads.
        if (presenter != null) {
            presenter.setQuery(category);
        }
        if (adapter != null) {
            adapter.releaseNativeAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code both intoVideo and onWatchClick use. No data means all rows
        // refresh; otherwise only the returned download is updated.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            if (data == null) {
                adapter.notifyDataSetChanged();
                return;
            }
            DownloadInfo info = (DownloadInfo) data.getSerializableExtra("media_info");
            if (info != null) {
                adapter.updateDownloadStatus(info);
            }
        }
    }

    @Override
    public void onShareClick(Result item) {
        AnalyticsLogger.getInstance(activity).logStringEvent("热门状态页", "点击", "分享到WhatsApp");
        shareMedia(item);
    }

    @Override
    public void onDownloadClick(Result item) {
        // The endsWith branch sets the same name back; other names gain ".mp4", so "clip" becomes
        // "clip.mp4".
        if (item.getVideoName().endsWith(".mp4")) {
            item.setVideoName(item.getVideoName());
        } else {
            item.setVideoName(item.getVideoName() + ".mp4");
        }
        // A finished record with the same file name stops here and marks the item "over", which
        // shareMedia reads right after this call.
        List<DownloadInfo> result = LitePal.where("fileName = ? and  downloadStatus =?",
                item.getVideoName(), "over").find(DownloadInfo.class);
        if (result != null && result.size() > 0) {
            item.setStatus("over");
            ToastHelper.showToastResId(R.string.string_download_exist);
            return;
        }
        // Otherwise the item is queued and code 513 is posted.
        QueuedDownloadManager.getInstance().enqueue(item);
        ToastHelper.showToastResId(R.string.start_download);
        EventBus.getDefault().post(new ResultCodeEvent(item, 513));
        if (!FlagStore.isSet("trend_download")) {
            AnalyticsLogger.getInstance(getContext())
                    .logAction("点击下载_1", "热门状态页");
            FlagStore.setFlag("trend_download");
        }
    }

    /**
     * Shares at once only when the .mp4 exists and the item, or its finished record, is "over".
     * Otherwise pendingShare is set and a download starts, and onRefreshEvent shares the file when
     * that download reports "over".
     */
    public final void shareMedia(Result result) {
        ArrayList<Uri> childPaths = new ArrayList<>();
        String path;
        // Uses the same ".mp4" rule as onDownloadClick, so both look at the same file name in the
        // app folder.
        if (result.getVideoName().endsWith(".mp4")) {
            path = FileUtils.getInstance().getAppFolder()
                    + File.separator + result.getVideoName();
        } else {
            path = FileUtils.getInstance().getAppFolder()
                    + File.separator + result.getVideoName() + ".mp4";
        }
        if (FileUtils.getInstance().fileExists(path)) {
            File file = new File(path);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".FileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            childPaths.add(uri);
            if ("over".equals(result.getStatus())) {
                ShareHelper.shareMultipleToWhatsApp(getActivity(),
                        childPaths, null);
            } else {
                pendingShare = true;
                onDownloadClick(result);
                // onDownloadClick marks the item "over", and enqueues nothing, when a finished
                // record has the file already; it is shared now.
                if ("over".equals(result.getStatus())) {
                    pendingShare = false;
                    ShareHelper.shareMultipleToWhatsApp(getActivity(),
                            childPaths, null);
                } else {
                    result.setStatus("download");
                }
                adapter.updateItemStatus(result);
            }
        } else {
            // With no file in the app folder, a download starts and the share waits for
            // onRefreshEvent to see it finish.
            pendingShare = true;
            onDownloadClick(result);
            result.setStatus("download");
            adapter.updateItemStatus(result);
        }
        // Code 511 is posted after every share attempt, whether shared now or deferred.
        EventBus.getDefault().post(new ResultCodeEvent(result, 511));
        if (!FlagStore.isSet("trend_share")) {
            AnalyticsLogger.getInstance(getContext())
                    .logStringEvent("状态趋势页点击分享_1", "视频", "状态趋势页");
            FlagStore.setFlag("trend_share");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nextVideo(ResultEntry event) {
        // Only ResultEntry events with position 99 are handled, and only while online.
        if (event.getPosition() != 99) {
            return;
        }
        if (!networkAvailable) {
            return;
        }
        switch (event.getLabel()) {
            case "onStateAutoComplete":
                // 播放完成事件
                if (currentPlayer != null) {
                    // The next row is two past the player's tag. Example: tag 3 with 10 items
                    // scrolls to 5; tag 8 gives 10, not less than 10, so the no-more toast shows.
                    if ((Integer) currentPlayer.getTag() + 2 < adapter.getItemCount()) {
                        int nextPosition = (Integer) currentPlayer.getTag() + 2;
                        recyclerView.smoothScrollToPosition(nextPosition);
                    } else {
                        ToastHelper.showToastResId(R.string.no_more_video);
                    }

                }
                if (!FlagStore.isSet("trend_play_complete")) {
                    AnalyticsLogger.getInstance(activity)
                            .logStringEvent("完整自动播放_1", "完整播放", "状态趋势页");
                    FlagStore.setFlag("trend_play_complete");
                }
                break;
            case "onStatePreparing":
                // 播放准备事件
                if (category.equals(event.getResult().getTag()) && !networkAvailable) {
                    if (!FlagStore.isSet(category + "play")) {
                        AnalyticsLogger.getInstance(activity)
                                .logStringEvent("点击播放_1", category + "标签", "热门状态页");
                        FlagStore.setFlag(category + "play");
                    } else {
                        if (!FlagStore.isSet(category + "playTwo")) {
                            AnalyticsLogger.getInstance(activity)
                                    .logStringEvent("点击播放_2", category + "标签", "热门状态页");
                            FlagStore.setFlag(category + "playTwo");
                        }
                    }

                }
                break;
            case "onStatePause":
                // 点击视频暂停事件
                if (!FlagStore.isSet("trend_play_pause")) {
                    AnalyticsLogger.getInstance(activity)
                            .logStringEvent("暂停自动播放_1", "点击暂停", "状态趋势页");
                    FlagStore.setFlag("trend_play_pause");
                }
                break;
            // Playing and error states need no action here.
            case "onStatePlaying":
                break;
            case "onStateError":
                break;
        }
    }
}
