/*
 * Shows saved or fresh status images one per screen in a vertical, snapping RecyclerView, and lets
 * the user save, delete or share the image on screen. onCreate marks the screen id, registers for
 * EventBus, reads the intent into mediaBean, type and from, and then starts getData. getData
 * builds dataList in a deferred task, either from a status folder or from LitePal rows, and then
 * initViews wires the pager. The from and type fields pick the icons and analytics branches
 * throughout. mediaBean always follows the item last settled on, so the click handlers act on the
 * visible image. A save click reaches downloaded() through an AdGatePassedEvent, which runs
 * saveCurrentImage; its NoteHolder results are shown by showNote.
 */
package com.pririrel.statussaver.ui.activity;

import androidx.recyclerview.widget.PagerSnapHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImagePagerAdapter;
import app.ads.StatusRepository;
import app.ads.AnalyticsLogger;
import app.model.NoteHolder;
import app.model.AdGatePassedEvent;
import app.model.AdGateEvent;
import app.model.DownloadDeletedEvent;
import app.prefs.AdPrefs;
import app.util.FileUtils;
import app.util.ShareHelper;
import app.util.ToastHelper;
import app.util.ThreadHelper;
import app.dialog.LoadingDialog;
import app.dialog.ConfirmDialog;
import flags.FlagStore;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.model.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * 图片详情查看页面
 * 支持上下滑动切换图片、分享、删除、保存等功能
 */
public class ImgPagerActivity extends BaseActivity {

    public RecyclerView mImagePagerRv;              // 图片展示列表
    public List<DownloadInfo> dataList = new ArrayList<>(); // 媒体文件列表
    public ImageView ivSave;                        // 保存状态图标
    public ImageView ivShareFacebook;               // Facebook 分享按钮（仅已下载页显示）
    public ImagePagerAdapter mAdapter;                   // 图片页面适配器
    public DownloadInfo mediaBean;                          // 当前显示的媒体文件信息
    public boolean isShowGuideHand = true;               // 是否显示滑动手势引导

    public int type = 0; // 默认显示类型
    public int mTempPos = 0; // 临时位置索引
    /**
     * Created together with shareDialog on the first Facebook share; onActivityResult forwards
     * results to it only once it exists.
     */
    public CallbackManager callbackManager;
    /**
     * Built lazily by shareFB and reused, so the callback is registered only once.
     */
    public ShareDialog shareDialog;
    /**
     * Position saved after the last settled scroll, used to tell scroll direction; it is assigned
     * only on the "wa" path, so for other sources it keeps its starting value of 0.
     */
    public int mPosition;
    /**
     * Source page key from the intent extra "extra_from"; it stays null when the extra is absent.
     */
    public String from;
    public ImageView hand_po;
    public ImageView hand;
    /**
     * Counts every settle of the pager; onDestroy logs it once for the "wa" source.
     */
    public int scrollCount;
    /**
     * Loading dialog shown while the ad gate answers a save click; downloaded() dismisses it.
     */
    public LoadingDialog dialog;

