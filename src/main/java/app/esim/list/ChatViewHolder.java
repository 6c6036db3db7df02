/*
 * Looks up the six views of one chat row once, when the row is inflated, so ChatAdapter can rebind
 * recycled rows without searching the view tree again. A field is null if the layout lacks its id;
 * ChatAdapter checks this only for statusView and retryView.
 */
package app.esim.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.ViewIds;

import androidx.recyclerview.widget.RecyclerView;

public final class ChatViewHolder extends RecyclerView.ViewHolder {
    public final TextView messageView;
    public final LinearLayout alignContainer;
    public final TextView timeView;
    public final LinearLayout bubbleLayout;
    public final TextView statusView;
    public final TextView retryView;

    public ChatViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(ViewIds.tv_time);
        messageView = itemView.findViewById(ViewIds.tv_message);
        statusView = itemView.findViewById(ViewIds.tv_status);
        retryView = itemView.findViewById(ViewIds.tv_retry);
        alignContainer = itemView.findViewById(ViewIds.layout_align);
        bubbleLayout = itemView.findViewById(ViewIds.layout_bubble);
    }
}
