/*
 * Caches the title and subtitle views of an item_simple row, so ItemAdapter's binding does not
 * search the view tree again.
 */
package app.esim.list;

import res.ViewIds;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;


    public SimpleViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(ViewIds.tv_title);
        subtitleView = itemView.findViewById(ViewIds.tv_subtitle);
    }
}
