/*
 * Shows the status files from one folder chosen by the fragment's argument tag, lets the user
 * save, view and share them, and offers a grid of recommended online images that can be downloaded
 * and shared. onViewCreated registers for EventBus events and builds both lists in setupViews.
 * loadStatuses then scans the folder on a worker thread, and its done callback fills the status
 * adapter and picks dialogs, tab changes and analytics. Saving and viewing a local status first
 * post an AdGateEvent, and the work itself runs when an AdGatePassedEvent with the same action
 * comes back to into(). Only one online image download runs at a time: startDownload starts it,
 * pendingItem, downloading, retryCount, recommendRequested and shareTarget track it, and the
 * LabeledFlag and DownloadFailedEvent handlers end it through updateItemState, while the static
 * welcomeShown and statusLoaded flags and MApp's screen ids are shared across instances and decide
 * which dialogs may appear.
 */
package app.status.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.adapter.StatusAdapter2;
import app.adapter.StatusAdapter3;
import app.ads.AdManager;
import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;
import app.dialog.LinkDialog;
import app.dialog.NotifyPermissionDialog;
import app.dialog.ResultDialog;
import app.dialog.SingleButtonDialog;
import app.fragment.StatusListFragment;
import app.glide.ImageDownloader;
import app.imageparser.StatusImageParser;
import app.model.DownloadStateEvent;
import app.model.DownloadDeletedEvent;
import app.model.ImageResult;
import app.model.IntStub;
import app.model.LabeledFlag;
import app.model.NoteHolder;
import app.model.DownloadFailedEvent;
import app.model.ResultBundle;
import app.model.AdGateEvent;
import app.model.AdGatePassedEvent;
import app.prefs.ConfigPrefs;
import app.prefs.LogFlag;
import app.util.AdSelector;
import app.util.CommonUtils;
import app.util.DownloadQuery;
import app.util.FileUtils;
import app.util.Navigator;
import app.util.PermissionHelper;
import app.util.PrefsStore;
import app.util.ShareHelper;
import app.util.SpacingItemDecoration;
import app.util.StringUtils;
import app.util.ThreadHelper;
import app.util.ThrottledClickListener;
import app.util.ToastHelper;

import com.facebook.share.widget.ShareDialog;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.FacebookException;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.StatusInfo;
import com.pririrel.statussaver.ui.activity.MainActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;
import com.pririrel.statussaver.R;

/**
 * Methods marked Override come from StatusListFragment or from the two adapter listener
 * interfaces; statusAdapter reports to this object as its ItemListener and recommendAdapter as its
 * click listener.
 */
public class StatusFragment extends StatusListFragment<RecyclerView.Adapter> implements StatusAdapter2.ItemListener, StatusAdapter3.StatusClickListener {

    /**
     * Created together on the first Facebook share in shareFacebookPhoto and reused afterwards;
     * onActivityResult forwards results to callbackManager so the registered callback can report
     * success or error.
     */
    public ShareDialog facebookShareDialog;
    public CallbackManager callbackManager;

    public boolean pendingOpenFile = false;
    /**
     * Written by the background loop in saveSelected as the result of the most recent copy, so
     * with several files it reflects only the last one attempted.
     */
    public boolean downloadOk;
    /**
     * Counts ResultBundle events whose image list for the pending download came back empty;
     * startDownload resets it to 0, and the twentieth empty list ends the download as failed.
     */
    public int retryCount = 0;
    /**
     * Which share to replay once the pending download succeeds: 1 runs onShareClick, 2
     * onWaShareClick, 3 onFbShareClick and -1 none; updateItemState puts it back to -1 whenever a
     * download ends.
     */
    public int shareTarget = -1;
    /**
     * True once ImageDownloader has been asked to fetch the pending image, so later ResultBundle
     * events do not start a second fetch; a new download resets it, and a cached URL sets it at
     * once.
     */
    public boolean recommendRequested = false;
    /**
     * True from startDownload until updateItemState ends the download with a state other than
     * "download"; while it holds, startDownload refuses new downloads and recommenUpdate tracks
     * the pending image.
     */
    public boolean downloading = false;

    /**
     * Stored by onItemsClick and read only when the "view_status" ad gate passes, because the
     * viewer opens after that event rather than on the tap itself.
     */
    public ArrayList<DownloadInfo> viewedStatuses;
    public int viewIndex;
    /**
     * Set in onViewCreated by casting getActivity, so the host must be MainActivity or the cast
     * throws ClassCastException.
     */
    public MainActivity activity;

    /**
     * Recommended-image grid and the container around it; the container is shown only while the
     * status adapter holds 4 items or fewer and the grid has items.
     */
    public RecyclerView recommendRecycler;
    public StatusAdapter3 recommendAdapter;
    public View recommendContainer;
    public TextView moreButton;

    /**
     * Static, so every instance shares it: set when the first welcome dialog's button is pressed
     * or the dialog is dismissed, and checked by loadStatuses before it may switch to tab 1.
     */
    public static boolean welcomeShown;
    /**
     * Static: the first completed load of any instance sets it, so later views skip the loading
     * overlay, and only that first load schedules the welcome dialog and the StatusInfo rebuild.
     */
    public static boolean statusLoaded;

    /**
     * Read in onCreate from the "StatusFragment" argument key; it sets statusType there and picks
     * the status folder in loadStatuses.
     */
    public String fragmentTag;
    /**
     * Holds 0, 1 or 2 from the tag. Dialogs show only while MApp.currentScreenId equals this value.
     */
    public int statusType;
    /**
     * After a refresh that finds no new statuses while AdManager reports its flag set or an ad
     * loaded, the first time shows the short link popup and sets this; later such refreshes go
     * straight to the guide dialog.
     */
    public boolean toastShown;
    public LinkDialog toastDialog;
    public SingleButtonDialog guideDialog;

    public View loadingView;
    /**
     * Passed to StatusRepository.loadStatuses as the source type; setupViews(int) replaces it and
     * reloads, and the value 888 also keeps the guide video out of the list.
     */
    public int sourceType = 777;
    public NestedScrollView scrollContainer;
    public RecyclerView statusRecycler;
    public StatusAdapter2 statusAdapter;
    /**
     * The online image being downloaded, or null when none is; the download result handlers return
     * at once when it is null.
     */
    public ImageResult pendingItem;
    public TextView openWaText;
    public ImageView refreshButton;
    public View emptyView;
    /**
     * Items acted on by save and share. loadStatuses replaces it with the adapter's checked items,
     * onItemSelected adds and removes entries, and the single-item click handlers clear it and put
     * in just the tapped item.
     */
    public ArrayList<DownloadInfo> selectedStatuses = new ArrayList<>();
    public boolean notificationPending = false;
    //统计用
    public int oldImageCount = 0;
    /**
     * These four counts are written on the worker thread in reportStatusStats and read back in its
     * done callback.
     */
    public int oldVideoCount = 0;
    public int newImageCount = 0;
    public int newVideoCount = 0;

