/*
 * Shows ImageResult statuses in a RecyclerView and keeps each row's download button in step with
 * the download state. A full bind loads the thumbnail into one of two image views chosen by
 * position and wires five click handlers to StatusClickListener. It also sets the button from
 * whether the saved file exists or the item is the app's current download. updateItem and
 * updateDownloadStatus change one item's status and notify with a payload. That payload sends the
 * redraw through the partial bind, which touches only the download button.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.glide.ImageDownloader;
import app.model.ImageResult;
import app.util.FileUtils;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.model.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusAdapter3 extends RecyclerView.Adapter<StatusAdapter3.ViewHolder> {
    
    /**
     * Read directly by getItemCount and both binds, so a caller that changes it without addItems
     * or replaceItems must post its own notify call, or positions and views drift apart.
     */
    public List<ImageResult> items = new ArrayList<>();
    public StatusClickListener itemClickListener;
    public Context context;
    
    public interface StatusClickListener {
        void onItemClick(ImageResult result);
        void onShareClick(ImageResult result);
        void onWaShareClick(ImageResult result);
        void onFbShareClick(ImageResult result);
        void onDownloadClick(ImageResult result);
    }
    
    public StatusAdapter3(Context context) {
        this.context = context;
    }
    
    /**
     * Appends after the current items and redraws every row rather than only the inserted range.
     */
    public void addItems(List<ImageResult> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * The argument must be a different list object from items: items is cleared first, so passing
     * items itself would leave the adapter empty.
     */
    public void replaceItems(List<ImageResult> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the inflated root take its layout params from it.
        View view = LayoutInflater.from(context).inflate(2131493009, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Matches on dataId equality and updates only the first matching item; with no match nothing
     * is notified. The payload makes RecyclerView call the three-argument onBindViewHolder, so
     * only the download button is redrawn and the thumbnail is not reloaded.
     */
    public void updateItem(ImageResult imageResult) {
        for (int i = 0; i < items.size(); i++) {
            ImageResult result = items.get(i);
            if (result.getDataId().equals(imageResult.getDataId())) {
                result.setDownloadStatus(imageResult.getDownloadStatus());
                notifyItemChanged(i, "refreshItem");
                break;
            }
        }
    }

    /**
     * Matches by substring: the first item, in list order, whose dataId occurs anywhere in the
     * file's absolute path gets the new status. For a path ending in /abc.jpg, an item with dataId
     * abc matches, and so would an earlier item with dataId ab.
     */
    public void updateDownloadStatus(DownloadInfo downloadInfo) {
        for (int i = 0; i < items.size(); i++) {
            ImageResult result = items.get(i);
            if (downloadInfo.getAbsolutePath().contains(result.getDataId())) {
                result.setDownloadStatus(downloadInfo.getDownloadStatus());
                notifyItemChanged(i, "refreshItem");
                break;
            }
        }
    }

    /**
     * 注意P加一个参数局部刷新控件
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) { //payloads作为更新的标识，将要更新的position和payloads传进来
        // Any non-empty payload list takes the short path, whatever objects it holds; an empty
        // list means a full bind, as for a new or recycled row.
        if (payloads.isEmpty()) {
            /** payloads为空时,执行全部绑定流程 */
            onBindViewHolder(holder, position); //为空即直接刷新
        } else {
            ImageResult item = items.get(position);
            holder.downloadButton.setEnabled(false);
            // Statuses are compared by calling equals on the item's own value, so the item must
            // carry a non-null status whenever a payload bind runs; only a status other than over
            // or download enables the button again.
            if (item.getDownloadStatus().equals("over")) {
                holder.downloadButton.setImageResource(2131231300);
                holder.downloadButton.clearAnimation();
            } else if (item.getDownloadStatus().equals("download")) {
                if (holder.downloadButton.getAnimation() != null) {
                    holder.downloadButton.clearAnimation();
                }
                holder.downloadButton.setImageResource(2131231301);
                Animation animation = AnimationUtils.loadAnimation(MApp.getAppContext(), com.pririrel.statussaver.R.anim.round_spin_2);
                holder.downloadButton.startAnimation(animation);
            } else {
                holder.downloadButton.setEnabled(true);
                holder.downloadButton.setImageResource(2131230888);
                holder.downloadButton.clearAnimation();
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Even positions show thumbnailView and odd positions thumbnailAltView, hiding the other
        // with GONE so a recycled holder never shows both; position 4 uses thumbnailView and
        // position 5 thumbnailAltView, each loading the same URL with the same placeholder.
        final ImageResult item = items.get(position);

        // 加载图片
        if (position % 2 == 0) {
            holder.thumbnailView.setVisibility(View.VISIBLE);
            holder.thumbnailAltView.setVisibility(View.GONE);
            ImageDownloader.getInstance().loadImagePlaceholder(context, item.getThumbUrl(), holder.thumbnailView, 2131231284);
        } else {
            holder.thumbnailAltView.setVisibility(View.VISIBLE);
            holder.thumbnailView.setVisibility(View.GONE);
            ImageDownloader.getInstance().loadImagePlaceholder(context, item.getThumbUrl(), holder.thumbnailAltView, 2131231284);
        }

        // Listeners are set again on every full bind so each lambda captures the item now at this
        // position, not the one a recycled holder showed before.
        holder.itemLayout.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        });

        // The item counts as saved when <app folder>/<dataId>.jpg exists. A saved item gets a
        // disabled button and the finished icon, the item downloading a disabled button and a
        // spinner, and any other item no spinner, even on a recycled holder.
        String path = FileUtils.getInstance().getAppFolder() + File.separator + item.getDataId() + ".jpg";
        File file = new File(path);
        holder.downloadButton.setEnabled(!file.exists());
        if (file.exists()) {
            holder.downloadButton.setImageResource(2131231300);
            holder.downloadButton.clearAnimation();
        } else if (item.getDataId().equals(MApp.getInstance().getDownloadingId())) {
            // Writes the status back into the model, so a later payload refresh for this row keeps
            // the spinner instead of falling into the enabled branch.
            item.setDownloadStatus("download");
            holder.downloadButton.setEnabled(false);
            if (holder.downloadButton.getAnimation() != null) {
                holder.downloadButton.clearAnimation();
            }
            holder.downloadButton.setImageResource(2131231301);
            Animation animation = AnimationUtils.loadAnimation(MApp.getAppContext(), com.pririrel.statussaver.R.anim.round_spin_2);
            holder.downloadButton.startAnimation(animation);
        } else {
            holder.downloadButton.setImageResource(2131230888);
            holder.downloadButton.clearAnimation();
        }
        holder.shareButton.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onShareClick(item);
            }
        });

        holder.whatsAppButton.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onWaShareClick(item);
            }
        });

        holder.facebookButton.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onFbShareClick(item);
            }
        });

        holder.downloadButton.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onDownloadClick(item);
            }
        });
    }
    
    /**
     * The click lambdas read the field at click time, so a new listener takes effect on rows
     * already bound without rebinding them.
     */
    public void setItemClickListener(StatusClickListener listener) {
        this.itemClickListener = listener;
    }
    
    /**
     * Non-static, so each holder keeps a reference to the adapter that created it; the views are
     * looked up once in the constructor and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout itemLayout;
        public ImageView thumbnailView;
        public ImageView thumbnailAltView;
        public ImageButton downloadButton;
        public ImageButton shareButton;
        public ImageButton facebookButton;
        public ImageButton whatsAppButton;
        
        public ViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(2131296523);
            thumbnailView = itemView.findViewById(2131296591);
            thumbnailAltView = itemView.findViewById(2131296592);
            downloadButton = itemView.findViewById(2131296539);
            shareButton = itemView.findViewById(2131296541);
            facebookButton = itemView.findViewById(2131296540);
            whatsAppButton = itemView.findViewById(2131296542);
        }
    }
}
