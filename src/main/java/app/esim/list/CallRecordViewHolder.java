/*
 * Holds the five views of a call record row, looked up once by id so CallRecordAdapter.bindRecord
 * can set name, number, count, time and direction icon on each rebind without searching again.
 */
package app.esim.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.R;

public final class CallRecordViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView numberView;
    public final TextView countView;
    public final TextView timeView;
    public final ImageView typeIcon;

    public CallRecordViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.nameView);
        timeView = itemView.findViewById(R.id.timeView);
        typeIcon = itemView.findViewById(R.id.typeIcon);
        countView = itemView.findViewById(R.id.countView);
        numberView = itemView.findViewById(R.id.numberView);
    }
}