    @Override
    public int getLayoutId() {
        return 2131492949;
    }

    @Override
    public StatusAdapter2 getAdapter() {
        // Null until setupViews builds the adapter.
        return statusAdapter;
    }

    @Override
    public void onClearClick() {
        // Clearing reruns the full refresh, including its analytics and its WhatsApp install
        // check.
        refreshList();
    }

    @Override
    public void saveSelected() {
        // An empty selection returns at once, so no worker task runs and the list is not
        // refreshed.
        if (selectedStatuses.size() <= 0) return;
        // The copy loop runs in the deferred manager's task; refreshSelected runs only from done,
        // after every selected item has been handled.
        ThreadHelper.getDeferredManager().when(() -> {
            downloadOk = false;
            // One NoteHolder is reused: it is posted first with one string, and posted again with
            // another when a lone selected file already exists in the app folder.
            NoteHolder h = new NoteHolder();
            h.setNote(getString(2131689594));
            EventBus.getDefault().post(h);
            for (DownloadInfo info : selectedStatuses) {
                // The built-in guide entry has no file to copy; a completed database record for it
                // is saved only when none exists yet, so saving it twice adds nothing.
                if ("guide".equals(info.getSource())) {
                    List<DownloadInfo> infoList = LitePal.where("downloadStatus =? and Source = ?", "over", "guide").find(DownloadInfo.class);
                    if (infoList == null || infoList.size() == 0) {
                        //创建内置guide下载数据
                        info.setCompleteTime(System.currentTimeMillis());
                        info.save();
                        //发送事件，更新列表状态
                        EventBus.getDefault().post(new DownloadStateEvent(info));
                    }
                } else {
                    FileUtils fileUtils = FileUtils.getInstance();
                    // The target is the app folder plus the status's own file name, so a status
                    // keeps the same saved path on every save.
                    String savePath = fileUtils.getAppFolder() + File.separator + info.getFileName();
                    File saveFile = new File(savePath);
                    // An existing copy stops the loop with a note only when one item is selected;
                    // with several, existing copies are skipped silently. For example, three
                    // selected items with one already saved copy the other two and post no second
                    // note.
                    if (saveFile.exists() && selectedStatuses.size() == 1) {
                        //文件已经存在
                        h.setNote(getString(2131689632));
                        EventBus.getDefault().post(h);
                        break;
                    } else if (saveFile.exists()) {
                        continue;
                    }
                    info.setStartTime(System.currentTimeMillis());
                    File saveFolder = new File(saveFile.getParent());
                    //文件夹不存在，则创建文件夹
                    if (!saveFolder.exists()) {
                        saveFolder.mkdirs();
                    }

                    File localFile = new File(info.getAbsolutePath());
                    //拷贝文件到新位置
                    downloadOk = fileUtils.copyFile(localFile, saveFile);
                    if (downloadOk) {
                        // The same DownloadInfo object stays in selectedStatuses, so
                        // refreshSelected later passes the new path and the "over" state to the
                        // adapter.
                        info.setDir(saveFile.getParent());
                        info.setAbsolutePath(saveFile.getAbsolutePath());
                        info.setDownloadStatus("over");
                        info.setCompleteTime(System.currentTimeMillis());
                        info.setThumb(saveFile.getAbsolutePath());
                        info.save();
                        //发送事件，更新列表
                        EventBus.getDefault().post(info);
                        // The first successful save is logged a single time, guarded by its
                        // FlagStore key.
                        if (!FlagStore.isSet("status_download_success")) {
                            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("下载status完成_1", info.getFileTypeName(), "新状态页");
                            FlagStore.setFlag("status_download_success");
                        }
                    }
                }
            }
        }).done(result -> {
            //更新列表状态
            refreshSelected();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void into(AdGatePassedEvent h) {
        // AdManager.admobReady is reset on every passed gate, whichever action it carries.
        AdManager.admobReady = false;
        // Each registered instance receives the event, so the isVisible checks leave the action to
        // the visible fragment.
        if ("download_status".equals(h.getAction()) && isVisible()) {
            saveSelected();
        } else if ("view_status".equals(h.getAction()) && isVisible()) {
            // A missing or empty viewed list, or a negative index, ends the handler without
            // opening anything.
            if (viewedStatuses == null || viewIndex < 0) return;
            if (viewedStatuses.size() == 0) return;
            DownloadInfo info = viewedStatuses.get(viewIndex);
            // Tapping the guide entry plays the built-in guide video, removes that entry from the
            // list and sets the flag that stops loadStatuses from adding it again.
            if ("guide".equals(info.getSource())) {
                Navigator.openGuideVideo(activity);
                // The previous currentScreenId is saved in previousScreenId. Setting it to 11 matches no
                // statusType (0 to 2), so every dialog gated on currentScreenId == statusType stays
                // hidden after this.
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 11;
                //移除演示视频
                statusAdapter.removeTypeThreeItem();
                //移除引导演示消息
                FlagStore.setFlag("main_play_guide");
                AnalyticsLogger.getInstance(activity).logAction("播放演示视频_1", "新状态页");
                return;
            } else {
                // An item with no path opens nothing.
                if (StringUtils.isEmpty(info.getAbsolutePath())) return;
                Bundle data = new Bundle();
                // The .mp4 suffix alone decides between the video player and the image viewer.
                if (info.getAbsolutePath().endsWith(".mp4")) {
                    //跳转视频播放页面
                    List<DownloadInfo> videos = new ArrayList<>();
                    // The playlist keeps only real .mp4 statuses: guide and recommended entries
                    // and types 1, 60 and 61, numbers the span lookup also treats as full-width
                    // view types, are left out.
                    for (DownloadInfo e : viewedStatuses) {
                        if (!"guide".equals(e.getSource()) && 1 != e.getType() && 60 != e.getType() && 61 != e.getType() && !"status_recommend".equals(e.getSource())) {
                            if (e.getAbsolutePath() != null && e.getAbsolutePath().endsWith(".mp4")) {
                                videos.add(e);
                            }
                        }
                    }
                    // indexOf uses equals, so the tapped item's place in the filtered list is
                    // sent. Example: viewed [guide, a.jpg, b.mp4, c.mp4] with c.mp4 tapped gives
                    // videos [b.mp4, c.mp4] and video_position 1; a tapped item that was filtered
                    // out gives -1.
                    int at = videos.indexOf(info);
                    data.putInt("video_position", at);
                    data.putSerializable("media_info", (ArrayList<DownloadInfo>) videos);
                    data.putInt("extra_type", 0);
                    data.putString("extra_from", "wa");
                    //播放视频
                    Navigator.playVideos(activity, data);
                } else {
                    //跳转图片查看页面
                    data.putSerializable("media_info", info);
                    data.putInt("extra_type", 0);
                    data.putString("extra_from", "wa");
                    Navigator.viewImage(activity, data);
                }
            }
        }
    }

    /**
     * Stores the tag under the "StatusFragment" key, which onCreate reads back to set fragmentTag
     * and statusType.
     */
    public static StatusFragment newInstance(String content) {
        Bundle args = new Bundle(2);
        args.putString("StatusFragment", content);
        StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void shareSelectedToEmail() {
        shareSelected(false);
    }

    /**
     * Pushes each selected item's current state to the adapter and then leaves edit mode; saving
     * and sharing both end with this.
     */
    public final void refreshSelected() {
        for (DownloadInfo info : selectedStatuses) {
            statusAdapter.updateItemStatus(info);
        }
        statusAdapter.endEditMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager exists only after the first Facebook share, so results before that go
        // only to the superclass.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown tag leaves statusType at 0, the same value "status" gives.
        if (getArguments() != null) {
            fragmentTag = getArguments().getString("StatusFragment");
            if ("status".equals(fragmentTag)) {
                statusType = 0;
            } else if ("wbStatus".equals(fragmentTag)) {
                statusType = 1;
            } else if ("gbStatus".equals(fragmentTag)) {
                statusType = 2;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDelFile(DownloadDeletedEvent h) {
        // A deleted saved file puts the item back to "wait" in both adapters, so it shows as
        // saveable again.
        DownloadInfo info = h.getInfo();
        info.setDownloadStatus("wait");
        statusAdapter.updateItemStatus(info);
        recommendAdapter.updateDownloadStatus(info);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the guarded register in onViewCreated, so events keep
        // arriving for as long as the fragment lives.
        EventBus.getDefault().unregister(this);
        if (statusAdapter != null) {
            // Dropping the listener removes the adapter's reference to this fragment before its
            // native ads are released.
            statusAdapter.setItemListener(null);
            statusAdapter.releaseNativeAds();
        }
    }

    @Override
    public void onDownloadClick(ImageResult image) {
        // startDownload may refuse with a toast when a download is already running; the analytics
        // below are logged either way.
        startDownload(image);

        if (!FlagStore.isSet("first_download_quotes_status")) {
            AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "下载在线状态");
            FlagStore.setFlag("first_download_quotes_status");

        }

        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "点击下载");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "下载图片", "URL：" + image.getSource());

    }

    @Override
    public void onFbShareClick(ImageResult image) {
        FileUtils fileUtils = FileUtils.getInstance();
        // Online images are saved as the app folder plus dataId plus ".jpg". A missing file
        // downloads first, and records target 3 once that download is its own.
        String savePath = fileUtils.getAppFolder() + File.separator + image.getDataId() + ".jpg";
        File saveFile = new File(savePath);
        if (saveFile.exists()) {
            shareFacebookPhoto(saveFile.getAbsolutePath());
        } else {
            startDownload(image);
            if (pendingItem == image) shareTarget = 3;
        }

        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");

        }
        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "点击分享");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "fb分享图片", "URL：" + image.getSource());

    }

    @Override
    public void onItemClick(ImageResult image) {
        Bundle bundle = new Bundle();
        // The detail screen receives only the data id of the tapped image.
        bundle.putString("data_id", image.getDataId());
        Navigator.openImageDetail(activity, bundle);

        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "点击图片");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "查看图片", "URL：" + image.getSource());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(DownloadStateEvent h) {
        DownloadInfo info = h.getInfo();
        // Only events for recommended images are handled here; the DownloadStateEvent that
        // saveSelected posts for the guide entry is ignored.
        if (!"status_recommend".equals(info.getSource())) return;
        // "download" refreshes the row and "over" finishes the download; any other state counts as
        // failure, so the partial file is removed when both dir and name are known and the record
        // is deleted.
        if ("download".equals(info.getDownloadStatus())) {
            //更新recycle显示
            statusAdapter.updateItemStatus(info);
        } else if ("over".equals(info.getDownloadStatus())) {
            if (pendingOpenFile) {
                ArrayList<Uri> shareUris = new ArrayList<>();
                File saveFile = new File(info.getAbsolutePath());
                Uri uri;
                //适配Android 7.0文件权限，二者选其一
                if (Build.VERSION.SDK_INT >= 24) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", saveFile);
                } else {
                    uri = Uri.fromFile(saveFile);
                }
                shareUris.add(uri);
                ShareHelper.shareMultipleToWhatsApp(activity, shareUris, null);
                pendingOpenFile = false;
            }
            ToastHelper.showCustomToastResId(2131689594);
            //更新recycle显示
            statusAdapter.updateItemStatus(info);
        } else {
            ToastHelper.showToastResId(2131689595);
            if (!TextUtils.isEmpty(info.getDir()) && !TextUtils.isEmpty(info.getFileName())) {
                FileUtils.getInstance().deleteFileInDir(info.getDir(), info.getFileName());
            }
            // LitePal's delete removes the record's row from the database.
            info.delete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies when notifications are on and a prompt was pending. The flag is cleared and the
        // success event is logged under its FlagStore key.
        if ((FlagStore.isSet("oneOpen") || ConfigPrefs.getEnterAppCount() > 1) && PermissionHelper.isNotificationEnabled() && notificationPending) {
            notificationPending = false;//发现用户已经开启了权限
            if (!FlagStore.isSet("notification_success")) {//防止多次执行
                FlagStore.setFlag("notification_success");
                AnalyticsLogger.getInstance(activity).logAction("权限开启成功_1", "新状态页");
            }
        }
    }

