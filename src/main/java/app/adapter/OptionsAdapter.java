/*
 * Shows a list of strings as plain single-line RecyclerView rows and reports taps through
 * OptionListener. The adapter keeps the caller's list itself rather than a copy, so changes to
 * that list appear only after the caller notifies the adapter. Each bound row gets a throttled
 * click listener that looks up the row's position when it is tapped.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ThrottledClickListener;

import java.util.ArrayList;

/**
 * One text row per option. A tap reports the row's index to the listener.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

    public Context context;
    public ArrayList<String> options;
    public OptionListener optionListener;

    public OptionsAdapter(Context context, ArrayList<String> options, OptionListener listener) {
        this.context = context;
        this.options = options;
        this.optionListener = listener;
    }

    public void setOptionListener(OptionListener listener) {
        this.optionListener = listener;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        holder.titleView.setText(options.get(position));
        // A new listener is set on every bind and replaces the one left from the row's earlier
        // position. It asks the holder for its position when tapped rather than capturing
        // position, so the index still holds after items shift. It can be RecyclerView.NO_POSITION
        // (-1) while the row is being removed.
        holder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The listener may be null, and setOptionListener can set or clear it after
                // construction.
                if (optionListener != null) {
                    optionListener.onOptionSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    public interface OptionListener {
        void onOptionSelected(int optionId);

        void onOptionSecondaryAction(int optionId);
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public OptionViewHolder(View view) {
            super(view);
            titleView = view.findViewById(android.R.id.text1);
        }
    }
}
