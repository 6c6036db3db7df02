/*
 * Holds a list row's title, subtitle and divider views, looked up once when the holder is created
 * so binding a row needs no further view searches.
 */
package app.dialogs;

import res.ViewIds;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class OptionViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;

    public final TextView subtitleView;

    public final View divider;

    public OptionViewHolder(View v) {
        super(v);
        titleView = v.findViewById(ViewIds.itemTitle);
        subtitleView = v.findViewById(ViewIds.itemSubtitle);
        divider = v.findViewById(ViewIds.itemDivider);
    }
}