    @Override
    public void onShareClick(DownloadInfo info) {
        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "分享新状态到WhatsApp");
        // The selection becomes just this item; the guide entry is shared through its own helper
        // rather than a file URI, and shareSelected(true) sends a real item to WhatsApp and then
        // ends edit mode.
        selectedStatuses.clear();
        if ("guide".equals(info.getSource())) {
            ShareHelper.shareGuideVideo(activity);
        } else {
            selectedStatuses.add(info);
            shareSelected(true);
        }
        if (!FlagStore.isSet("first_share_local_status")) {
            AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "分享本地状态");
            FlagStore.setFlag("first_share_local_status");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The status counts are logged a single time, and only after MainActivity.adDismissed is
        // set; that flag is reset here.
        if (statusAdapter != null && !FlagStore.isSet("sum_status") && MainActivity.adDismissed) {
            //标识复位
            MainActivity.adDismissed = false;
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("Status计数_2：" + statusAdapter.getItemCount(), "图片：" + statusAdapter.countImageItems(), "新状态页");
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("Status计数_2：" + statusAdapter.getItemCount(), "视频：" + statusAdapter.countVideoItems(), "新状态页");
            //上报了
            FlagStore.setFlag("sum_status");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus throws when an object registers twice, and the registration lasts until
        // onDestroy while the view can be created again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        activity = (MainActivity) getActivity();
        // setupViews must run before loadStatuses, which uses refreshButton, both adapters and the
        // other views found there.
        setupViews(view);
        loadStatuses(false);
    }

