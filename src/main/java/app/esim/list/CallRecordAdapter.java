/*
 * Lists recent call records in a RecyclerView. setItems turns CallRecent rows into DisplayItem
 * entries, collapsing repeated direction -1 records per number into one counted row, and then
 * redraws the whole list. bindRecord fills a CallRecordViewHolder from each item with a name from
 * nameByNumber, a formatTime label and a direction icon. Callers fill nameByNumber and assign the
 * listeners; the row handlers read those fields only when tapped.
 */
package app.esim.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.store.room.CallRecent;
import app.telephony.PhoneNumbers;

import com.cmcc.travelerdialer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class CallRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final LayoutInflater inflater;
    public final ArrayList<DisplayItem> items = new ArrayList<>();
    public OnProfileClickListener clickListener;
    public OnProfileLongClickListener longClickListener;
    /**
     * Contact names keyed by phone string; bindRecord tries each splitNumberVariants key in order
     * and takes the first non-empty name.
     */
    public final HashMap<String, String> nameByNumber = new HashMap<>();

    public CallRecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_call_record, parent, false);
        return new CallRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRecord((CallRecordViewHolder) holder, position);
    }

    public final void bindRecord(CallRecordViewHolder vh, int position) {
        final DisplayItem di = items.get(position);
        final CallRecent profile = di.profile;
        Context ctx = vh.itemView.getContext();

        // A null number is shown as empty text and also skips the name lookup.
        String phone = profile.phoneNumber == null ? "" : profile.phoneNumber;

        String mappedName = null;
        if (!nameByNumber.isEmpty() && !TextUtils.isEmpty(phone)) {
            for (String variant : splitNumberVariants(phone)) {
                String v = nameByNumber.get(variant);
                if (!TextUtils.isEmpty(v)) {
                    mappedName = v;
                    break;
                }
            }
        }
        // With a name, the name heads the row and the number moves to the second line; only a
        // group head shows the count badge, e.g. three direction -1 records from one number show
        // 3.
        if (!TextUtils.isEmpty(mappedName)) {
            vh.nameView.setText(mappedName);
            vh.numberView.setVisibility(View.VISIBLE);
            vh.numberView.setText(phone);
            if (di.latest && di.count > 0) {
                vh.countView.setVisibility(View.VISIBLE);
                vh.countView.setText(ctx.getString(R.string.count_format, di.count));
            } else {
                vh.countView.setVisibility(View.GONE);
            }
        } else {
            // Without a name the number takes the name line; a group head joins number and count
            // through number_count_format, and other rows show the bare number.
            vh.numberView.setVisibility(View.GONE);
            vh.countView.setVisibility(View.GONE);
            if (di.latest) {
                vh.nameView.setText(ctx.getString(R.string.number_count_format, phone, di.count));
            } else {
                vh.nameView.setText(phone);
            }
        }
        vh.timeView.setText(formatTime(profile.timestamp));
        int iconRes;
        // Directions 0 and 1 get their own icons; every other value, -1 included, gets
        // ic_call_miss_icon.
        if (profile.callDirection == 0) iconRes = R.mipmap.ic_call_out_icon;
        else if (profile.callDirection == 1) iconRes = R.mipmap.ic_call_in_icon;
        else iconRes = R.mipmap.ic_call_miss_icon;
        vh.typeIcon.setImageResource(iconRes);
        // Handlers are replaced on every bind because holders are recycled; each captures the
        // record this row now shows.
        vh.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onProfileClick(profile);
        });
        vh.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onProfileLongClick(profile, vh.itemView);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Null or empty input leaves an empty list; otherwise input order is kept, and each collapsed
     * group sits where its newest record was.
     */
    public void setItems(List<CallRecent> list) {
        items.clear();
        if (list == null || list.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        // Entries with direction -1 are grouped per number; only the latest one is listed.
        HashMap<String, Integer> countByNumber = new HashMap<>();
        HashMap<String, Long> latestTsByNumber = new HashMap<>();
        HashMap<String, Long> latestIdByNumber = new HashMap<>();

        // First pass: count direction -1 records per number, with null counted as "", and find
        // each number's newest record.
        for (CallRecent r : list) {
            if (r.callDirection != -1) continue;
            String num = r.phoneNumber == null ? "" : r.phoneNumber;
            countByNumber.put(num, countByNumber.getOrDefault(num, 0)
                    + 1);

            long ts = r.timestamp;
            long bestTs = latestTsByNumber.getOrDefault(num, Long.MIN_VALUE);
            if (ts > bestTs) {
                latestTsByNumber.put(num, ts);
                latestIdByNumber.put(num, r.id);
            } else if (ts == bestTs) {
                long bestId =
                        latestIdByNumber.getOrDefault(num, Long.MIN_VALUE);
                if (r.id > bestId) {
                    latestIdByNumber.put(num, r.id);
                }
            }
        }

        // Second pass: other directions pass with count 0; a number with one direction -1 record
        // keeps it with count 1 and latest false; two or more keep only the newest, flagged latest
        // with the full count.
        for (CallRecent r : list) {
            if (r.callDirection == -1) {
                String num = r.phoneNumber == null ? "" : r.phoneNumber;
                int count = countByNumber.getOrDefault(num, 0);
                Long latestId = latestIdByNumber.get(num);
                if (count >= 2) {
                    if (latestId != null && r.id == latestId) {
                        items.add(new DisplayItem(r, count,
                                true));
                    }
                } else {
                    items.add(new DisplayItem(r, count,
                            false));
                }
            } else {
                items.add(new DisplayItem(r, 0,
                        false));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds nameByNumber keys, most specific first: digits and plus signs, digits only, then the
     * same two forms of the normalized number, skipping empties and duplicates. For example, "+1
     * (555) 010" gives "+1555010" and then "1555010"; empty input gives an empty list.
     */
    public static ArrayList<String> splitNumberVariants(String phone) {
        ArrayList<String> out = new ArrayList<>(4);
        if (TextUtils.isEmpty(phone)) return out;
        String withPlus = phone.replaceAll("[^0-9+]", "");
        if (!TextUtils.isEmpty(withPlus)) out.add(withPlus);
        String digitsOnly = phone.replaceAll("[^0-9]", "");
        if (!TextUtils.isEmpty(digitsOnly) && !out.contains(digitsOnly)) out.add(digitsOnly);
        String norm = PhoneNumbers.normalizePhoneNumber(phone);
        if (!TextUtils.isEmpty(norm)) {
            String normWithPlus = norm.replaceAll("[^0-9+]", "");
            if (!TextUtils.isEmpty(normWithPlus) && !out.contains(normWithPlus)) out.add(normWithPlus);
            String normDigitsOnly = norm.replaceAll("[^0-9]", "");
            if (!TextUtils.isEmpty(normDigitsOnly) && !out.contains(normDigitsOnly)) out.add(normDigitsOnly);
        }
        return out;
    }

    /**
     * Labels a millisecond timestamp against local midnight: today shows clock time, the previous
     * calendar day shows "Yesterday", older gets a full date, e.g. at 15:00, 09:05 today gives
     * "09:05 AM".
     */
    private String formatTime(long ts) {
        Date date = new Date(ts);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long todayStart = c.getTimeInMillis();
        // Adding calendar days instead of subtracting 24 hours keeps yesterday's bounds right on
        // daylight-saving days.
        c.add(Calendar.DAY_OF_MONTH, -1);
        long yesterdayStart = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        long yesterdayEnd = c.getTimeInMillis();
        if (ts >= yesterdayStart && ts < yesterdayEnd)
            return "Yesterday";
        if (ts >= todayStart)
            return new SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                    .format(date);
        return new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.ENGLISH)
                .format(new Date(ts));
    }

}
