/*
 * Shows a status list as one flat list of DownloadInfo rows, where each row's stored type picks
 * its layout: 1 is a promoted link row, 60 a header with a clear action, 61 a "more" marker, 90 a
 * footer whose link calls Navigator.openWhatsApp, and any other type a media tile. Callers fill
 * the list with setItems, then add or remove header, footer, marker and promoted rows through
 * methods that each scan items for the first row of a given type. Edit mode is shared state: a
 * long press or startEditMode turns it on, tile taps then toggle checked flags instead of opening,
 * and endEditMode clears those flags with "hideEdit" partial refreshes. Save buttons take their
 * icon from a file in the app folder, the stored download status, or a LitePal query for saved
 * guide rows, and clicks go to ItemListener or RecommendListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AnalyticsLogger;
import app.ads.LinkOpener;
import app.glide.ImageDownloader;
import app.model.PagedResult;
import app.status.fragment.StatusPagerFragment;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.Navigator;
import app.util.ThrottledClickListener;
import app.util.ToastHelper;

import flags.FlagStore;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.DownloadNativeInfo;
import com.pririrel.statussaver.view.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * RecyclerView adapter with mixed view types; items is public and is changed directly by the
 * methods below, so each change needs a notify call before the list redraws.
 */
public class StatusAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both the item count and the view types come from this list, and its positions are adapter
     * positions: header, marker, footer and promoted rows shift the media rows, so with a header
     * at 0 the first media tile is at 1.
     */
    public ArrayList<DownloadInfo> items = new ArrayList<>();
    public ItemListener itemListener;
    /**
     * The click, long-press, save and share listeners read this when they fire, not when they are
     * bound, so changing it affects the next tap without a rebind.
     */
    public boolean editMode = false;

    public Context context;
    /**
     * Set by addHeaderItem and cleared by removeHeaderItem; addDownloadedItem reads it to choose
     * where the promoted row goes.
     */
    public boolean hasHeader;
    /**
     * setItems and releaseNativeAds destroy each entry before they clear the list.
     */
    public ArrayList<DownloadNativeInfo> nativeAds;
    /**
     * Filled by startEditMode and emptied by endEditMode; taps in edit mode change only each
     * item's checked flag and report through onItemSelected, so this list does not change.
     */
    public ArrayList<DownloadInfo> checkedItems = new ArrayList<>();
    /**
     * Has no setter in this class; it is assigned directly, and recommended tiles call it for
     * their download, share and tile taps.
     */
    public RecommendListener recommendListener;
    public CountListener countListener;

    public StatusAdapter2(Context context){
        // Only the application context is kept, and inflation, image loading and Navigator below
        // all use it rather than the context passed in.
        this.context = context.getApplicationContext();
        nativeAds = new ArrayList<>();
    }

    /**
     * Counts rows whose file type is 888 or 999 whatever their source, so recommended tiles are
     * included, unlike countImageItems and countVideoItems; for example two 888 rows, one 999 row
     * and a header give 3. Nothing is reported when no CountListener is set.
     */
    public void notifyCountListener() {
        int mediaCount = 0;

        for (DownloadInfo item : items){ // 统计图片和视频
            if (item.getFileType() == 888 || item.getFileType() == 999) {
                mediaCount++;
            }
        }
        if (countListener != null) {
            countListener.onCountChanged(mediaCount);
        }
    }
    /**
     * Counts type-2 rows that are not from status_recommend, the same filter startEditMode uses to
     * pre-check rows, so right after startEditMode this equals checkedItems.size().
     */
    public int countSelectable() {
        int count = 0;
        for (DownloadInfo item : items) {
            if (item.getType() == 2 && !"status_recommend".equals(item.getSource())) {
                count++;
            }
        }
        return count;
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Clamps the position into 0..size-1 before reading, so -1 reads row 0 and size+2 reads
        // the last row; the row's own type field is returned unchanged, and onCreateViewHolder
        // maps it to a holder.
        if (position < 0) {
            position = 0;
        } else if (position >= items.size()) {
            position = items.size() - 1;
        }
        return items.get(position).getType();
    }

    // 返回类型为61的项之后的所有项

    public List<DownloadInfo> getItemsAfterMarker() {
        // Collects the rows that follow the first type-61 row; with no marker, or a marker in the
        // last place, the result is empty. For rows [60, a, 61, b, c] it returns [b, c].
        List<DownloadInfo> result = new ArrayList<>();
        int markerIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 61) {
                markerIndex = i;
                break;
            }
        }
        if (markerIndex >= 0                               ) {
            // addAll copies the elements out of the subList view, so later changes to items do not
            // alter the returned list.
            result.addAll(items.subList(markerIndex + 1, items.size()));
        }
        return result;
    }

    public ArrayList<DownloadInfo> getCheckedItems() {
        // Returns the live list, not a copy, so callers see later startEditMode and endEditMode
        // changes and can also change the adapter's list.
        return checkedItems;
    }

    public int countVideoItems() {
        int count = 0;
        // Counts rows with file type 999 outside status_recommend; an empty list returns 0 at
        // once.
        if (items.size() == 0) {
            return 0;
        }
        // 注意视频项只有 fileType = 999 计数
        for (DownloadInfo item : items) {
            if (item.getFileType() == 999 && !"status_recommend".equals(item.getSource())) {
                count++;
            }
        }
        return count;
    }

    public boolean isEditMode() {
        return editMode;
    }

    // 删除footer
    public void removeFooterItem() {
        // Removes only the first type-90 row; the full refresh runs even when no footer is found.
        int adPosition = -1;
        // 遍历列表，找到第一个类型为90的位置
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 90) {
                adPosition = i;
                break;
            }
        }
        // 如果找到了，删除该项
        if (adPosition >= 0) {
            items.remove(adPosition);
        }
        notifyDataSetChanged();
    }

    public void removeTypeThreeItem() {
        int index = -1;

        // 找到类型为3的项的位置
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 3) {
                index = i;
                break;
            }
        }

        // 删除找到的项，并刷新RecyclerView
        if (index >= 0) {
            // Unlike the other removals, this sends a removal notice plus a range change for the
            // rows that shifted; for example, removing index 4 out of 10 rows notifies positions 4
            // through 8, a count of 5, so they rebind.
            items.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, items.size() - index);
        }
    }

    // 删除emptyview
    public void removeItemsAfterMarker() {
        // Drops the first type-61 row and every row after it, so any media rows placed after the
        // marker are removed as well. With no marker nothing changes and no refresh is sent.
        int markerIndex = -1;
        // 遍历列表，找到类型为61的位置
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 61) {
                markerIndex = i;
                break;
            }
        }
        // 如果找到了，删除该位置及之后的所有项
        if (markerIndex >= 0                                                            ) {
            List<DownloadInfo> subList = items.subList(markerIndex, items.size());
            items.removeAll(subList);
            notifyDataSetChanged(); // 通知适配器数据集已更改
        }
    }

    // 删除头部标题
    public void removeHeaderItem() {
        // hasHeader is cleared even when no type-60 row exists, so addDownloadedItem then inserts
        // at index 2.
        int headerPosition = -1;
        // 遍历列表，找到第一个HEADER的位置
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 60) {
                headerPosition = i;
                break;
            }
        }
        // 如果找到了，删除该项
        if (headerPosition >= 0) {
            items.remove(headerPosition);
        }
        // 更新标记位
        this.hasHeader = false;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload this falls back to the full bind. Payloads come from endEditMode
        // ("hideEdit") and updateItemStatus ("refreshItem"); this path does not check which one
        // arrived and reapplies the download button and, for non-recommended tiles, the check icon
        // from the item's state.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // Only media tiles are rebound partially; other holder types keep what they were last
        // bound with.
        if (holder instanceof MediaHolder) {
            final MediaHolder mediaHolder = (MediaHolder) holder;
            DownloadInfo info = items.get(position);
            if ("guide".equals(info.getSource())){
                mediaHolder.downloadButton.clearAnimation();
                // The query is not limited to this item: one saved guide row in the table marks
                // every guide tile as saved.
                List<DownloadInfo> dbInfo = LitePal.where("downloadStatus =? and Source = ?", "over","guide").find(DownloadInfo.class);
                if (dbInfo != null && dbInfo.size() > 0){
                    mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                    mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ToastHelper
                                    .showToastResId(R.string.status_downloaded_tips);
                        }
                    });
                }else {
                    mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status);
                    mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // The tap stamps the current time and persists the item through
                            // LitePal, then swaps the icon at once without a rebind.
                            info.setCompleteTime(System.currentTimeMillis());
                            info.save();
                            mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                            ToastHelper
                                    .showToastResId(R.string.status_saved_tips);
                        }
                    });

                }
                if (info.isChecked()) {
                    mediaHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.checkIcon.setVisibility(View.GONE);
                }

            } else if ("status_recommend".equals(info.getSource())) {
                // 推荐item 处理下针对 逻辑和UI变化
                if("download".equals(info.getDownloadStatus())){
                    // While the status is "download" the button shows a spinning loader and its
                    // tap does nothing; when it is "over" the spin stops and taps show the
                    // already-saved toast. Any other status leaves the button as it was last
                    // bound.
                    mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
// do nothing
                        }
                    });
                    mediaHolder.downloadButton.setImageResource(R.drawable.pg_spinloader);
                    // The animation is loaded from MApp's application context; the clearAnimation
                    // calls in the other branches stop it when the row is rebound.
                    Animation animation = AnimationUtils.loadAnimation(MApp.getAppContext(), R.anim.round_spin_2);

                    mediaHolder.downloadButton.startAnimation(animation);
                }
                else if ("over".equals(info.getDownloadStatus())){
                    mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ToastHelper
                                    .showToastResId(R.string.status_downloaded_tips);
                        }
                    });
                    mediaHolder.downloadButton.clearAnimation();
                    mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                }

            } else {
                // 状态页其他item 处理
                mediaHolder.downloadButton.clearAnimation();
                // A file with this name in the app folder and nonzero length marks the tile saved
                // and sets its status to over; an empty or missing file shows the save icon and
                // leaves the status and click listener as they were.
                File file = new File(FileUtils.getInstance().getAppFolder(), info.getFileName());
                if (file.exists() && file.length()>0) {
                    mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ToastHelper
                                    .showToastResId(R.string.status_downloaded_tips);
                        }
                    });
                    mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                    info.setDownloadStatus("over");
                }else {
                    mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status);

                }
                if (info.isChecked()) {
                    mediaHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.checkIcon.setVisibility(View.GONE);
                }

            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Maps row types to layouts: 1 promoted row, 60 header, 61 more marker, 90 footer; every
        // other type, 2 and 3 included, gets a media tile.
        if (viewType == 1) {
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_whatsapp_extend, parent, false));
        } else if (viewType == 60) {
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_status_header, parent, false));

        } else if (viewType == 61) {
            return new MoreHolder(LayoutInflater.from(context).inflate(R.layout.item_empty_status, parent, false));
        } else if (viewType == 90) {
            return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_more_status, parent, false));
        } else {
            return new MediaHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
        }
    }

    // startEditMode
    public void startEditMode() {
        // Each type-2 row outside status_recommend is checked and collected, so all selectable
        // tiles start out selected; rows of other types keep their checked flag.
        editMode = true;
        // clear checked items
        checkedItems.clear();
        for (DownloadInfo item : items) {
            if (item.getType() == 2 && !"status_recommend".equals(item.getSource())) {
                item.setChecked(true); // 在编辑模式下，将所有图片和视频的checked状态设置为true
                checkedItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    // 添加状态页真实数据
    public void setItems(List<DownloadInfo> itemsWhatsApp) {
        // 初始化
        if (items != null) {
            // Native ads held from earlier are destroyed before both lists are cleared.
            for (DownloadNativeInfo nativeAd : nativeAds) {
                nativeAd.destroy();
            }
            nativeAds.clear();
            items.clear();
        }
        // 根据现有列表和其他所需逻辑处理
        if (itemsWhatsApp != null && itemsWhatsApp.size() > 0 && items != null) {
            // Fewer than 7 rows get a header first and are then inserted after it at index 1, so 3
            // rows become [header, r1, r2, r3]; 7 or more go in with no header. hasHeader is not
            // reset here, so on that path it keeps whatever an earlier call left. Null or empty
            // input leaves the list empty.
            if (itemsWhatsApp.size() < 7) {
                addHeaderItem(); // 少于7条时添加头部
                items.addAll(1, itemsWhatsApp); // 从索引1开始插入,放到头部标题后了
            } else {
                items.addAll(itemsWhatsApp);
            }
        }
        notifyDataSetChanged();
        // The count is sent after the refresh and is taken from the new rows.
        notifyCountListener();
    }


    // 在列表开头添加头部标题
    public final void addHeaderItem() {
        // 检查列表开头是否已经是头部
        if (items.size() > 0 && items.get(0).getType() == 60) {
            return; // 如果已经存在HEADER，就不添加了
        }
        // 在指定位置的前面添加新的header项
        DownloadInfo headerItem = new DownloadInfo();
        headerItem.setType(60);
        items.add(0, headerItem); // 放到状态列表的开头
        // 更新标记位
        this.hasHeader = true;
        notifyDataSetChanged();
    }

    public void releaseNativeAds() {
        // Returns early on null or empty; otherwise destroys each ad and empties the list, leaving
        // items untouched.
        if (nativeAds == null || nativeAds.size() == 0) {
            return;
        }
        for (DownloadNativeInfo nativeAd : nativeAds) {
            nativeAd.destroy();
        }
        nativeAds.clear();
    }

    // 编辑模式终点
    public void endEditMode() {
        // Only rows that are checked, of type 2 and outside status_recommend are unchecked, each
        // with a "hideEdit" partial refresh that reapplies its check icon; no full refresh
        // follows. checkedItems and editMode are reset after the loop.
        for (int i = 0; i < items.size(); i++) {
            DownloadInfo item = items.get(i);
            if (item.isChecked() && item.getType() == 2 && !"status_recommend".equals(item.getSource())) { // 只处理状态图片和视频
                item.setChecked(false); // 退出编辑模式时，将所有图片和视频的checked状态设置为false
                notifyItemChanged(i, "hideEdit"); // 通知适配器该位置的数据已经更改,需要执行部分刷新
            }
        }
        checkedItems.clear();
        editMode = false;
    }

    /**
     * Skips status_recommend rows first, then counts file type 888; for example rows 888, 888
     * (recommended) and 999 give 1.
     */
    public int countImageItems() {
        int count = 0;

        if (items.size() == 0) {
            return 0;
        }
        for (DownloadInfo item : items) {
            if ("status_recommend".equals(item.getSource())) {
                continue;
            }
            if (item.getFileType() == 888) {
                count++;
            }
        }
        return count;
    }

    public void addDownloadedItem(PagedResult.PagedItem info) {
        // Null input adds nothing, and neither does any call after a promoted row has been tapped,
        // since that tap sets promoClicked.
        if (info == null) {
            return;
        }
        if (StatusPagerFragment.promoClicked) {
            return;
        }

        // The first type-1 row is taken out first, so repeated calls replace the promoted row
        // instead of stacking a new one each time.
        DownloadInfo remove = null;
        for (DownloadInfo item : items) {
            if (item.getType() == 1) {
                remove = item;
                break;
            }
        }

        if (remove != null) {
            items.remove(remove);
        }

        // Maps the PagedItem's thumb to url, its subtitle to file name and its title to thumb; the
        // binder shows the file name as the title, loads the thumb as the image and opens the url
        // on tap.
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setType(1);
        downloadInfo.setUrl(info.getThumb());
        downloadInfo.setFileName(info.getSubtitle());
        downloadInfo.setThumb(info.getTitle());

        // 行为-> 互推-> 展示成功
        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("互推统计", "图标", "展示成功");
        // With a header, the row lands at index 3, after the header and two items. Without one, it
        // lands at index 2. A shorter list gets it at its end.
        if (this.hasHeader) {
            // 有头部时插入到索引3
            items.add(Math.min(3, items.size()), downloadInfo);
        } else {
            items.add(Math.min(2, items.size()), downloadInfo);
        }
        notifyDataSetChanged();
    }


    // 添加底部footer
    public void addFooterItem() {

        // 首先尝试找到并删除已经存在的footer
        int footerPosition = -1;
        // Removing the first existing footer and adding it again keeps one footer that follows the
        // marker: it goes just before the first type-61 row, or at the end when there is none, so
        // [a, b, 61, c] becomes [a, b, 90, 61, c].
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 90) {
                footerPosition = i;
                break;
            }
        }
        if (footerPosition >= 0) {
            items.remove(footerPosition);
            footerPosition = -1; // 重置，避免后续逻辑错误
        }

        // 找到新的插入位置
        int headerMoreIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 61) {
                headerMoreIndex = i;
                break;
            }
        }

        // 创建并插入新的footer
        DownloadInfo footerItem = new DownloadInfo();
        footerItem.setType(90);
        if (headerMoreIndex < 0                         ) {
            items.add(footerItem); // 直接添加到末尾
        } else {
            items.add(headerMoreIndex, footerItem); // 添加到类型61的项之前
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Branches on the row's stored type, the same field getItemViewType returns, so each cast
        // below matches the holder onCreateViewHolder built. Type 90 needs no binding because
        // FooterHolder sets its link listener in its constructor.
        final DownloadInfo info = items.get(position);
        if (info.getType() == 1) {// 应用内互推
            ItemHolder promoHolder = (ItemHolder) holder;
            // The promoted row loads the item's thumb field as its image and shows the file name
            // field as its title.
            ImageDownloader.getInstance().loadImageWithPlaceholder(context,
                    info.getThumb(), promoHolder.thumb, R.drawable.drawable_placeholder);
            promoHolder.title.setText(info.getFileName());
            // A click opens the link, drops this row and sets promoClicked, so addDownloadedItem
            // adds no further promoted row.
            holder.itemView.setOnClickListener(new ThrottledClickListener() { // 互推 点击后移除
                @Override
                public void onThrottledClick(View v) {
                    StatusPagerFragment.promoClicked = true;
                    LinkOpener.open(context, info.getUrl());
                    items.remove(info);
                    notifyDataSetChanged();
                    // 行为-> 互推-> 点击
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("互推统计", "图标", "点击");
                }
            });
        } else if (info.getType() == 60) { // 清空历史
            ((HeaderHolder) holder).label.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Header and marker taps call itemListener directly, so it must be set before
                    // these rows can be tapped.
                    itemListener.onClearClick();
                }
            });

        } else if (info.getType() == 61) { // 更多状态item
            ((MoreHolder) holder).label.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    itemListener.onMoreClick();
                }
            });
        }  else if (info.getType() == 90) {
        } else {
            // 推荐item UI 处理
            if ("status_recommend".equals(info.getSource())) { // 推荐item 处理下针对 逻辑和UI变化
                // Recommended tiles always show the video icon and never the check icon, and their
                // download and share taps go to recommendListener.
                final MediaHolder recommendHolder = (MediaHolder) holder;
                recommendHolder.checkIcon.setVisibility(View.GONE);
                recommendHolder.videoIcon.setVisibility(View.VISIBLE);
                recommendHolder.itemView.setOnClickListener(null);
                ImageDownloader.getInstance().loadImageWithPlaceholder(context,
                        info.getThumb(), recommendHolder.thumb, R.drawable.drawable_placeholder);
                recommendHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        recommendListener.onRecommendDownloadClick(info);
                    }
                });
                recommendHolder.shareButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        recommendListener.onRecommendShareClick(info);
                    }
                });
                boolean exists;
                // For a name that does not end in .mp4, the saved copy is looked up under the name
                // plus .mp4: "abc" checks "abc.mp4", while "abc.mp4" checks itself.
                if (!info.getFileName().endsWith(".mp4")) { // 图片View
                    // 判断文件是否存在
                    exists = new File(FileUtils.getInstance().getAppFolder(), info.getFileName() + ".mp4").exists();
                } else {  //视频View
                    // 判断文件是否存在
                    exists = new File(FileUtils.getInstance().getAppFolder(), info.getFileName()).exists();
                }

                // A saved copy replaces the download listener set above with the already-saved
                // toast and marks the item over; otherwise the recommendListener download tap
                // stays in place.
                if (exists) {
                    recommendHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ToastHelper
                                    .showToastResId(R.string.status_downloaded_tips);
                        }
                    });
                    recommendHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                    info.setDownloadStatus("over");
                } else {
                    recommendHolder.downloadButton.setImageResource(R.drawable.icon_save_status);
                }
                // 修改点击事件
                recommendHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The list passed on holds only the rows after the marker, so the position
                        // is this tile's index in that copy, or -1 if the tile is not among them.
                        ArrayList<DownloadInfo> downloadInfos = new ArrayList<>(getItemsAfterMarker());
                        int clickPosition = downloadInfos.indexOf(info);
                        recommendListener.onRecommendItemClick(downloadInfos, clickPosition);
                    }
                });

            } else { // 状态页其他item 处理
                final MediaHolder mediaHolder = (MediaHolder) holder;
                mediaHolder.itemView.setOnClickListener(null);

                // The video badge follows the file name's .mp4 suffix, not the file type field.
                if (info.getFileName().endsWith(".mp4")) {
                    mediaHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.videoIcon.setVisibility(View.GONE);
                }

                ImageDownloader.getInstance().loadImageWithPlaceholder(context,
                        info.getThumb(), mediaHolder.thumb, R.drawable.drawable_placeholder);

                if (info.isChecked()) {
                    mediaHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.checkIcon.setVisibility(View.GONE);
                }

                // Guide tiles are first shown as saved here; the LitePal check further down then
                // sets the icon and listener again.
                if ("guide".equals(info.getSource())) {
                    mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ToastHelper
                                    .showToastResId(R.string.status_downloaded_tips);
                        }
                    });
                    mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                    info.setDownloadStatus("over");
                }else{
                    // 判断文件是否存在
                    if (!new File(FileUtils.getInstance().getAppFolder(), info.getFileName()).exists()) {
                        if("over".equals(info.getDownloadStatus())){
                            mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    ToastHelper
                                            .showToastResId(R.string.status_downloaded_tips);
                                }
                            });
                            mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                            info.setDownloadStatus("over");
                        }else {
                            mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status);

                        }
                    } else {
                        mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                ToastHelper
                                        .showToastResId(R.string.status_downloaded_tips);
                            }
                        });
                        mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                        info.setDownloadStatus("over");
                    }

                }
                // 长按视频预览小图
                mediaHolder.itemView.setOnLongClickListener(v -> {
                    // A long press too soon after another tap is not consumed; otherwise it is
                    // consumed, and it starts edit mode only when edit mode is off and a listener
                    // is set, checking this tile and reporting it as selected.
                    if (CommonUtils.isTapTooSoon()) {
                        return false;
                    }
                    if (!editMode && itemListener != null) {
                        editMode = true; // 启动编辑模式
                        info.setChecked(true);
                        mediaHolder.checkIcon.setVisibility(View.VISIBLE);
                        itemListener.onItemSelected(info, mediaHolder.checkIcon.getVisibility() == View.VISIBLE);
                    }
                    return true;
                });
                // 点击视频预览小图
                mediaHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // In edit mode a tap flips this tile's checked flag and icon and reports
                        // the new state; outside it the whole list and the position captured at
                        // bind time go to onItemsClick, so that position counts header, marker and
                        // promoted rows too.
                        if (itemListener != null) {
                            if (editMode) {
                                if (info.isChecked()) {
                                    info.setChecked(false);
                                    mediaHolder.checkIcon.setVisibility(View.GONE);
                                } else {
                                    info.setChecked(true);
                                    mediaHolder.checkIcon.setVisibility(View.VISIBLE);
                                }
                                itemListener.onItemSelected(info, mediaHolder.checkIcon.getVisibility() == View.VISIBLE);
                            } else {
                                itemListener.onItemsClick(items, position);
                                // 行为-> 状态页 -> 点击查看
                                if (!FlagStore.isFlagSet("main_view_status")) {
                                    AnalyticsLogger.getInstance(MApp.getAppContext())
                                            .logStringEvent("点击查看" + "status_1", info.getFileTypeName(),
                                            "新状态页");
                                    FlagStore.setFlag("main_view_status");
                                }
                            }
                        }
                    }
                });
                // Set after the state block above, this is the listener a non-guide tile keeps; it
                // forwards to onDownloadClick only when edit mode is off and a listener is set.
                mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (itemListener != null && !editMode) {
                            itemListener.onDownloadClick(info, v);
                            // 行为-> 状态页 -> 点击保存
                            if (!FlagStore.isFlagSet("main_download_status")) {
                                AnalyticsLogger.getInstance(MApp.getAppContext())
                                        .logLongEvent("点击保存" + "_1", "新状态页", (long) 0);
                                FlagStore.setFlag("main_download_status");
                            }
                        }
                    }
                });
                mediaHolder.shareButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Share follows the same rule as save: it is ignored in edit mode or when
                        // no listener is set.
                        if (itemListener != null && !editMode) {
                            itemListener.onShareClick(info);
                            // 行为-> 状态页 -> 点击WhatsApp分享
                            if (!FlagStore.isFlagSet("main_share_status")) {
                                AnalyticsLogger.getInstance(MApp.getAppContext())
                                        .logLongEvent("点击WhatsApp分享" + "_1", "新状态页", (long) 0);
                                FlagStore.setFlag("main_share_status");
                            }
                        }
                    }
                });
                if ("guide".equals(info.getSource())) {
                    // For guide tiles this lookup decides last: any saved guide row gives the
                    // saved icon and toast; otherwise a tap saves this item and swaps the icon
                    // without a rebind.
                    List<DownloadInfo> dbInfo =
                            LitePal.where("downloadStatus =? and Source = ?",
                                    "over", "guide").find(DownloadInfo.class);
                    if (dbInfo != null && dbInfo.size() > 0) {

                        mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                        mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                ToastHelper
                                        .showToastResId(R.string.status_downloaded_tips);
                            }
                        });
                    } else {
                        mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status);
                        mediaHolder.downloadButton.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                info.setCompleteTime(System.currentTimeMillis());
                                info.save();
                                mediaHolder.downloadButton.setImageResource(R.drawable.icon_save_status2);
                                ToastHelper
                                        .showToastResId(R.string.status_saved_tips);

                            }
                        });

                    }
                }
            }



        }
    }

    public void updateItemStatus(DownloadInfo data) {
        for (int i = 0; i < items.size(); i++) {
            DownloadInfo info = items.get(i);
            // Matches on file name, updates only the first row with that name and skips rows whose
            // name is null, so a data item with a null name matches nothing; the "refreshItem"
            // payload sends the row through the partial bind.
            if (info.getFileName() != null && info.getFileName().equals(data.getFileName())) {
                info.setDownloadStatus(data.getDownloadStatus());
                notifyItemChanged(i, "refreshItem");
                break;
            }
        }
    }

    public void setEditMode(boolean editMode) {
        // Only sets the flag: no rows are checked or unchecked and nothing is redrawn, unlike
        // startEditMode and endEditMode.
        this.editMode = editMode;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    /**
     * Receives the count worked out in notifyCountListener, which setItems calls after each
     * refresh.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Receives recommended-tile actions; onRecommendItemClick gets the rows after the marker and
     * the tile's index among them.
     */
    public interface  RecommendListener{
        void onRecommendDownloadClick(DownloadInfo item);
        void onRecommendShareClick(DownloadInfo item);
        void onRecommendItemClick(ArrayList<DownloadInfo> items, int position);


    }

    /**
     * Callbacks for regular tiles, the header and the marker; onItemSelected gets the check icon's
     * new visibility as its checked value.
     */
    public interface ItemListener {
        void onItemsClick(ArrayList<DownloadInfo> items, int position);
        void onDownloadClick(DownloadInfo item, View v);
        void onShareClick(DownloadInfo item);
        void onItemSelected(DownloadInfo item, boolean checked);

        void onClearClick();

        void onMoreClick();
    }



    /**
     * Serves both regular and recommended tiles; the five views are looked up once for each
     * inflated view and reused across rebinds.
     */
    public static class MediaHolder extends RecyclerView.ViewHolder {
        public SquareImageView thumb;
        public ImageView shareButton;
        public ImageView downloadButton;
        public ImageView videoIcon;
        public ImageView checkIcon;

        public MediaHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            videoIcon = itemView.findViewById(R.id.videoIcon);
            checkIcon = itemView.findViewById(R.id.checkIcon);
            shareButton = itemView.findViewById(R.id.shareButton);
            downloadButton = itemView.findViewById(R.id.downloadButton);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public HeaderHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tvStatusHeader);
            // The header label is made visible whatever visibility the layout gives it.
            label.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Like FooterHolder and ItemHolder this is an inner, non-static class, so each instance holds
     * a reference to the adapter.
     */
    public class MoreHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public MoreHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tvEmptyHeader);
        }
    }

    public class FooterHolder extends RecyclerView.ViewHolder {
        public TextView linkView;

        public FooterHolder(View itemView) {
            super(itemView);
            linkView = itemView.findViewById(R.id.link_whatsapp);

            // Set once here instead of in onBindViewHolder, so recycled footers keep it; each tap
            // logs an event, logs the first-time event once per flag, then opens the app with the
            // adapter's application context.
            linkView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // 行为 -> PT布局 -> 状态页跳转_whatsapp
                    if (!FlagStore.isFlagSet("pt_click_go_whatsapp")) {
                        AnalyticsLogger.getInstance(MApp.getAppContext())
                                .logAction("点击观看更多状态" + "_1", "新状态页_1");
                        FlagStore.setFlag("pt_click_go_whatsapp");
                    }
                    AnalyticsLogger.getInstance(MApp.getAppContext())
                            .logStringEvent("新状态页", "点击", "打开WhatsApp");
                    Navigator.openWhatsApp(StatusAdapter2.this.context);
                }
            });
        }
    }

    /**
     * Promoted-row views; the binder fills the image from the item's thumb field and the title
     * from its file name.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        public ImageView thumb;
        public TextView title;

        public ItemHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);

        }
    }

}
