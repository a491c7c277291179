/*
 * Shows contacts in a RecyclerView, one row per contact with its phone code, phone number and a
 * formatted update time. setContacts replaces the whole backing list and redraws every row. Each
 * bound row forwards a throttled click to the ItemClickListener given at construction, passing
 * that row's contact.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ThrottledClickListener;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.ContactInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    public final ItemClickListener listener;
    public Context context;

    /**
     * Owned by the adapter. setContacts copies the caller's entries into it rather than keeping
     * the caller's list, so later changes to that list don't reach the rows until setContacts runs
     * again.
     */
    public ArrayList<ContactInfo> contacts = new ArrayList<>();

    public ContactAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void setContacts(List<ContactInfo> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        ContactInfo contact = contacts.get(position);
        // Builds a plus sign, the code, then two spaces from two separate literals, then the
        // number. For example, code 91 and number 98765 give "+91  98765".
        holder.phoneView.setText("+" + contact.getPhoneCode() + " " + " " + contact.getPhoneNumber());
        holder.dateView.setText(formatTime(contact.getUpdateTime()));

        // A new listener is set on every bind and replaces the one from the holder's previous
        // contact, so a recycled row reports the contact it now shows.
        holder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                listener.onItemClick(contact);
            }
        });
    }

    /**
     * Compares calendar days by formatting both instants as yyyy-MM-dd in the default locale and
     * time zone. A stamp from today shows 24-hour time, two spaces and the AM/PM marker
     * upper-cased: for example, 21:05 gives "21:05  PM" in an English locale. A stamp from any
     * other day shows as day/month/two-digit year. New formatters are built on each call.
     */
    public final String formatTime(long timeStamp) {
        Date now = new Date(System.currentTimeMillis());
        Date target = new Date(timeStamp);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if (simpleDate.format(now).equals(simpleDate.format(target))) {
            return new SimpleDateFormat("HH:mm  aa", Locale.getDefault()).format(target).toUpperCase();
        } else {
            return new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(target);
        }
    }

    public interface ItemClickListener {
        void onItemClick(ContactInfo contact);
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView phoneView;
        public TextView dateView;

        public ContactViewHolder(View view) {
            super(view);
            phoneView = view.findViewById(R.id.tv_contact_phone);
            dateView = view.findViewById(R.id.tv_contact_date);
        }
    }
}
