/*
 * Shows saved downloads in a RecyclerView with two kinds of row, chosen by each item's type. Type
 * 22 is a header whose text forwards clicks to onHeaderClick, and every other type is a media row
 * with a thumbnail, a tag and share buttons. Clicks go through throttled listeners to the
 * ActionListener, and each callback is skipped while the listener is null. The public mutators
 * replace the items, append to them or insert one item at the top, and each of them redraws the
 * whole list. releaseNativeAds and replaceItems destroy every entry in nativeAds and then empty
 * it.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.glide.ImageDownloader;
import app.util.ThrottledClickListener;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.DownloadNativeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArrayList<DownloadInfo> items = new ArrayList<>();
    public ActionListener listener;
    /**
     * Entries are destroyed one by one and the list is then cleared, both by releaseNativeAds and
     * before replaceItems swaps the items.
     */
    public ArrayList<DownloadNativeInfo> nativeAds;

    public DownloadAdapter(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        nativeAds = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clamps the position into the list bounds before reading, so -1 reads item 0 and a position
     * past the end reads the last item. The returned type is what onCreateViewHolder switches on
     * to pick a layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 0) {
            position = 0;
        } else if (position >= items.size()) {
            position = items.size() - 1;
        }
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final DownloadInfo info = items.get(position);
        // A null entry leaves the holder as it is, still showing whatever its previous item bound.
        if (info == null) {
            return;
        }
        // The cast relies on onCreateViewHolder having built a HeaderViewHolder for the same type,
        // since both treat 22 as the header.
        if (info.getType() == 22) {
            ((HeaderViewHolder) viewHolder).headerText.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (listener == null) {
                        return;
                    }
                    listener.onHeaderClick();
                }
            });
        } else {
            // Made visible on every bind, with the item's tag shown after a hash sign.
            ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
            itemHolder.tagView.setVisibility(View.VISIBLE);
            itemHolder.tagView.setText("#" + info.getTag());
            itemHolder.whatsappButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (listener != null) {
                        // Reads the list at click time using the position captured at bind, while
                        // the other buttons pass the info object captured at bind.
                        listener.onWathsappShareClick(items.get(position));
                    }
                }
            });
            itemHolder.facebookButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (listener != null) {
                        listener.onFbShareClick(info);
                    }
                }
            });
            // Picks the thumbnail: type 3 gets a fixed gif icon. Otherwise a stored thumb string
            // is loaded when it is non-empty, or the file at the item's absolute path is loaded
            // instead, each with a placeholder image.
            if (info.getType() == 3) {
                itemHolder.thumbView.setImageResource(R.drawable.wa_save_gif_icon);
            } else if (TextUtils.isEmpty(info.getThumb())) {
                // Passing the path through File.getAbsolutePath resolves a relative path against
                // the working directory before it is loaded.
                File file = new File(info.getAbsolutePath());
                ImageDownloader.getInstance().loadImageWithPlaceholder(context, file.getAbsolutePath(), itemHolder.thumbView, R.drawable.image_placeholder);
            } else {
                ImageDownloader.getInstance().loadImageWithPlaceholder(context, info.getThumb(), itemHolder.thumbView, R.drawable.image_placeholder);
            }
            // A file type of 999 shows the video icon and any other value hides it. Setting it
            // both ways matters because a recycled holder may still show the icon from an earlier
            // item.
            if (999 == info.getFileType()) {
                itemHolder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.videoIcon.setVisibility(View.GONE);
            }
            itemHolder.thumbView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (listener != null) {
                        // Passes the whole live list, headers included, together with the bound
                        // position, so the receiver can move through all items from that index.
                        listener.onVideoPlay(items, position);
                    }
                }
            });
            itemHolder.shareButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (listener != null) {
                        listener.onShareClick(info);
                    }
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType comes from getItemViewType, and only 22 gets the header layout.
        if (viewType == 22) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.header_download, viewGroup, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_download, viewGroup, false));
        }
    }

    /**
     * Does nothing on a null or empty list; otherwise each ad is destroyed and the list ends up
     * empty.
     */
    public void releaseNativeAds() {
        if (nativeAds == null || nativeAds.size() == 0) {
            return;
        }
        for (DownloadNativeInfo ad : nativeAds) {
            ad.destroy();
        }
        nativeAds.clear();
    }

    /**
     * If the new list or the items list is null, nothing is destroyed or replaced, but the adapter
     * still redraws. Ads are destroyed before the items are swapped.
     */
    public void replaceItems(List<DownloadInfo> downloadInfoList) {
        if (downloadInfoList != null && items != null) {
            for (DownloadNativeInfo ad : nativeAds) {
                ad.destroy();
            }
            nativeAds.clear();
            items.clear();
            items.addAll(downloadInfoList);
        }
        notifyDataSetChanged();
    }

    /**
     * Null or empty input returns without redrawing; otherwise the new items go after the existing
     * ones.
     */
    public void appendItems(List<DownloadInfo> downloadInfoList) {
        if (downloadInfoList == null || downloadInfoList.size() < 1) {
            return;
        }
        items.addAll(downloadInfoList);
        notifyDataSetChanged();
    }

    /**
     * Keeps a header at index 0 in place: when the first item has type 22 the new item goes to
     * index 1, otherwise to index 0. For example, [header, a, b] becomes [header, new, a, b], and
     * [a, b] becomes [new, a, b].
     */
    public void insertItem(DownloadInfo downloadInfo) {
        if (items.size() > 0) {
            if (items.get(0).getType() == 22) {
                items.add(1, downloadInfo);
            } else {
                items.add(0, downloadInfo);
            }
        } else {
            items.add(0, downloadInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts only items of type 2, so type 3 items and headers are not counted. For example, types
     * [22, 2, 3, 2] give 2.
     */
    public int countVideoItems() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 2) {
                count++;
            }
        }
        return count;
    }

    public interface ActionListener {
        void onWathsappShareClick(DownloadInfo info);

        void onFbShareClick(DownloadInfo info);

        void onShareClick(DownloadInfo info);

        void onVideoPlay(ArrayList<DownloadInfo> list, int index);

        void onHeaderClick();
    }

    /**
     * videoIcon is the view with the download tag image id, shown or hidden by file type. The
     * three share buttons each have their own callback.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView videoIcon;
        public ImageView thumbView, shareButton, whatsappButton, facebookButton;
        public TextView tagView;

        public ItemViewHolder(View view) {
            super(view);
            thumbView = view.findViewById(R.id.iv_download_thumb);
            videoIcon = view.findViewById(R.id.iv_download_tag);
            tagView = view.findViewById(R.id.tv_download_tag);
            shareButton = view.findViewById(R.id.btn_download_share);
            whatsappButton = view.findViewById(R.id.btn_download_share_whatsap);
            facebookButton = view.findViewById(R.id.btn_download_share_fb);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerText;

        public HeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.tv_header_description);
        }
    }
}
