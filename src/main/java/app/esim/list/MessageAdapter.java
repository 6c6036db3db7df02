/*
 * Lists one row per SmsEntity, showing a contact title, the message text, a relative time label
 * and an unread icon. The title is the name found in nameMap for the contact number, or else the
 * raw number. Taps report the bound position to clickListener, and long presses report the entity
 * and row view to longClickListener. items is the caller's list and is read directly, so changes
 * need matching notify calls.
 */
package app.esim.list;

import res.LayoutRes;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.store.room.SmsEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class MessageAdapter extends RecyclerView.Adapter<HeaderViewHolder> {

    public final List<SmsEntity> items;
    public OnIndexClickListener clickListener;
    public OnRecordLongClickListener longClickListener;

    /**
     * Filled by callers and looked up with each string from CallRecordAdapter.splitNumberVariants.
     * While it is empty, titles fall back to numbers.
     */
    public final HashMap<String, String> nameMap = new HashMap<>(); // key=number, value=name

    public MessageAdapter(List<SmsEntity> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_message, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
        bindItem(holder, position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(@NonNull HeaderViewHolder holder, int position) {
        SmsEntity item = items.get(position); // 直接用参数 position
        // A null contact becomes an empty string, which skips the name lookup and leaves an empty
        // title.
        String number = (item.contact != null) ? item.contact : "";

        String title;

        // ---- 这里设置联系人 ----
        String name = null;
        if (nameMap != null && !nameMap.isEmpty() && !TextUtils.isEmpty(number)) {
            // 依次用号码的各个变体查找联系人名
            for (String v : CallRecordAdapter.splitNumberVariants(number)) {
                // Stops at the first variant with a non-empty name. If none matches, name ends
                // null or empty and the number is shown.
                name = nameMap.get(v);
                if (!TextUtils.isEmpty(name)) break;
            }
        }

        title = TextUtils.isEmpty(name) ? number : name;
        holder.titleView.setText(title);

        // 副标题：短信内容
        holder.subtitleView.setText(item.content);

        // ---- 智能时间显示 ----
        TextView timeView = holder.dateView;
        long ts = item.timestamp;

        Date nowDate = new Date(ts);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.ENGLISH);

        // Calendar.getInstance uses the default time zone and the current time, so the boundaries
        // below are local midnights.
        Calendar cal = Calendar.getInstance();
        // today 0点
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();

        // yesterday 0点
        cal.add(Calendar.DATE, -1);
        // Stepping back one day gives yesterday's midnight, and the next add restores today's
        // midnight as the exclusive end of yesterday.
        long yesterdayStart = cal.getTimeInMillis();

        // 回到 today 0点，即昨天的结束
        cal.add(Calendar.DATE, 1);
        long yesterdayEnd = cal.getTimeInMillis();

        String timeText;

        // Yesterday is the half-open range from yesterdayStart up to todayStart. A message at
        // 23:00 yesterday shows Yesterday, and one at 08:05 today shows 08:05 AM because hh pads
        // the hour. Anything before yesterday gets the full form, and timestamps later than now
        // also fall into the today branch.
        if (ts >= yesterdayStart && ts < yesterdayEnd) {
            timeText = "Yesterday";
        } else if (ts >= todayStart) {
            timeText = timeFormat.format(nowDate);          // today -> 12 hour
        } else {
            timeText = fullFormat.format(new Date(ts));     // others -> yyyy-MM-dd h:mm a
        }

        timeView.setText(timeText);

        // Only status 1, read, hides the icon; every other value shows it, as the unread counts
        // take it.
        if (item.status != 1) {
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so read and unread rows stay aligned.
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        // 单击事件
        holder.itemView.setOnClickListener(v -> {
            // Reports the position captured at bind time, not the holder's current adapter
            // position.
            if (clickListener != null) clickListener.onItemClick(position);
        });

        // 长按事件
        holder.itemView.setOnLongClickListener(v -> {
            // With a listener, returning true stops a click from following. Without one it returns
            // false and the press is not consumed.
            if (longClickListener != null) {
                longClickListener.onRecordLongClick(item, holder.itemView);
                return true;
            }
            return false;
        });
    }
}
