/*
 * Shows the completed downloads of one media type (mediaType) as a paged list, and lets the user
 * view, share or forward each item. Views are bound in initViews from onViewCreated; the list is
 * filled only after that, because loadData(int) changes nothing on screen while any view is null.
 * Pull-to-refresh reloads from offset 0, load-more appends from the adapter's row count, and
 * DownloadStateEvent posts on EventBus insert single finished rows. The adapter calls back into
 * the ActionListener methods for viewing and sharing, and request code 100 connects the viewer
 * launched in onVideoPlay to the reload in onActivityResult. EventBus registration in onCreate is
 * paired with unregistering in onDestroy.
 */
package app.status.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookCallback;
import app.adapter.DownloadAdapter;
import app.fragment.LazyLoadFragment;
import app.ads.StatusRepository;
import app.ads.AnalyticsLogger;
import app.model.OpenHottestVideosEvent;
import app.model.DownloadStateEvent;
import app.util.CommonUtils;
import app.util.DownloadQuery;
import app.util.FileUtils;
import app.util.Navigator;
import app.util.Logger;
import app.util.ToastHelper;
import app.util.ThreadHelper;
import app.util.ShareHelper;
import flags.FlagStore;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.MainActivity;
import com.pririrel.statussaver.view.ProgressLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadStatusFragment extends LazyLoadFragment
        implements DownloadAdapter.ActionListener, View.OnClickListener {

    public RecyclerView recyclerView;
    public ProgressLayout progressLayout;
    public SmartRefreshLayout refreshLayout;
    public View emptyView;
    public DownloadAdapter adapter;
    public MainActivity activity;
    /**
     * Info of the last DownloadStateEvent handled, used to drop repeats; loadData(int) resets it
     * to null, so the first event after a reload is always processed.
     */
    public DownloadInfo lastInfo;
    public AdLoader adLoader;
    public UnifiedNativeAd nativeAd;
    /**
     * Both Facebook objects are created together on the first shareToFacebook call and then
     * reused; the callback manager also receives matching results in onActivityResult.
     */
    public com.facebook.share.widget.ShareDialog fbShareDialog;
    public com.facebook.CallbackManager fbCallbackManager;

    /**
     * Selects which completed downloads the query returns and which events insert rows; 888 also
     * makes getTitle return "Image" and makes shareToFacebook share a photo.
     */
    public int mediaType = 888;

    public static DownloadStatusFragment newInstance(int mediaType) {
        DownloadStatusFragment fragment = new DownloadStatusFragment();
        fragment.mediaType = mediaType;
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_list;
    }

    /**
     * Runs the first-page query on the calling thread, then applies it only when all five views
     * and the adapter exist; otherwise the result is discarded.
     */
    public final void loadData(int type) {
        if (progressLayout != null) progressLayout.showLoading();
        lastInfo = null;
        List<DownloadInfo> items = DownloadQuery.getCompletedDownloads(0, type);
        if (!(emptyView == null || recyclerView == null || adapter == null || refreshLayout == null || progressLayout == null)) {
            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The adapter's contents are replaced, so a reload never duplicates rows already
                // shown.
                adapter.replaceItems(items);
                // A short first page turns off load-more; for example, 10 items means the refresh
                // layout requests no further page.
                if (items.size() < 24) refreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            if (activity != null) activity.updateDownloadBadge();
            // Both the pull-to-refresh indicator and the progress overlay are closed here, whether
            // the page was empty or not.
            refreshLayout.finishRefresh();
            progressLayout.hideLoading();
        }
    }

    /**
     * Appends the next page. The offset is the adapter's row count, so after 24 rows the query
     * starts at 24. A page of fewer than 20 items takes a different refresh layout call than a
     * full page.
     */
    public final void loadMore(int type) {
        if (adapter == null || refreshLayout == null) return;
        // The next page starts after the rows already shown, which include any rows inserted by
        // onRefreshEvent.
        int offset = adapter.getItemCount();
        List<DownloadInfo> items = DownloadQuery.getCompletedDownloads(offset, type);
        adapter.appendItems(items);
        if (activity != null) activity.updateDownloadBadge();
        if (items.size() < 20) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * Shows the progress overlay, sleeps 300 ms through the deferred manager, then reloads the
     * current mediaType.
     */
    @Override
    public void loadData() {
        if(progressLayout != null) progressLayout.showLoading();
        ThreadHelper.getDeferredManager().when(() -> {
            ThreadHelper.sleep(300L);
        }).done(result -> {
            loadData(mediaType);
        });
    }

    @Override
    public void onShown() {
        super.onShown();
        if (FlagStore.isSet("agree_agreement")) {
            if (adapter == null) {
            }
        }
    }

    public CharSequence getTitle() {
        // Any value other than 888 is titled "Video".
        return mediaType == 888 ? "Image" : "Video";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 100 is the request code onVideoPlay passes to the viewer, so an OK result from the
            // viewer reloads the list.
            if (requestCode == 100) {
                loadData(mediaType);
            } else if (requestCode == 64207 && fbCallbackManager != null) {
                fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_action:
                // With no downloads the header switches to tab 1 instead of posting the OpenHottestVideosEvent
                // event.
                if (StatusRepository.getInstance().getDownloads().size() == 0) {
                    activity.selectTab(1);
                    return;
                }
                EventBus.getDefault().post(new OpenHottestVideosEvent());
                return;
            case R.id.tv_whatsapp_btn:
                // Launches WhatsApp when its package is installed and shows a toast if the launch
                // fails; if the package is missing, a different hint toast is shown.
                if (CommonUtils.isPackageInstalled(MApp.getAppContext(), "com.whatsapp")) {
                    boolean result = CommonUtils.launchApp(MApp.getAppContext(), "com.whatsapp");
                    if (!result) {
                        ToastHelper.showToastResId(R.string.hint_cannot_launch_app_now);
                    }
                    return;
                } else {
                    ToastHelper.showToastResId(R.string.hint_uninstall_whatsapp);
                    return;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
        // EventBus throws if the same subscriber registers twice, so the check protects a
        // re-created fragment instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (adapter != null) {
            // Native ad resources held by the adapter and by this fragment are released before the
            // references are dropped.
            adapter.releaseNativeAds();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (adLoader != null) {
            adLoader = null;
        }
    }

    @Override
    public void onFbShareClick(DownloadInfo info) {
        // The analytics event is logged before the share starts, so it is recorded even if the
        // share later fails.
        AnalyticsLogger.getInstance(activity).logStringEvent("我的状态页", "点击", "fb分享图片");
        shareToFacebook(info);
    }

    /**
     * Runs on the main thread for every DownloadStateEvent posted. An info equal to the last one seen
     * is ignored. Only status "over" of this tab's mediaType inserts a row, and the list is shown
     * again if an empty result had hidden it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(DownloadStateEvent downloadHolder) {
        DownloadInfo info = downloadHolder.getInfo();
        if (info.equals(lastInfo)) return;
        lastInfo = info;
        if (info.getDownloadStatus().equals("over") && info.getFileType() == mediaType) {
            // This only undoes the hidden list that an empty loadData result produces; the row is
            // inserted into the adapter either way.
            if (emptyView != null && recyclerView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.insertItem(info);
            activity.updateDownloadBadge();
        }
    }

    @Override
    public void onShareClick(DownloadInfo info) {
        AnalyticsLogger.getInstance(activity).logStringEvent("我的状态页", "点击", "分享图片");
        shareFile(info);
        // For items whose source is "Google", the one-time user-group event is logged on the first
        // share only; the flag stays set afterwards and suppresses it.
        if (info.getSource().equals("Google")) {
            if (!FlagStore.isSet("first_share_download_quotes_status")) {
                AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "分享已保存状态");
                FlagStore.setFlag("first_share_download_quotes_status");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onWathsappShareClick(DownloadInfo info) {
        AnalyticsLogger.getInstance(activity).logStringEvent("我的状态页", "点击", "wa分享图片");
        if (info != null) {
            // A download with no path is ignored without a toast.
            if (info.getAbsolutePath() == null) return;
            ArrayList<Uri> imageUris = new ArrayList<>();
            File file = new File(info.getAbsolutePath());
            Uri uri = null;
            // Items of type 3 share the guide video from the app folder instead of their own file.
            if (info.getType() == 3) {
                String guidePath = FileUtils.getInstance().getAppFolder() + "/guide/" + "video.mp4";
                File guideFile = new File(guidePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName()
                            + ".FileProvider", guideFile);
                } else {
                    uri = Uri.fromFile(guideFile);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName()
                            + ".FileProvider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
            }
            imageUris.add(uri);
            // The list always holds exactly one URI; the last argument is passed as null.
            ShareHelper.shareMultipleToWhatsApp(activity, imageUris, null);
            // Logged once per install state of the flag; later WhatsApp shares skip the event.
            if (!FlagStore.isSet("download_click_whatsapp_share")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击分享到WhatsApp_1", "已下载状态页");
                FlagStore.setFlag("download_click_whatsapp_share");
            }
        }
    }

    public final void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_list);
        progressLayout = view.findViewById(R.id.progress);
        refreshLayout = view.findViewById(R.id.refresh);
        emptyView = view.findViewById(R.id.empty_view);
        TextView whatsappButton = view.findViewById(R.id.tv_whatsapp_btn);
        TextView headerAction = view.findViewById(R.id.tv_header_action);
        TextView hintTop = view.findViewById(R.id.tv_hint_top);
        // The hint shown in the empty view is set here.
        hintTop.setText(R.string.no_downloaded_content);

        adapter = new DownloadAdapter(getContext(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The header action is hidden even though its click listener is still attached below.
        headerAction.setVisibility(View.GONE);

        // Pull-to-refresh reloads from offset 0 and load-more appends; both use the current
        // mediaType, so setupViews must update it first.
        refreshLayout.setOnRefreshListener((OnRefreshListener) layout -> loadData(mediaType));

        refreshLayout.setOnLoadMoreListener((OnLoadMoreListener) layout -> loadMore(mediaType));

        whatsappButton.setOnClickListener(this);
        headerAction.setOnClickListener(this);
    }

    @Override
    public void setupViews(int type) {
        // The type is stored before loading so that later refresh and load-more calls query the
        // same type.
        mediaType = type;
        loadData(type);
    }

    @Override
    public void onHeaderClick() {
        if (activity == null) return;
        activity.selectTab(1);
    }

    /**
     * Items without a source or file name are ignored. An unplayed item is marked played and saved
     * by id before the badge refresh, so the badge reflects the new state.
     */
    @Override
    public void onVideoPlay(ArrayList<DownloadInfo> list, int position) {
        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态页", "点击", "查看状态");
        AnalyticsLogger.getInstance(activity).logStringEvent("我的状态页", "点击", "查看图片");
        DownloadInfo selectedInfo = list.get(position);
        if (selectedInfo == null || selectedInfo.getSource() == null) return;
        if (selectedInfo.getFileName() == null) return;
        if (!selectedInfo.isPlay()) {
            selectedInfo.setPlay(true);
            selectedInfo.update(selectedInfo.getId());
            activity.updateDownloadBadge();
        }
        Bundle bundle = new Bundle();
        // For videos the viewer receives only the .mp4 items whose type is not 1, and the position
        // is recomputed in that filtered list. For example, tapping vidB in [img, vidA, vidB] at
        // position 2 gives vList [vidA, vidB] and position 1.
        if (selectedInfo.getFileName().endsWith(".mp4")) {
            ArrayList<DownloadInfo> vList = new ArrayList<>();
            for (DownloadInfo info : list) {
                if (1 != info.getType()
                        && info.getFileName() != null
                        && info.getFileName().endsWith(".mp4")) vList.add(info);
            }
            position = vList.indexOf(selectedInfo);
            bundle.putInt("video_position", position); // video position
            bundle.putSerializable("media_info", vList); // video list
            bundle.putInt("extra_type", 1);
            bundle.putString("extra_from", "download");
            // Both branches open the viewer with request code 100, which onActivityResult treats
            // as a signal to reload.
            Navigator.openVideoList(getActivity(), this, bundle, 100);
        } else {
            bundle.putSerializable("media_info", selectedInfo); // media info
            bundle.putInt("extra_type", 1);
            bundle.putString("extra_from", "download");
            Navigator.openMedia(getActivity(), this, bundle, 100);
        }
        // Each of these analytics events is logged only the first time, guarded by its own
        // FlagStore flag.
        if (!FlagStore.isSet("download_view_status")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("点击查看status_1", selectedInfo.getFileTypeName(), "已下载状态");
            FlagStore.setFlag("download_view_status");
        }
        if (selectedInfo.getSource().equals("Google")) {
            if (!FlagStore.isSet("first_view_download_quotes_status")) {
                AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "查看已保存状态");
                FlagStore.setFlag("first_view_download_quotes_status");
            }
        }
    }

    /**
     * Picks the content by source and type. "guide" items share the guide video, type 888 shares a
     * photo decoded from the file, and everything else shares the file as a video.
     */
    public final void shareToFacebook(DownloadInfo downloadInfo) {
        Logger.logError(getFragmentName(), "AbsolutePath: "+downloadInfo.getAbsolutePath());
        ShareContent shareContent = null;
        if ("guide".equals(downloadInfo.getSource())) {
            String guidePath = FileUtils.getInstance().getAppFolder() + "/guide/" + "video.mp4";
            File videoFile = new File(guidePath);
            Logger.logError(getFragmentName(), "shareToFB: "+videoFile.exists());
            if (videoFile.exists()) {
                Logger.logError(getFragmentName(), "guide file: " + videoFile.getAbsolutePath());

                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(Uri.fromFile(videoFile))
                        .build();
                ShareVideoContent videoContent = new ShareVideoContent.Builder()
                        .setVideo(video)
                        .build();
                shareContent = videoContent;
            } else {
                // When the guide video is missing, it is copied on a background task and this
                // method runs again once the copy finishes, which then takes the branch where the
                // file exists.
                ThreadHelper.getDeferredManager().when(() -> {
                    FileUtils.getInstance().copyGuideFile(activity ,"video.mp4");
                }).done(result -> {
                    shareToFacebook(downloadInfo);
                });
                return;
            }
        } else if (downloadInfo.getFileType() == 888) {
            // The whole file is decoded into memory as a Bitmap for the photo content.
            Bitmap bm = BitmapFactory.decodeFile(downloadInfo.getAbsolutePath());
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bm)
                    .build();
            SharePhotoContent photoContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareContent = photoContent;
        } else {
            File file = new File(downloadInfo.getAbsolutePath());
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(file))
                    .build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                    .setVideo(video)
                    .build();
            shareContent = content;
        }
        // The dialog and its callback are built only once; afterwards a failed share shows a
        // failure toast, a successful one shows a success toast, and a cancel shows nothing.
        if (fbShareDialog == null) {
            fbShareDialog = new com.facebook.share.widget.ShareDialog(DownloadStatusFragment.this.getActivity());
            // We need to create a callback manager and register the dialog to it
            fbCallbackManager = com.facebook.CallbackManager.Factory.create();
            fbShareDialog.registerCallback(fbCallbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    ToastHelper.showToastResIdForced(R.string.hint_share_failed);
                }

                @Override
                public void onSuccess(com.facebook.share.Sharer.Result result) {
                    ToastHelper.showToastResIdForced(R.string.hint_share_successfully);
                }
            });
        }
        fbShareDialog.show(shareContent, com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC);
    }

    public final void shareFile(DownloadInfo downloadInfo) {
        // For "guide" items the guide video is copied first, and sharing starts only after the
        // copy finishes. Other items are shared as video when the file name ends in ".mp4", and as
        // an image otherwise.
        if ("guide".equals(downloadInfo.getSource())) {
            ThreadHelper.getDeferredManager().when(() -> {
                FileUtils.getInstance().copyGuideFile(activity ,"video.mp4");
            }).done(result -> {
                ShareHelper.shareGuideVideo(activity);
            });
        } else {
            if (downloadInfo.getFileName().endsWith(".mp4")) {
                ShareHelper.shareVideoFile(activity, downloadInfo.getAbsolutePath());
            } else {
                ShareHelper.shareImageFile(activity, downloadInfo.getAbsolutePath());
            }
        }
        // The first-share event is logged when the share is requested, before any asynchronous
        // guide copy has finished.
        if (!FlagStore.isSet("download_click_share")) {
            AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击分享_1", "已下载状态页");
            FlagStore.setFlag("download_click_share");
        }
    }
}