    public final void shareFB() {
        // Decodes the full image of the current item at its stored absolute path into one bitmap
        // for the share content.
        Bitmap shareImage = BitmapFactory.decodeFile(mediaBean.getAbsolutePath());
        SharePhoto photo = new SharePhoto.Builder().setBitmap(shareImage).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        // The first call builds the dialog and the callback manager; the callback shows a toast on
        // success or on error and does nothing on cancel.
        if(shareDialog == null) {
            shareDialog = new ShareDialog(this);
            callbackManager = CallbackManager.Factory.create();
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    ToastHelper.showToastResIdForced(R.string.share_success);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    ToastHelper.showToastResIdForced(R.string.share_fail);
                }
            });
        }

        shareDialog.show(content);
    }

    /**
     * 显示删除确认对话框
     */
    public final void showDelPop() {
        // This event is logged on every click, before the destroyed check below.
        AnalyticsLogger.getInstance(this).logStringEvent("已保存状态详情页", "点击", "删除状态");
        if (isDestroyed()
                || isFinishing()) { // 页面已销毁时不再弹窗
            return;
        }
        // The button labels are crossed: the negative button carries the confirm-delete text and
        // deletes, and the positive button carries cancel and only dismisses.
        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.my_dialog);
        dialog.setTitle(getString(R.string.tips));
        dialog.setMessage(getString(R.string.repeat_del_tip));
        dialog.setNegativeText(getString(R.string.confirm_del));
        dialog.setPositiveText(getString(R.string.cancel));
        dialog.setPositiveListener(new ConfirmDialog.PositiveListener() {
            @Override
            public void onPositiveClick(ConfirmDialog moDialog, View v) {
                moDialog.dismiss();

            }
        });
        dialog.setNegativeListener(new ConfirmDialog.NegativeListener() {
            @Override
            public void onNegativeClick(ConfirmDialog moDialog, View v) {
                deleteCurrentImage();
                if (FlagStore.isSet("confirm_delete") == false) {
                    AnalyticsLogger.getInstance(ImgPagerActivity.this).logStringEvent("确认删除_1", "图片", "已下载状态");
                    FlagStore.setFlag("confirm_delete");
                }
            }
        });
        dialog.showDialog();
        dialog.show();
        // FlagStore check-then-set pairs like this one log an event only the first time a flag is
        // seen.
        if (FlagStore.isSet("delete_file") == false) {
            AnalyticsLogger.getInstance(this).logStringEvent("详情页点击删除_1", "图片", "已下载状态");
            FlagStore.setFlag("delete_file");
        }
        // Logged once, only when the current item's source is "Google".
        if (mediaBean.getSource().equals("Google") && FlagStore.isSet("first_delete_download_quotes_status") == false) {
            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "删除已保存状态");
            FlagStore.setFlag("first_delete_download_quotes_status");
        }
    }

    /**
     * 删除当前图片文件及其数据库记录
     */
    public void deleteCurrentImage() {
        // The file is deleted in a deferred task. The record removal, RESULT_OK, the
        // DownloadDeletedEvent and finish happen only when that deletion returns true; on false
        // the page stays as it is.
        ThreadHelper.getDeferredManager()
                // 删除本地保存的图片
                .when(() -> FileUtils.getInstance().deleteFileInDir(mediaBean.getDir(),
                        mediaBean.getFileName()))
                .done(res -> {
                    if (res) {
                        mediaBean.delete();
                        setResult(RESULT_OK);
                        EventBus.getDefault().post(new DownloadDeletedEvent(mediaBean));
                        finish();
                    }
                });
    }

    /**
     * 页面销毁时发送分析事件
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the currentScreenId that onCreate stored in previousScreenId before pinning it to 9.
        MApp.currentScreenId = MApp.previousScreenId;
        // mAdapter is still null when the page finishes before initViews has run, for example
        // after parseIntentData fails.
        if (null != mAdapter) {
            mAdapter.detach();
        }
        // Unregistering here stops NoteHolder and AdGatePassedEvent posts from reaching a
        // destroyed page.
        EventBus.getDefault().unregister(this);
        // The scroll-count and back events are one-time logs per source, guarded by their own
        // flags.
        if ("wa".equals(from)) {
            //发送详情页滑动次数事件（仅首次）
            if (FlagStore.isSet("details_scroll") == false) {
                AnalyticsLogger.getInstance(this).logStringEvent("滑动次数_1", scrollCount + "", "新状态详情页_1");
                FlagStore.setFlag("details_scroll");
            }
            if (FlagStore.isSet("details_status_back") == false) {
                AnalyticsLogger.getInstance(this).logAction("点击返回_1", "新状态详情页_1");
                FlagStore.setFlag("details_status_back");
            }

        } else if ("download".equals(from)) {
            if (FlagStore.isSet("details_download_back") == false) {
                AnalyticsLogger.getInstance(this).logAction("点击返回_1", "新状态详情页_1");
                FlagStore.setFlag("details_download_back");
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook share results come back through this callback, so the manager must see them for
        // onSuccess or onError to fire.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 窗口焦点变化回调，重新应用全屏模式
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs applyFullscreen again on every focus change, so the flags it sets are reapplied
        // after focus comes back, for example when a dialog closes.
        applyFullscreen();
    }

    /**
     * 保存媒体文件到本地
     * 将状态文件复制到应用专用目录
     */
    public final void saveCurrentImage() {
        // Cleared before the deferred task starts, because the done callback reads this field to
        // decide whether to update the icon and post events.
        saveSuccess = false;
        mediaBean.setStartTime(System.currentTimeMillis());
        ThreadHelper.getDeferredManager()
                .when(() -> {
                    // The target is the app folder plus the current file name. A file already
                    // there counts as a success, so the icon still turns to saved, but the record
                    // is not rewritten.
                    File reSave = new File(FileUtils.getInstance().getAppFolder() +
                            File.separator + mediaBean.getFileName());
                    if (reSave.exists()) {
                        AnalyticsLogger.getInstance(this).logStringEvent("新状态详情页","重复下载提示","图片：" + mediaBean.getAbsolutePath());
                        saveSuccess = true;
                        //文件已存在提示
                        NoteHolder holder = new NoteHolder();
                        holder.setNote(getString(R.string.tip_file_exists));
                        EventBus.getDefault().post(holder);
                        return;
                    }
                    // Starts with the failure text and switches to the success text only if the
                    // copy succeeds; either way the note is posted once.
                    NoteHolder resultNote = new NoteHolder();
                    resultNote.setNote(getString(R.string.tip_file_copy_failed));
                    //创建文件夹
                    File parent = new File(reSave.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    //复制至存储文件夹
                    File temp = new File(mediaBean.getAbsolutePath());
                    // The copy result goes straight into the shared flag that the done callback
                    // checks.
                    saveSuccess = FileUtils.getInstance().copyFile(temp, reSave);
                    if (saveSuccess) {
                        //保存成功
                        //更新数据库
                        mediaBean.setDir(reSave.getParent());
                        mediaBean.setAbsolutePath(reSave.getAbsolutePath());
                        mediaBean.setDownloadStatus("over");
                        mediaBean.setCompleteTime(System.currentTimeMillis());
                        mediaBean.setThumb(reSave.getAbsolutePath());
                        mediaBean.setFileType(888);
                        mediaBean.setType(2);
                        // Saves the changed record through LitePal, so the copy appears in the
                        // type 1 list that getData builds.
                        mediaBean.save();
                        resultNote.setNote(getString(R.string.tip_file_copy_success));
                    }
                    EventBus.getDefault().post(resultNote);
                }).done(result -> {
                    // ivSave is only set in initViews, so a save that finishes before the views
                    // exist changes no UI.
                    if (ivSave == null) {
                        return;
                    }
                    if (saveSuccess) {
                        // Posts the updated DownloadInfo itself as an event, and RESULT_OK tells
                        // the caller that something changed.
                        EventBus.getDefault().post(mediaBean);
                        setResult(RESULT_OK);
                        ivSave.setImageResource(R.mipmap.ic_status_saved);

                    }
                });

    }


    /**
     * 查找RecyclerView当前可见项位置
     * @return 可见项的位置索引
     */
    public final int findFirstCompletelyVisibleItemPos() {
        // Returns RecyclerView.NO_POSITION (-1) when no item is fully visible, and 0 when no
        // layout manager is set.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mImagePagerRv.getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            return 0;
        }
    }

    /**
     * Written inside saveCurrentImage's deferred task and read in its done callback.
     */
    public boolean saveSuccess = false;

    /**
     * Subscribed to the same event type as downloaded, so every AdGatePassedEvent reaches both
     * methods; this one takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void download(AdGatePassedEvent holder) {
        if (!"download_status".equals(holder.getAction())) {
        }
    }

    /**
     * 保存事件处理
     * @param holder 事件信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloaded(AdGatePassedEvent holder) {
        // Only the "download_status" gate action leads to a save; other gated actions are ignored
        // here.
        if (!"download_status".equals(holder.getAction())) {
            return;
        }
        // Closes the loading dialog when the gate answer arrives before its timeout. When the
        // timeout fires first, the dialog has already dismissed itself.
        if (dialog != null) dialog.dismiss();
        if ("wa".equals(from)) {
            ToastHelper.showToastResId(R.string.tip_file_copy_success);
        }
        saveCurrentImage();

        // Only the "wa" source has a case here; other sources save without these logs.
        switch (from) {
            case "wa":
                if (FlagStore.isSet("save_one_click_download") == false) {
                    ToastHelper.showToastResId(R.string.tip_one_click_download);
                    FlagStore.setFlag("save_one_click_download");
                }
                //在新状态详情页，保存状态
                if (FlagStore.isSet("status_detail_download") == false) {
                    AnalyticsLogger.getInstance(this).logStringEvent("详情页点击下载_1", "图片", "新状态页");
                    FlagStore.setFlag("main_share_status");
                }
                AnalyticsLogger.getInstance(this).logStringEvent("新状态详情页", "点击", "保存状态");
                break;

        }

    }

    /**
     * 初始化数据
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Paired with onDestroy: the current currentScreenId is kept in previousScreenId and pinned to 9
        // while this page is open. For example, 3 becomes 9 here and goes back to 3 on destroy.
        MApp.previousScreenId = MApp.currentScreenId;
        MApp.currentScreenId = 9;
       // 应用全屏模式
        setActivityFullScreen();
        // The layout is set after the fullscreen flags, and before anything looks up views.
        setContentView(R.layout.act_quotes_viewer);
        // Registered before any deferred task can post NoteHolder or AdGatePassedEvent events to this
        // page.
        EventBus.getDefault().register(this);
        //读取参数
        parseIntentData();
        //加载数据
        getData();
        if ("wa".equals(from)) {
            AnalyticsLogger.getInstance(this).logStringEvent("页面访问", "页面名称", "新状态详情页");
            if (FlagStore.isSet("main_view_success_file") == false
                    && "over".equals(mediaBean.getDownloadStatus())) {
                AnalyticsLogger.getInstance(this).logStringEvent("查看status_1", "图片", "新状态页");
                FlagStore.setFlag("main_view_success_file");
            }

        } else if ("download".equals(from) && "over".equals(mediaBean.getDownloadStatus())) {
            AnalyticsLogger.getInstance(this).logStringEvent("已保存状态详情页", "页面访问", "1");
            if (FlagStore.isSet("download_view_success_file") == false) {
                AnalyticsLogger.getInstance(this).logStringEvent("查看status_1", "图片", "已下载状态");
                FlagStore.setFlag("download_view_success_file");
            }

        } else if("trends".equals(from)) {
            if ("over".equals(mediaBean.getDownloadStatus())) {

                if (FlagStore.isSet("trends_view_success_file") == false) {
                    AnalyticsLogger.getInstance(this).logStringEvent("查看status_1", "图片", "状态趋势页");
                    FlagStore.setFlag("trends_view_success_file");
                }

            }
        }
        // Requests the banner at once, without waiting for MobileAds initialization to finish.
        initAd();
    }

    /**
     * Kept as a named step in onCreate; it only delegates to applyFullscreen.
     */
    public final void setActivityFullScreen() {
        // 应用全屏模式
        applyFullscreen();
    }


    /**
     * 加载媒体文件列表
     */
    public final void getData() {
        // Loading, the file check and the position lookup all run inside one deferred task, and
        // initViews runs only after the list is ready.
        ThreadHelper.getDeferredManager()
                .when(() -> {
                    // type 0 reads the status folder that matches the source. The source must
                    // equal one of these case strings exactly; any other value leaves dataList
                    // empty and checkFilesExist finishes the page.
                    if (type == 0) {
                        switch (mediaBean.getSource()) {
                            case "whatsapp":
                                //获取WhatsApp图片状态
                                dataList = StatusRepository.getInstance()
                                        .loadStatuses(888, "/WhatsApp/Media/.Statuses");
                                break;
                            case "whatsapp bussiness":
                                //获取WhatsApp商业版图片状态
                                dataList = StatusRepository.getInstance()
                                        .loadStatuses(888, "/WhatsApp Business/Media/.Statuses");
                                break;

                            case "GB whatsapp":
                                //获取GB WhatsApp图片状态
                                dataList = StatusRepository.getInstance()
                                        .loadStatuses(888, "/GBWhatsApp/Media/.Statuses");
                                break;


                        }


                    } else {//播放已下载
                        // Any type other than 0 reads the saved records: rows with file type 888
                        // and status "over", newest completeTime first.
                        dataList = LitePal
                                .where("fileType = ? and downloadStatus =?", String.valueOf(888)
                                        , "over")
                                .order("completeTime desc")
                                .find(DownloadInfo.class);
                    }
                    //检查文件是否存在
                    checkFilesExist();
                    // 查找当前图片在列表中的位置
                    computeCurrentPosition();
                    return dataList;
                })
                .done(data -> initViews());
    }

    /**
     * 检查文件是否存在，删除已不存在的文件记录
     */
    public final void checkFilesExist() {
        // A null or empty list closes the page; the loop below is skipped in that case.
        if (null == dataList || dataList.size() <= 0) {
            finish();
        } else {
            //判断文件是否存在
            for (int i = 0; i < dataList.size(); i++) {
                DownloadInfo bean = dataList.get(i);
                // Every item is looked up in the app folder by file name, whatever its source
                // folder was.
                File file = new File(FileUtils.getInstance().getAppFolder(), bean.getFileName());
                // For the "download" source, a missing file means a stale row: it is deleted from
                // storage and from the list. The i-- keeps the index on the item that moved down;
                // with [a,b,c] and b missing at i=1, i goes back to 0 and then to 1, so c is
                // checked next.
                if ("download".equals(from)) {
                    if (!file.exists()) {
                        //文件不存在，删除
                        bean.delete();
                        dataList.remove(i);
                        i--;
                    }
                } else {
                    //本地已保存的文件标记为已下载
                    if (file.exists()) {
                        bean.setDownloadStatus("over");
                    }
                }
            }
        }

    }

    /**
     * 查找当前图片在列表中的位置索引
     */
    public final void computeCurrentPosition() {
        // Takes the first item whose file name matches. With no match mTempPos keeps its value, 0
        // by default, so the pager opens on the first item.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getFileName().equals(mediaBean.getFileName())) {
                mTempPos = i;
                break;
            }
        }
    }

    /**
     * 应用全屏模式
     * 隐藏状态栏和导航栏，实现沉浸式体验
     */
    public void applyFullscreen() {
        // The flags go both on the window attributes and on the decor view, so the bars are hidden
        // and the layout also fills the space behind them.
        Window window = getWindow();
        WindowManager.LayoutParams attrParams = window.getAttributes();
        attrParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE // 沉浸模式
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // 隐藏状态栏
        window.setAttributes(attrParams);
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 沉浸式粘性模式
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 布局延伸到隐藏的导航栏区域
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 布局延伸到隐藏的状态栏区域
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The notes are posted from the deferred save task; ThreadMode.MAIN delivers them on the main
     * thread, where the toast is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showNote(NoteHolder holder) {
        ToastHelper.showToastText(holder.getNote());
    }

    /**
     * 从Intent中解析传递的数据
     */
    public final void parseIntentData() {
        // Any exception is swallowed, which leaves type at 0 and from at null.
        try {
            Intent intent = getIntent(); // 获取传递的意图
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A "media_info" key with a null value finishes the page.
                if (extras.containsKey("media_info")) {
                    mediaBean = (DownloadInfo) extras.getSerializable("media_info");
                    if (null == mediaBean) {
                        finish();
                        return;
                    }
                } else if (mediaBean == null) {
                    finish();
                    return;
                }
                // Value 0 loads a status folder in getData; any other value loads saved records
                // and, when it is 1, shows the delete icon.
                type = extras.getInt("extra_type", 0); // 0 默认显示状态,1 表示显示已下载
                from = extras.getString("extra_from"); // 来源页面标识
            }
        } catch (Exception e) {
            // 忽略解析异常
        }
    }

    /**
     * 初始化视图控件和点击事件监听
     */
    public final void initViews() {
        // 图片展示列表
        mImagePagerRv = findView(R.id.vp_quotes);
        // 保存状态图标
        ivSave = findView(R.id.iv_save);
        // Facebook 分享按钮
        ivShareFacebook = findView(R.id.share_facebook);
        // 滑动手势引导
        hand = findView(R.id.hand);
        hand_po = findView(R.id.hand_po);
        // 初始化适配器并设置数据和当前位置
        mAdapter = new ImagePagerAdapter(this, dataList);
        // The start position is set before the adapter is attached, and is then used by the
        // scrollToPosition call at the end.
        mAdapter.setPosition(mTempPos);
        mImagePagerRv.setLayoutManager(new LinearLayoutManager(this));
        mImagePagerRv.setAdapter(mAdapter);
        mImagePagerRv.setHasFixedSize(true); // 设置固定大小，提升性能
        mImagePagerRv.setItemViewCacheSize(1); // 设置视图缓存大小
        // 附加SnapHelper，实现分页滑动效果
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // Each fling settles on exactly one page, so the first fully visible item is the one on
        // screen.
        snapHelper.attachToRecyclerView(mImagePagerRv); // 附加到RecyclerView
        // 添加滚动监听器
        mImagePagerRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 仅在滚动停止时处理
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                //当前可见位置
                final int currentPos = findFirstCompletelyVisibleItemPos();

                //WA状态上下滑动
                if ("wa".equals(from)) {
                    // A lower new position than the last one counts as a downward swipe; an equal
                    // or higher position is logged as an upward one.
                    if (mPosition > currentPos) {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态详情页", "点击", "下滑切换");
                    } else {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("新状态详情页", "点击", "上滑切换");
                    }
                } else if ("download".equals(from)) {
                    if (mPosition > currentPos) {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态详情页", "点击", "下滑切换");
                    } else {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("已保存状态详情页", "点击", "上滑切换");
                    }
                }
                // Counted on every idle event, including settles that end on the same item.
                scrollCount++;
                // 隐藏滑动指示器
                dismissIndicator();
                // 更新适配器当前位置
                mAdapter.setPosition(currentPos);
                // 更新当前显示的媒体信息
                mediaBean = dataList.get(mAdapter.getPosition());
                // 根据下载状态更新保存图标
                if ("over".equals(mediaBean.getDownloadStatus())) {
                    if ("wa".equals(from)) {
                        ivSave.setImageResource(R.mipmap.ic_status_saved);

                    }

                } else if (!"download".equals(from)) {
                    ivSave.setImageResource(R.mipmap.ic_status_save);
                }
                if ("wa".equals(from)) {
                    //最后一条状态提醒
                    if (mAdapter.getItemCount() == mAdapter.getPosition() + 1) {
                        ToastHelper.showToastResId(R.string.last_status);

                    }
                    // Only the "wa" path records the settled position for the next direction
                    // check.
                    mPosition = findFirstCompletelyVisibleItemPos();
                }
            }
        });

        // 延迟显示滑动手势引导
        if (FlagStore.isSet("showIndicator") == false) {
            // The guide appears at most once ever (flag "showIndicator"), only when there is
            // something to swipe to, and 600 ms after the views are set up.
            if (dataList.size() >= 2) {
                mImagePagerRv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowGuideHand) {
                            showIndicator(); // 显示手势指示器
                            FlagStore.setFlag("showIndicator");

                        }
                    }
                }, 600); // 延迟600毫秒
            }
        }
        // 根据下载状态设置保存图标
        if ("over".equals(mediaBean.getDownloadStatus()) && "wa".equals(from)) {
            ivSave.setImageResource(R.mipmap.ic_status_saved);
        }
        // 显示已下载时使用删除图标
        if (type == 1) {
            // For type 1 the icon becomes delete, replacing any icon set above; a click on it
            // opens showDelPop.
            ivSave.setImageResource(R.mipmap.ic_local_del_status);
        }
        // 滚动到当前项
        mImagePagerRv.scrollToPosition(mAdapter.getPosition());
        // The Facebook share button is shown only for the "download" source.
        if (from.equals("download")) {

            ivShareFacebook.setVisibility(View.VISIBLE);
        } else {
            ivShareFacebook.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏滑动指示器
     */
    public final void dismissIndicator() {
        hand.setVisibility(View.GONE);
        hand_po.setVisibility(View.GONE);
        // Clearing the animation stops the endless loop that showIndicator starts; the first
        // settled scroll calls this.
        hand_po.clearAnimation();
    }

    public final void showIndicator() {
        // 显示指示器
        hand.setVisibility(View.VISIBLE);
        hand_po.setVisibility(View.VISIBLE);
        // Moves the hand 150 px upward over 900 ms and restarts from the start without end, until
        // dismissIndicator stops it.
        final TranslateAnimation translateAnime = new TranslateAnimation(0.0f, 0.0f, 0.0f, -150.0f);
        translateAnime.setRepeatMode(Animation.RESTART); // 设置重复模式：从头开始
        translateAnime.setRepeatCount(Animation.INFINITE); // 设置重复次数：无限
        translateAnime.setDuration(900);
        hand_po.startAnimation(translateAnime);
    }

    /**
     * 初始化广告组件
     */
    public final void initAd() {

        // The completion listener is empty; the ad is requested right away, whether or not
        // initialization has finished.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * 返回按钮点击事件处理
     */
    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour; the back analytics are logged in onDestroy.
        super.onBackPressed();

    }

    /**
     * 点击事件处理
     * @param view 被点击的视图
     */
    public void onClickEvent(View view) {
        // 根据视图ID处理不同的点击事件
        switch (view.getId()) {
            case R.id.iv_close:
                // 关闭按钮
                finish();
                if (from.equals("download")) {
                    AnalyticsLogger.getInstance(this).logStringEvent("我的状态详情页", "点击", "关闭");
                }
                break;
            case R.id.iv_save:
                // A "download" status blocks the save with a toast; the same check guards both
                // share buttons below.
                if ("download".equals(mediaBean.getDownloadStatus())) {
                    ToastHelper.showToastResId(R.string.had_download_tip);
                    return;
                }
                // 播放已下载图片时删除图片
                if (type == 1) {
                    showDelPop();
                } else {
                    // Both branches end in downloaded(): once the show count reaches the limit the
                    // save event is posted directly, otherwise a loading dialog is shown and the
                    // event is posted when it times out, unless the ad gate's answer closed it.
                    if (AdPrefs.getShowCount(this) >= AdPrefs.sessionShowLimit) {
                        EventBus.getDefault().post(new AdGatePassedEvent("download_status"));
                        return;
                    }
                    // The isShowing check makes the timeout post nothing once downloaded() has
                    // already dismissed the dialog, so a save starts only once per click.
                    dialog = new LoadingDialog(this, getString(R.string.please_waiting), timeoutDialog -> {
                        if (!timeoutDialog.isShowing()) return;
                        timeoutDialog.dismiss();
                        //统一发送保存事件
                        EventBus.getDefault().post(new AdGatePassedEvent("download_status"));
                    });
                    dialog.showPopupWindow();
                    // Asks the ad gate handler to answer for "download_status"; its answer comes
                    // back as an AdGatePassedEvent.
                    EventBus.getDefault().post(new AdGateEvent("download_status"));

                    switch (from) {
                        case "wa":
                            if (FlagStore.isSet("save_one_click_download") == false) {
                                ToastHelper.showToastResId(R.string.tip_one_click_download);
                                FlagStore.setFlag("save_one_click_download");
                            }
                            //在新状态详情页，保存状态
                            if (FlagStore.isSet("status_detail_download") == false) {
                                AnalyticsLogger.getInstance(this).logStringEvent("详情页点击下载_1", "图片", "新状态页");
                                FlagStore.setFlag("main_share_status");
                            }
                            //首次点击下载本地状态
                            if (FlagStore.isSet("first_download_local_status") == false) {
                                AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "保存本地状态");
                                FlagStore.setFlag("first_download_local_status");
                            }
                            AnalyticsLogger.getInstance(this).logStringEvent("新状态详情页", "点击", "保存状态");
                            break;
                    }
                }
                break;
            case R.id.share_facebook:
                shareFB();
                break;
            // System share of the file path; the logs below differ by source.
            case R.id.share_more:
                if ("download".equals(mediaBean.getDownloadStatus())) {
                    ToastHelper.showToastResId(R.string.had_download_tip);
                    return;
                }
                // 系统分享
                share(false);
                switch (from) {
                    case "wa":
                        //在新状态页分享状态
                        if (FlagStore.isSet("status_detail_share") == false) {
                            AnalyticsLogger.getInstance(this).logStringEvent("详情页点击分享_1", "图片", "新状态页");
                            FlagStore.setFlag("status_detail_share");
                            AnalyticsLogger.getInstance(this).logStringEvent("新状态详情页", "点击", "分享状态");
                        }
                        //首次分享本地状态
                        if (FlagStore.isSet("first_share_local_status") == false) {
                            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享本地状态");
                            FlagStore.setFlag("first_share_local_status");
                        }
                        break;
                    case "download":
                        // 详情页点击分享
                        if (FlagStore.isSet("download_detail_share") == false) {
                            AnalyticsLogger.getInstance(this).logStringEvent("详情页点击分享_1", "图片", "已下载状态");
                            FlagStore.setFlag("download_detail_share");
                        }
                        AnalyticsLogger.getInstance(this).logStringEvent("新状态详情页", "点击", "分享状态");
                        break;
                }
                break;
            case R.id.share:
                if ("download".equals(mediaBean.getDownloadStatus())) {
                    ToastHelper.showToastResId(R.string.had_download_tip);
                    return;
                }
                // 分享到WhatsApp
                switch (from) {
                    // Sources outside these cases fall through without sharing.
                    case "wa":
                        share(true);
                        if (FlagStore.isSet("status_click_whatsapp_share") == false) {
                            AnalyticsLogger.getInstance(this).logAction("点击分享到WhatsApp_1", "新状态详情页");
                            FlagStore.setFlag("status_click_whatsapp_share");
                        }
                        AnalyticsLogger.getInstance(this).logStringEvent("新状态详情页", "点击", "分享到WhatsApp");
                        //首次分享本地状态
                        if (FlagStore.isSet("first_share_local_status") == false) {
                            AnalyticsLogger.getInstance(this).logStringEvent("用户分群", "用户操作", "分享本地状态");
                            FlagStore.setFlag("first_share_local_status");
                        }
                        break;
                    case "trends":
                    case "history":
                    case "favorite":
                        share(true);
                        break;
                    case "download":

                        share(true);
                        if (FlagStore.isSet("download_details_click_whatsapp_share") == false) {
                            AnalyticsLogger.getInstance(this).logAction("点击分享到WhatsApp_1", "已下载状态详情页");
                            FlagStore.setFlag("download_details_click_whatsapp_share");
                        }
                        AnalyticsLogger.getInstance(this).logStringEvent("已保存状态详情页", "点击", "分享到WhatsApp");
                        break;

                }
                break;
        }
    }

    /**
     * 分享文件
     * @param toWhatsApp true 时分享到WhatsApp，否则调用系统分享
     */
    public final void share(boolean toWhatsApp) {
        if (toWhatsApp) {
            ArrayList<Uri> uris = new ArrayList<>();
            File file = new File(mediaBean.getAbsolutePath());
            Uri uri;
            // From Android N on, a FileProvider content URI with authority package name plus
            // ".FileProvider" is used; older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            uris.add(uri);
            ShareHelper.shareMultipleToWhatsApp(this, uris, null);
        } else {
            ShareHelper.shareImageFile(this, mediaBean.getAbsolutePath());
        }
    }

    /**
     * Generic wrapper whose return type is inferred from the assignment, so the calls in initViews
     * need no casts.
     */
    public final <T extends View> T findView(int id) {
        return findViewById(id);
    }
}
