/*
 * Holds the title, subtitle, date and icon views of a header row, looked up once when the holder
 * is made. The date field is found under the id timeView, the same id that call record rows use.
 */
package app.esim.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.R;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView dateView;
    public final ImageView iconView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.titleView);
        subtitleView = itemView.findViewById(R.id.subtitleView);
        dateView = itemView.findViewById(R.id.timeView);
        iconView = itemView.findViewById(R.id.headerIconView);
    }
}
