/*
 * Feeds a pager of full-screen images built from DownloadInfo entries, with each row loading one
 * file path into an ImageView. The entries are copied into the adapter's own list at construction
 * and are not changed afterwards. The hosting activity supplies the inflater until detach clears
 * it.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.glide.ImageDownloader;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.ImgPagerActivity;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {

    public final ArrayList<DownloadInfo> items = new ArrayList<>();

    /**
     * Stored by setPosition and returned by getPosition only; it is separate from the position
     * RecyclerView passes to onBindViewHolder.
     */
    public int position;
    public ImgPagerActivity activity;


    public ImagePagerAdapter(ImgPagerActivity activity,
                             List<DownloadInfo> items) {
        this.items.addAll(items);
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        DownloadInfo item = items.get(position);
        // Paths ending in ".gif" load as animated GIFs with an image placeholder. The check is
        // case-sensitive, so ".GIF" takes the static path.
        if (item.getAbsolutePath().endsWith(".gif")) {
            ImageDownloader.getInstance().loadGifImage(item.getAbsolutePath(), holder.image, R.drawable.placeholder_image);
        } else {
            ImageDownloader.getInstance().loadImageWithListener(
                    holder.image, item.getAbsolutePath());
        }

    }

    public int getPosition() {
        return position;
    }

    @Override
    public ImagePagerAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation needs activity, so views must not be created after detach.
        View v = LayoutInflater.from(activity).inflate(R.layout.item_img_pager, parent, false);
        return new ImagePagerAdapter.ImageViewHolder(v);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

    }
}
