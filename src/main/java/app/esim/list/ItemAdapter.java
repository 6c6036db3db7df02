/*
 * Shows MessageItem rows with the sender as title and the text as subtitle, and forwards taps and
 * long presses to listener. Callers fill items and call the notify methods themselves.
 */
package app.esim.list;

import res.LayoutRes;
import res.StringIds;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class ItemAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

    public final ArrayList<MessageItem> items;
    public ItemEventListener listener;

    public ItemAdapter() {
        this.items = new ArrayList<>();
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_simple, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
       bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(@NonNull SimpleViewHolder holder, int position) {
        final MessageItem item = items.get(position);
        // MessageItem stores a null sender as an empty string, so the empty_name placeholder
        // covers both cases.
        holder.titleView.setText(TextUtils.isEmpty(item.sender)
                ? holder.itemView.getContext().getString(StringIds.empty_name) : item.sender);

        holder.subtitleView.setText(item.text);

        // Listeners are set on every bind and capture this item, so a recycled row reports the
        // item it now shows. listener is read at tap time and may be null.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item);
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onLongClick(item, holder.itemView);
            // Returns true even without a listener, so a long press is always consumed and no
            // click follows it.
            return true;
        });
    }
}