    @Override
    public void onWaShareClick(ImageResult image) {
        FileUtils fileUtils = FileUtils.getInstance();
        // Same saved-file rule as onFbShareClick; a missing file is downloaded first, and target 2
        // replays this WhatsApp share once it is done.
        String savePath = fileUtils.getAppFolder() + File.separator + image.getDataId() + ".jpg";
        File saveFile = new File(savePath);
        if (saveFile.exists()) {
            ArrayList<Uri> shareUris = new ArrayList<>();
            Uri uri;
            //适配Android 7.0文件权限，二者选其一
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(activity, MApp.getAppContext().getPackageName() + ".FileProvider", saveFile);
            } else {
                uri = Uri.fromFile(saveFile);
            }
            shareUris.add(uri);
            // The image name goes along as the share text.
            ShareHelper.shareMultipleToWhatsApp(activity, shareUris, image.getImageName());
        } else {
            startDownload(image);
            if (pendingItem == image) shareTarget = 2;
        }

        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }
        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "点击分享");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "wa分享图片", "URL：" + image.getSource());
    }

    public final void loadRecommend() {
        // Nothing is returned here; recommendAdapter is filled only from ResultBundle events in
        // recommenUpdate.
        StatusImageParser.getInstance().loadImageList(null, null, false);
    }

    public final void refreshList() {
        // Refresh taps are logged for the first and second time separately for a list with
        // selectable items and for an empty one, each under its own FlagStore key.
        if (statusAdapter != null && statusAdapter.countSelectable() > 0) {
            if (!FlagStore.isSet("status_click_refresh")) {
                AnalyticsLogger.getInstance(activity).logAction("第一次点击刷新_1", "新状态页_1");
                FlagStore.setFlag("status_click_refresh");
            } else if (!FlagStore.isSet("status_click_two_refresh")) {
                AnalyticsLogger.getInstance(activity).logAction("第二次点击刷新_1", "新状态页_1");
                FlagStore.setFlag("status_click_two_refresh");
            }
        } else {
            if (!FlagStore.isSet("status_no_data_click_refresh")) {
                AnalyticsLogger.getInstance(activity).logAction("第一次空状态点击刷新_1", "新状态页_1");
                FlagStore.setFlag("status_no_data_click_refresh");
            } else if (!FlagStore.isSet("status_no_data_click_two_refresh")) {
                AnalyticsLogger.getInstance(activity).logAction("第二次空状态点击刷新_1", "新状态页_1");
                FlagStore.setFlag("status_no_data_click_two_refresh");
            }
        }
        // A refresh reloads only when the com.whatsapp package is installed; otherwise a toast is
        // shown and the list stays as it is.
        boolean installed = CommonUtils.isPackageInstalled(activity, "com.whatsapp");
        if (installed) {
            // Passing true turns on the dialogs and prompts in loadStatuses that the initial load
            // skips.
            loadStatuses(true);
        } else {
            ToastHelper.showToastResId(2131689675);//未安装wa
        }
    }

    public final void showToastGuide() {
        // At most one link popup is open at a time, and it opens only while this fragment is
        // visible and its statusType is MApp's current screen.
        if (toastDialog != null && toastDialog.isShowing()) return;
        if (!isVisible() || MApp.currentScreenId != statusType) {
            return;
        }
        // Tapping the popup logs the first tap and swaps the popup for the guide dialog.
        toastDialog = new LinkDialog(activity, bd -> {
            if (!FlagStore.isSet("status_click_toast")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击解决方法_1", "新状态页_1");
                FlagStore.setFlag("status_click_toast");
            }
            showGuideDialog();// 指导dialog
            bd.dismiss();
        });
        toastDialog.showPopupWindow();
        // Posted on the recycler so the dismissal after 5500 ms runs on the main thread; it checks
        // that the popup is still showing, since it may have been closed already.
        statusRecycler.postDelayed(() -> {
            if (toastDialog != null && toastDialog.isShowing()) {
                toastDialog.dismiss();
            }
        }, 5500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recommenUpdate(ResultBundle bundle) {
        // ResultBundle serves two uses: filling the recommended grid once, and reporting the image
        // list for the pending download.
        ImageResult selected = bundle.getSelected();
        if (!bundle.isLoading() && bundle.getImages() != null && bundle.getImages().size() > 0) {
            // Only the first non-empty bundle fills the grid; later ones leave the existing items
            // alone.
            if (recommendAdapter.getItemCount() > 0) {
                return;
            }
            // At most 10 items are kept; for example, 15 items give the first 10, and 7 items are
            // used as they are.
            if (bundle.getItems().size() > 10) {
                recommendAdapter.replaceItems(bundle.getItems().subList(0, 10));
            } else {
                recommendAdapter.replaceItems(bundle.getItems());
            }

            // Same threshold as the count listener in setupRecycler: with 4 items or fewer the
            // grid shows and the page scrolls to the top, and above that it is hidden.
            if (statusAdapter.getItemCount() <= 4) {
                recommendContainer.setVisibility(View.VISIBLE);
                //重置scroll position
                scrollContainer.scrollTo(0, 0);
                AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "显示推荐");
            } else {
                recommendContainer.setVisibility(View.GONE);
            }
        } else if (selected != null && downloading) {
            if (selected.getList() == null || selected.getList().size() == 0) {
                // An empty list is retried by asking the parser again. For example, the first 19
                // empty lists each trigger a new request, and the 20th ends the download through
                // the DownloadFailedEvent handler.
                retryCount++;
                if (retryCount >= 20) {
                    refreshDownloadResult(new DownloadFailedEvent());
                } else {
                    //获取图片列表
                    StatusImageParser.getInstance().downloadImage(null, pendingItem.getDataId(), null, null);
                }
            } else if (!recommendRequested && !pendingItem.getThumbUrl().equals(selected.getThumbUrl())) {
                recommendRequested = true;
                selected.setDataId(pendingItem.getDataId());
                ImageDownloader.getInstance().downloadImage(activity, selected);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(LabeledFlag flag) {
        // Results that arrive with no pending download are ignored, toast included.
        if (pendingItem == null) return;
        ToastHelper.showToastTextForced(flag.getLabel());
        // On success the share chosen before the download is replayed while pendingItem is still
        // set, and only then does updateItemState("over") clear pendingItem and shareTarget; the
        // other order would lose both.
        if (flag.isFlagged()) {
            AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "下载完成");
            switch (shareTarget) {
                case 1:
                    // pendingItem is an ImageResult, so this resolves to
                    // onShareClick(ImageResult), not the DownloadInfo overload.
                    onShareClick(pendingItem);
                    break;
                case 2:
                    onWaShareClick(pendingItem);
                    break;
                case 3:
                    onFbShareClick(pendingItem);
                    break;
            }
            updateItemState(pendingItem, "over");
        } else {
            // A failed flag ends the download as "cancel" without replaying any share.
            updateItemState(pendingItem, "cancel");
        }
    }

    public final void showGuideDialog() {
        // Both dialogs are closed first, so at most one stays open even when the check below stops
        // a new one from showing.
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
        }
        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
        }
        if (!isVisible() || MApp.currentScreenId != statusType) {
            return;
        }
        // The button opens WhatsApp and logs its first use.
        guideDialog = new SingleButtonDialog(activity, bd -> {
            if (!FlagStore.isSet("status_click_go_whatsapp")) {
                AnalyticsLogger.getInstance(activity).logAction("点击引导查看status_1", "新状态页_1");
                FlagStore.setFlag("status_click_go_whatsapp");
            }
            Navigator.openWhatsApp(activity);
            bd.dismiss();
        });
        guideDialog.showPopupWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownload(NoteHolder h) {
        // A note equal to string 2131689594, which saveSelected posts, uses showToast. Any other note
        // uses showToastText.
        if (isVisible()) {
            String hit = h.getNote();
            if (hit.equals(activity.getString(2131689594))) {
                ToastHelper.showToast(h.getNote());
            } else {
                ToastHelper.showToastText(h.getNote());
            }
        }
    }

    public final void showNotifyDialog() {//引导用户开启通知栏权限

        // Same visibility and screen-id gate as the other dialogs.
        if (!isVisible() || MApp.currentScreenId != statusType) {
            return;
        }
        String date = CommonUtils.formatNow("yyyy-MM-dd");
        PrefsStore pref = new PrefsStore("notify_date");
        String current = pref.getStringOrNull("date");
        // The prompt shows when "notify_date" holds no "date" value or holds one other than
        // today's "yyyy-MM-dd" string; nothing in this method writes that date.
        if (TextUtils.isEmpty(current) || (!date.equals(current))) {
            new NotifyPermissionDialog(activity).showPopupWindow();
        }
    }

    public final void reloadStatusData() {
        // The StatusInfo table is emptied and rebuilt from the folders of every installed app the
        // repository reports, read with source type 777 whatever this fragment's sourceType is.
        LitePal.deleteAll(StatusInfo.class);//清除旧数据
        ArrayList<DownloadInfo> all = new ArrayList<>();
        for (int sourceId : StatusRepository.getInstance().getInstalledAppIds(MApp.getAppContext())) {
            // Each returned resource id picks one folder; ids not listed add nothing.
            switch (sourceId) {
                case 2131689766:
                    all.addAll(StatusRepository.getInstance().loadStatuses(777, "/GBWhatsApp/Media/.Statuses"));
                    break;
                case 2131689767:
                    all.addAll(StatusRepository.getInstance().loadStatuses(777, "/WhatsApp Business/Media/.Statuses"));
                    break;
                case 2131689789:
                    all.addAll(StatusRepository.getInstance().loadStatuses(777, "/WhatsApp/Media/.Statuses"));
                    break;
            }
        }
        // Each loaded status is stored as a new StatusInfo row.
        if (all.size() > 0) {
            for (DownloadInfo download : all) {
                StatusInfo info = new StatusInfo(download);
                //保存数据
                info.save();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updata(IntStub intStub) {
        // With no adapter yet, or fewer than 7 selectable items, nothing is removed.
        if (statusAdapter == null || statusAdapter.countSelectable() < 7) {
            return;
        }
        statusAdapter.removeItemsAfterMarker();
    }

    public final void reportStatusStats() {
        // The first block reports once per FlagStore key. The second block is gated by LogFlag: counts
        // are taken in when, logged in done, and the day is marked only after logging.
        if (!FlagStore.isSet("calculate_status_file")) {
            //上报 统计数量
            //状态总数
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("新用户状态统计", "图片", statusAdapter.countImageItems());
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("新用户状态统计", "视频", statusAdapter.countVideoItems());
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("新用户状态统计", "总数", statusAdapter.countImageItems() + statusAdapter.countVideoItems());
            //上报了
            FlagStore.setFlag("calculate_status_file");
        }
        //防止多次执行
        if (LogFlag.isLoggedToday()) return;
        ThreadHelper.getDeferredManager().when(() -> {
            //查询已经保存的图片数量
            oldImageCount = DownloadQuery.countCompletedDownloads(888);// 888 为images类型
            //查询已经保存的视频数量
            oldVideoCount = DownloadQuery.countCompletedDownloads(999);// 999 为video类型
            //状态数量
            newImageCount = statusAdapter.countImageItems();
            newVideoCount = statusAdapter.countVideoItems();
        }).done(result -> {
            //上报 统计数量
            //已保存
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("老用户状态统计", "已保存视频", oldVideoCount);
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("老用户状态统计", "已保存图片", oldImageCount);
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("老用户状态统计", "已保存总数", oldVideoCount + oldImageCount);
            //新状态
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("老用户状态统计", "新状态视频", newVideoCount);
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("老用户状态统计", "新状态图片", newImageCount);
            AnalyticsLogger.getInstance(MApp.getAppContext()).logLongEvent("老用户状态统计", "新状态总数", newVideoCount + newImageCount);
            LogFlag.markLogged();
        });
    }

    public final void setupRecycler(View view) {
        // findView's type parameter is inferred from the field assigned, so a view of another
        // class throws ClassCastException at that assignment.
        recommendRecycler = findView(view, 2131296693);
        recommendContainer = findView(view, 2131296889);
        recommendAdapter = new StatusAdapter3(activity);
        // Nested scrolling is turned off for this grid, as for the status grid; scrollContainer is
        // what gets scrolled to the top when this grid appears.
        recommendRecycler.setNestedScrollingEnabled(false);
        // Two vertical staggered columns let cells of different heights stack without sharing a
        // row height.
        recommendRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recommendRecycler.addItemDecoration(new SpacingItemDecoration(activity, 2131165455));
        recommendRecycler.setAdapter(recommendAdapter);
        recommendAdapter.setItemClickListener(this);
        // The listener receives the adapter's count: above 4 hides the recommended grid, and 4 or
        // fewer shows it if it has items or else loads them. For example, a count of 3 with an
        // empty grid calls loadRecommend, and recommenUpdate shows the grid once items arrive.
        statusAdapter.setCountListener(count -> {
            if (recommendAdapter.getItemCount() > 0) {
                if (count > 4) {
                    recommendContainer.setVisibility(View.GONE);
                } else {
                    AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "显示推荐");
                    recommendContainer.setVisibility(View.VISIBLE);
                    //重置scroll position
                    scrollContainer.scrollTo(0, 0);
                }
            } else if (count > 4) {
                recommendContainer.setVisibility(View.GONE);
            } else {
                loadRecommend();
            }
        });
    }

    public final void setupViews(View view) {
        ((TextView) findView(view, 2131296838)).setText(2131689775);
        loadingView = findView(view, 2131296668);
        // The loading overlay shows only until the first load of any instance has completed.
        if (statusLoaded) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
        statusRecycler = findView(view, 2131296692);
        emptyView = findView(view, 2131296829);
        openWaText = findView(view, 2131296892);
        refreshButton = findView(view, 2131296574);
        moreButton = findView(view, 2131296857);
        scrollContainer = findView(view, R.id.scrollView);
        moreButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The first tap is logged under its FlagStore key; every tap opens the quotes tab.
                if (!FlagStore.isSet("first_click_home_more")) {
                    AnalyticsLogger.getInstance(activity).logAction("点击首页推荐_查看更多", "1");
                    FlagStore.setFlag("first_click_home_more");
                }
                AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "点击查看更多");
                activity.showQuotesTab();
            }
        });
        refreshButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Taps on an empty list are logged for the first and second time under their own
                // keys before the refresh, which logs again under different keys.
                if (statusAdapter.countSelectable() == 0) {
                    if (!FlagStore.isSet("one_click_no_data_load")) {
                        AnalyticsLogger.getInstance(activity).logAction("空状态第一次点击刷新_1", "新状态页");
                        FlagStore.setFlag("one_click_no_data_load");
                    } else if (!FlagStore.isSet("two_click_no_data_load")) {
                        AnalyticsLogger.getInstance(activity).logAction("空状态第二次点击刷新_1", "新状态页");
                        FlagStore.setFlag("two_click_no_data_load");
                    }
                }
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态页", "点击", "刷新按钮");
                refreshList();
            }
        });
        // Built here, so getAdapter returns null before this runs, and setupRecycler must come
        // after it because it sets this adapter's count listener.
        statusAdapter = new StatusAdapter2(activity);
        //一行显示两个
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        //部分item类型占两列
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = statusAdapter.getItemViewType(position);
                if (itemViewType == 61 || itemViewType == 21 || itemViewType == 60 || itemViewType == 90 || itemViewType == 1 || itemViewType == 11 || itemViewType == 17 || itemViewType == 16) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        statusRecycler.setNestedScrollingEnabled(false);
        statusRecycler.setLayoutManager(manager);
        statusRecycler.addItemDecoration(new SpacingItemDecoration(activity, 2131165427));
        statusRecycler.setAdapter(statusAdapter);
        // The adapter reports to this fragment through this listener until onDestroy clears it.
        statusAdapter.setItemListener(this);
        openWaText.setOnClickListener(v -> {
            // Opens WhatsApp only when its package is installed and shows a toast otherwise; the
            // click is logged in both cases.
            boolean installed = CommonUtils.isPackageInstalled(activity, "com.whatsapp");
            if (installed) {
                Navigator.openWhatsApp(activity);
            } else {
                ToastHelper.showToastResId(2131689675);//未安装wa
            }

            if (!FlagStore.isSet("main_open_wa")) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("点击打开WhatsApp_1", "新状态页");
                FlagStore.setFlag("main_open_wa");
            }
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态页", "点击", "打开WhatsApp");
        });
        // Runs last because it needs statusAdapter to exist.
        setupRecycler(view);
    }

    @Override
    public void onShareClick(ImageResult image) {
        FileUtils fileUtils = FileUtils.getInstance();
        // Same saved-file rule as the other online shares; target 1 replays this share once the
        // download is done.
        String savePath = fileUtils.getAppFolder() + File.separator + image.getDataId() + ".jpg";
        File saveFile = new File(savePath);
        if (saveFile.exists()) {
            ShareHelper.shareImageFileWithText(activity, saveFile.getAbsolutePath(), image.getImageName());
        } else {
            startDownload(image);
            if (pendingItem == image) shareTarget = 1;
        }

        if (!FlagStore.isSet("first_share_quotes_status")) {
            AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "分享在线状态");
            FlagStore.setFlag("first_share_quotes_status");
        }
        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "点击分享");
        AnalyticsLogger.getInstance(activity).logStringEvent("图片源信息", "分享图片", "URL：" + image.getSource());
    }

    public final void updateItemState(ImageResult image, String state) {
        // "download" makes the image the pending one and allows one new fetch; any other state
        // ends the download and clears pendingItem, downloading and shareTarget. The image's state
        // is set and its recommended grid row refreshed in both cases.
        if (state.equals("download")) {
            pendingItem = image;
            recommendRequested = false;
            downloading = true;
        } else {
            pendingItem = null;
            downloading = false;
            shareTarget = -1;
        }
        image.setDownloadStatus(state);
        recommendAdapter.updateItem(image);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDownloadResult(DownloadFailedEvent h) {
        // Clearing the MApp downloadingId here re-enables startDownload after a failure.
        if (pendingItem != null) {
            ToastHelper.showToastResIdForced(2131689595);
            MApp.getInstance().setDownloadingId("");
            updateItemState(pendingItem, "cancel");
        }
    }

    @Override
    public void onMoreClick() {
        // The first tap is logged under its FlagStore key; every tap switches MainActivity to tab
        // 1.
        if (!FlagStore.isSet("status_watch_all")) {
            AnalyticsLogger.getInstance(activity).logAction("点击观看全部_1", "新状态页");
            FlagStore.setFlag("status_watch_all");
        }
        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "查看全部热门状态");
        activity.selectTab(1);
    }

    public final void startDownload(ImageResult image) {
        // Only one download runs at a time. The downloading flag and an empty MApp downloadingId must
        // both hold. The downloadingId is set to the dataId here and is emptied again only by the
        // DownloadFailedEvent failure handler.
        if (!downloading && StringUtils.isEmpty(MApp.getInstance().getDownloadingId())) {
            MApp.getInstance().setDownloadingId(image.getDataId());
            updateItemState(image, "download");
            retryCount = 0;
            // A cached URL for the dataId skips the list request: the image is fetched at once and
            // recommendRequested is set, so recommenUpdate starts no second fetch. Without one,
            // the parser is asked for the image list and recommenUpdate handles the result.
            if (StatusImageParser.getInstance().getImageUrlCache().containsKey(image.getDataId())) {
                image.setThumbUrl(StatusImageParser.getInstance().getImageUrlCache().get(image.getDataId()));
                recommendRequested = true;
                ImageDownloader.getInstance().downloadImage(activity, image);
            } else {
                //获取图片列表
                StatusImageParser.getInstance().downloadImage(null, image.getDataId(), null, null);
            }
        } else {
            // While a download is running, a tap only shows a toast and changes nothing else.
            ToastHelper.showToastResIdForced(2131689601);
        }
    }

    /**
     * click is true only from refreshList; onViewCreated and setupViews(int) pass false, which
     * skips the prompts in the done callback.
     */
    public final void loadStatuses(boolean click) {
        //隐藏
        refreshButton.setVisibility(View.GONE);
        ThreadHelper.getDeferredManager().when(() -> {
            // Same tag-to-folder mapping that reloadStatusData uses for the installed apps; an
            // unknown tag passes a null folder.
            String folder = null;
            if ("status".equals(fragmentTag)) {
                folder = "/WhatsApp/Media/.Statuses";
            } else if ("wbStatus".equals(fragmentTag)) {
                folder = "/WhatsApp Business/Media/.Statuses";
            } else if ("gbStatus".equals(fragmentTag)) {
                folder = "/GBWhatsApp/Media/.Statuses";
            }
            return StatusRepository.getInstance().loadStatuses(sourceType, folder);
        }).done(result -> {
            ArrayList<DownloadInfo> all = (ArrayList<DownloadInfo>) result;
            // Only the first completed load of any instance enters here. After a 2000 ms sleep on
            // the worker it hides the overlay, offers the welcome dialog and rebuilds StatusInfo,
            // but only if the fragment is still added.
            if (!statusLoaded) {
                statusLoaded = true;
                ThreadHelper.getDeferredManager().when(() -> ThreadHelper.sleep(2000)).done(r -> {
                    if (isAdded() && loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                        // No list, or a count of 0, picks the two fixed strings with showMore
                        // false; otherwise one formatted count string fills both content and
                        // translated.
                        if (all == null || countNewItems(all) == 0) {
                            showStatusDialog(getString(2131689769), getString(2131689770), false);
                        } else {
                            String content = String.format(MApp.getAppContext().getString(2131689772), countNewItems(all));
                            showStatusDialog(content, content, true);
                        }
                        //重置stuss中的数据
                        reloadStatusData();
                    }
                });
            }
            // With click false neither branch acts, so only a user refresh shows these dialogs and
            // prompts.
            if (hasNewItems(all)) {
                if (click) {
                    // When AdManager has its flag set or an ad loaded, only a toast appears;
                    // otherwise setLoading(true) is called and the count dialog is shown.
                    if (AdManager.getInstance().isFlagSet() || AdManager.getInstance().isLoaded()) {
                        ToastHelper.showToastResId(2131689773);
                    } else {
                        AdManager.getInstance().setLoading(true);
                        if (countNewItems(all) == 0) {
                            showCountDialog(getString(2131689769), getString(2131689770), false);
                        } else {
                            String content = String.format(MApp.getAppContext().getString(2131689772), countNewItems(all));
                            showCountDialog(content, content, true);
                        }
                    }
                    if (!FlagStore.isSet("status_find_new_status")) {
                        AnalyticsLogger.getInstance(activity).logAction("获取新状态_1", "新状态页_1");
                        FlagStore.setFlag("status_find_new_status");
                    }
                    //检测开启没有开启权限
                    if (!PermissionHelper.isNotificationEnabled()) {
                        showNotifyDialog();//提示开启通知栏
                    }
                    //重置stuss中的数据
                    reloadStatusData();
                }
            } else {
                if (click) {
                    if (!FlagStore.isSet("status_no_find_new_status")) {
                        AnalyticsLogger.getInstance(activity).logAction("没有新状态_1", "新状态页_1");
                        FlagStore.setFlag("status_no_find_new_status");
                    }
                    // With AdManager's flag set or an ad loaded, the first such refresh gets the
                    // link popup and later ones get the guide dialog; otherwise a count dialog is
                    // shown and its count logged.
                    if (AdManager.getInstance().isFlagSet() || AdManager.getInstance().isLoaded()) {
                        if (toastShown) {
                            showGuideDialog();// 指导dialog
                        } else {
                            showToastGuide();
                            toastShown = true;
                        }
                    } else {
                        AdManager.getInstance().setLoading(true);
                        int createdCount = countNewItems(all);
                        if (createdCount == 0) {
                            AnalyticsLogger.getInstance(getContext()).logStringEvent("新状态页", "状态数量提示弹窗", "0");
                            showCountDialog(getString(2131689769), getString(2131689770), false);
                        } else {
                            AnalyticsLogger.getInstance(getContext()).logLongEvent("新状态页", "状态数量提示弹窗", createdCount);
                            String content = String.format(MApp.getAppContext().getString(2131689772), createdCount);
                            showCountDialog(content, content, true);
                        }
                    }
                    //重置stuss中的数据
                    reloadStatusData();
                }
            }
            if (all.size() > 0) {
                // The guide item goes at position 0 unless sourceType is 888 or FlagStore.isSet returns true
                // for the key.
                if (!FlagStore.isSet("main_play_guide") && 888 != sourceType) {
                    DownloadInfo guideInfo = StatusRepository.createGuideVideo(activity);
                    all.add(0, guideInfo);
                }

                statusAdapter.setItems(all);

                // The size includes the guide entry. Three statuses plus the guide give 4, so the
                // extra item is added; three statuses with the guide already played give 3, so
                // none is added.
                if (all.size() > 3) {
                    statusAdapter.addDownloadedItem(AdSelector.getFirstValidAd());
                }

                // Fewer than 7 items get a footer. Otherwise the refresh button shows and the
                // header and footer items are removed.
                if (all.size() < 7) {
                    statusAdapter.addFooterItem();
                } else {
                    //显示刷新按钮
                    refreshButton.setVisibility(View.VISIBLE);
                    statusAdapter.removeHeaderItem();
                    statusAdapter.removeFooterItem();
                }
                emptyView.setVisibility(View.GONE);
                // Taken after setItems, so save and share act on the adapter's checked items from
                // here on.
                selectedStatuses = statusAdapter.getCheckedItems();
                //获取推荐数据
                if (all.size() < 4 && recommendAdapter.getItemCount() == 0) {
                    loadRecommend();
                }
            } else {
                // With no statuses the adapter is cleared and the empty view is shown with its own
                // text.
                statusAdapter.setItems(null);
                openWaText.setText(2131689815);
                emptyView.setVisibility(View.VISIBLE);
                if (!FlagStore.isSet("main_wa_empty")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("status空状态_1", "新状态页");
                    FlagStore.setFlag("main_wa_empty");
                }
            }
            // Statistics are reported after every load, though each part is gated by its own flag.
            reportStatusStats();
            // The automatic tab switch needs an uninitialized activity, no selectable items and a
            // seen welcome dialog. The first such load only sets "one_open_status", a later one
            // switches to tab 1, and initialized is set true at the end of every load.
            if (!activity.initialized && statusAdapter.countSelectable() == 0 && welcomeShown) {
                if (FlagStore.isSet("one_open_status")) {
                    activity.selectTab(1);
                    if (!FlagStore.isSet("main_jump")) {
                        AnalyticsLogger.getInstance(activity).logAction("空状态load status_1", "新状态页");
                        FlagStore.setFlag("main_jump");
                    }
                } else {
                    FlagStore.setFlag("one_open_status");
                }
            } else if (!FlagStore.isSet("main_wa_empty")) {
                AnalyticsLogger.getInstance(activity).logAction("空状态view WA_1", "新状态页");
                FlagStore.setFlag("main_wa_empty");
            }
            activity.initialized = true;
        });
    }

    public final void showStatusDialog(String content, String translated, boolean showMore) {
        if (isVisible() && MApp.currentScreenId == statusType) {
            // Pressing the button marks welcomeShown and posts the "enter_app" ad gate; closing
            // the dialog any other way also marks welcomeShown.
            ResultDialog dialog = new ResultDialog(activity, bd -> {
                welcomeShown = true;
                EventBus.getDefault().post(new AdGateEvent("enter_app"));
                bd.dismiss();
            });
            dialog.setOnDismissListener(d -> welcomeShown = true);
            dialog.setContent(content, translated, showMore);
            dialog.show();
        }
    }

    /**
     * Each item needs a file on disk. A missing file is still shared from its saved copy in the
     * app folder, under the same file name. Null items and other missing files are skipped, and
     * nothing is sent when no URI remains.
     */
    public final void shareSelected(boolean wa) {
        if (activity == null) return;
        if (selectedStatuses == null || selectedStatuses.size() <= 0) return;
        ArrayList<Uri> shareUris = new ArrayList<>();
        for (DownloadInfo info : selectedStatuses) {
            if (info == null) {
                continue;
            }
            File shareFile = new File(info.getAbsolutePath());
            if (!shareFile.exists()) {
                // A saved copy keeps the status's file name, e.g. "abc.jpg" is the app folder plus
                // "/abc.jpg", and is shared when it is there and not empty.
                if (new File(FileUtils.getInstance().getAppFolder(), info.getFileName()).length() > 0) {
                    String filePath = FileUtils.getInstance().getAppFolder() + File.separator + info.getFileName();
                    // The item's path is rewritten to the saved copy, so later shares and
                    // refreshSelected use that path.
                    info.setAbsolutePath(filePath);
                    shareFile = new File(info.getAbsolutePath());
                } else {
                    continue;
                }
            }
            Uri uri;
            //适配Android 7.0文件权限，二者选其一
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", shareFile);
            } else {
                uri = Uri.fromFile(shareFile);
            }

            shareUris.add(uri);
        }
        if (shareUris.size() == 0) return;
        // true sends to WhatsApp and false to email. shareSelectedToEmail uses false.
        if (wa) {
            ShareHelper.shareMultipleToWhatsApp(activity, shareUris, null);
        } else {
            ShareHelper.shareMultipleToEmail(activity, shareUris, null);
        }
        // After sending, the shared items are refreshed and the adapter leaves edit mode.
        refreshSelected();
    }

    @Override
    public void setupViews(int type) {
        // Switching the source reloads without the click flag, so no refresh prompts appear.
        sourceType = type;
        loadStatuses(false);
    }

    @Override
    public void onItemSelected(DownloadInfo info, boolean checked) {
        // remove drops only the first equal entry; the selection bar is shown after both checking
        // and unchecking.
        if (checked) {
            selectedStatuses.add(info);
        } else {
            selectedStatuses.remove(info);
        }
        // getActivity returns null when the fragment is not attached, so the bar is shown only
        // when a host exists.
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.setSelectionBarVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownloadClick(DownloadInfo info, View view) {
        AnalyticsLogger.getInstance(activity).logStringEvent("新状态页", "点击", "保存新状态");
        // The save does not happen here: the single item is selected and an ad gate is posted, and
        // saveSelected runs when into() gets the passed "download_status" action.
        selectedStatuses.clear();
        selectedStatuses.add(info);
        EventBus.getDefault().post(new AdGateEvent("download_status"));
    }

    @Override
    public void onItemsClick(ArrayList<DownloadInfo> infos, int at) {
        // A null or empty list, or a negative index, leaves the previously viewed list in place.
        if (infos == null || at < 0) return;
        if (infos.size() == 0) return;
        viewedStatuses = infos;
        viewIndex = at;

        if (!FlagStore.isSet("first_view_local_status")) {
            AnalyticsLogger.getInstance(activity).logStringEvent("用户分群", "用户操作", "查看本地状态");
            FlagStore.setFlag("first_view_local_status");
        }
        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态页", "点击", "查看新状态");
        // The viewer opens only when into() receives the passed "view_status" gate.
        EventBus.getDefault().post(new AdGateEvent("view_status"));
    }

    public final void showCountDialog(String content, String translated, boolean showMore) {
        if (isVisible() && MApp.currentScreenId == statusType) {
            // The button only closes the dialog; any dismissal logs the OK event.
            ResultDialog dialog = new ResultDialog(activity, bd -> bd.dismiss());
            dialog.setOnDismissListener(d -> AnalyticsLogger.getInstance(getContext()).logStringEvent("新状态页", "状态数量提示弹窗", "点击OK"));
            dialog.setContent(content, translated, showMore);
            dialog.show();
        }
    }

    public final <T extends View> T findView(View root, int id) {
        return root.findViewById(id);
    }

    public final void shareFacebookPhoto(String path) {
        // The whole file is decoded into a bitmap at full size before it is handed to the share
        // content.
        Bitmap image = BitmapFactory.decodeFile(path);
        SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
        photoBuilder.setBitmap(image);
        SharePhoto photo = photoBuilder.build();
        SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
        contentBuilder.addPhoto(photo);
        SharePhotoContent content = contentBuilder.build();
        // The dialog, callback manager and callback are created on first use and reused; cancel
        // does nothing, while error and success each show their own toast.
        if (facebookShareDialog == null) {
            facebookShareDialog = new ShareDialog(getActivity());
            callbackManager = CallbackManager.Factory.create();
            facebookShareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    ToastHelper.showToastResIdForced(2131689741);//fb分享失败
                }

                @Override
                public void onSuccess(com.facebook.share.Sharer.Result result) {
                    ToastHelper.showToastResIdForced(2131689742);//fb分享成功
                }
            });
        }
        facebookShareDialog.show(content);
    }
}
