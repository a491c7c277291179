/*
 * Shows saved favorite statuses in a RecyclerView, with one row per FavoriteInfo holding a rounded
 * thumbnail, tag text and share, WhatsApp and favorite buttons. Callers fill the adapter through
 * replaceFavorites or appendFavorites. Both change the single favorites list that binding, item
 * counts and removal all read. Row taps go to a FavoriteListener. Tapping the favorite button
 * first drops the row from the list, then deletes it from FavoriteDao as a background task, and
 * only then informs the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.glide.ImageDownloader;
import app.util.FavoriteDao;
import app.util.ThreadHelper;
import app.util.ThrottledClickListener;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.FavoriteInfo;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

    /**
     * Backing list for every row. It is public and getFavorites returns it directly, so any
     * outside change must be followed by a notify call to keep the RecyclerView in step.
     */
    public ArrayList<FavoriteInfo> favorites = new ArrayList<>();


    public FavoriteListener listener;

    public Context context;

    public FavoriteAdapter(Context context, FavoriteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted here, so rows of type 1 and type 2 get the same layout.
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_status, parent, false);
        return new FavoriteViewHolder(view);
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
        // A null listener also drops the context reference, which is used for inflation and image
        // loading.
        if (listener == null) {
            context = null;
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Only type 1 maps to view type 1; every other type, for example 0 or 3, maps to 2.
        if(favorites.get(position).getType() != 1){
            return 2;
        }else{
            return 1;
        }
    }

    public void replaceFavorites(List<FavoriteInfo> favorites) {
        // The list is cleared and refilled in place rather than replaced, so references obtained
        // from getFavorites stay valid; the whole view is then redrawn.
        this.favorites.clear();
        this.favorites.addAll(favorites);
        notifyDataSetChanged();
    }

    public void appendFavorites(List<FavoriteInfo> favorites) {
        // Null or empty input returns without any notify call.
        if (favorites == null || favorites.size() < 1) {
            return;
        }
        // The old size is the first new index: with 4 rows and 3 appended, rows 4 to 6 are
        // reported as inserted.
        int prev = this.favorites.size();
        this.favorites.addAll(favorites);
        notifyItemRangeInserted(prev, favorites.size());
    }

    public ArrayList<FavoriteInfo> getFavorites() {
        return favorites;
    }


    public final void removeFavoriteByUrl(FavoriteInfo fav) {
        int index = -1;
        // The loop does not stop at a match, so when several entries share the URL the last one is
        // removed. Entries with a null URL are skipped.
        for (int i = 0; i < favorites.size(); i++) {
            FavoriteInfo f = favorites.get(i);
            if (f == null || f.getUrl() == null) {
                continue;
            }
            if (f.getUrl().equals(fav.getUrl())) {
                index = i;
            }
        }

        // With no matching URL, nothing is removed from the list or from FavoriteDao.
        if (index == -1) {
            return;
        }

        favorites.remove(index);
        notifyItemRemoved(index);
        // Rebinding every row from index onward refreshes the positions captured by their click
        // listeners, which otherwise keep their pre-removal values.
        notifyItemRangeChanged(index, favorites.size());
        // The list and display change first; the database delete then runs on the deferred manager
        // without being waited for.
        ThreadHelper.getDeferredManager().when(() -> {
            FavoriteDao.deleteFavorite(fav);
        });
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        FavoriteInfo info = favorites.get(position);
        ImageDownloader.getInstance().loadRoundedImageWithPlaceholder(
                context, info.getThumb(), holder.thumbnail, 8, R.drawable.placeholder_video
        );
        holder.tagText.setText(info.getTag());

        // The click passes the whole live list together with the position captured at bind time.
        holder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (listener != null) {
                    listener.onItemClick(favorites, position);
                }
            }
        });

        holder.shareButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (listener != null) {
                    listener.onShareClick(info);
                }
            }
        });

        holder.whatsappButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (listener != null) {
                    listener.onShareWhatsAppClick(info);
                }
            }
        });

        // Removal happens whether or not a listener is set; the listener is told only afterwards.
        holder.favoriteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                removeFavoriteByUrl(info);
                if (listener != null) {
                    listener.onFavoriteClick(info);
                }

            }
        });
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public TextView tagText;
        public ImageView shareButton;
        public ImageView favoriteButton;
        public ImageView whatsappButton;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            LinearLayout tagWrapper = itemView.findViewById(R.id.tag_wrapper);
            ImageView badgeView = itemView.findViewById(R.id.badge);
            tagText = itemView.findViewById(R.id.tag);
            shareButton = itemView.findViewById(R.id.share_button);
            // The favorite toggle uses the layout's download_button view.
            favoriteButton = itemView.findViewById(R.id.download_button);
            whatsappButton = itemView.findViewById(R.id.whatsapp_button);
        }
    }

    /**
     * Callbacks for row actions; onItemClick receives the adapter's own list, not a copy.
     */
    public interface FavoriteListener {

        void onShareClick(FavoriteInfo info);

        void onShareWhatsAppClick(FavoriteInfo info);

        void onFavoriteClick(FavoriteInfo info);

        void onItemClick(ArrayList<FavoriteInfo> image_list, int position);
    }
}
