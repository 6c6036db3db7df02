/*
 * Shows a list of profiles, each bound by a ProfileViewHolder that gets this adapter to reach the
 * listener and the shared profiles list. setProfiles replaces the contents and redraws every row.
 */
package app.esim.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.modem.ProfileInfo;

import com.cmcc.travelerdialer.R;

import esim.ui.ActivityHolder;

import java.util.ArrayList;
import java.util.List;

public final class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ProfileItemListener listener;
    public final ArrayList<ProfileInfo> profiles = new ArrayList<>();
    /**
     * Holder reference shared by the row holders; ProfileViewHolder.bind clears it when that same
     * holder is rebound.
     */
    public ProfileViewHolder openHolder;

    public ProfileAdapter(ActivityHolder listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_profile, parent, false);
        return new ProfileViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
        // An out-of-range position leaves the holder's previous content unchanged.
        if (position >= 0 && position < profiles.size())
            profileHolder.bind(profiles.get(position));
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public void setProfiles(List<ProfileInfo> list) {
        profiles.clear();
        // A null list leaves the adapter empty.
        if (list != null) profiles.addAll(list);
        notifyDataSetChanged();
    }
}
