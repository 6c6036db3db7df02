/*
 * Binds one profile row and handles its actions. bind shows the ICCID through
 * PairSwapper.swapCharPairs, the nickname and a state-dependent icon, then wires the copy, toggle,
 * delete and long-press handlers. Actions reach the EsimDownloadActivity by casting
 * adapter.listener to ActivityHolder. Copy and toggle use the ProfileInfo from the last bind,
 * while long-press and delete look the profile up in adapter.profiles by the holder's current
 * position. A swipe from the right edge reveals the delete button.
 */
package app.esim.list;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.SimpleProgressDialog;
import app.esim.PairSwapper;
import app.modem.ProfileInfo;

import com.cmcc.travelerdialer.R;
import com.cmcc.travelerdialer.esim.EsimDownloadActivity;
import com.daimajia.swipe.SwipeLayout;

import esim.ui.ActivityHolder;
import esim.ui.DeactivateCallback;

public final class ProfileViewHolder extends RecyclerView.ViewHolder {
    public final ProfileAdapter adapter;
    public final SwipeLayout swipeLayout;
    public final ImageView actionIcon;
    public final ImageView copyButton;
    public final ImageView statusIcon;
    public final TextView iccidView;
    public final TextView nameView;
    public final View deleteButton;

    public ProfileViewHolder(ProfileAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        swipeLayout = view.findViewById(R.id.swipeLayout);
        iccidView = view.findViewById(R.id.iccidView);
        nameView = view.findViewById(R.id.profileNameView);
        statusIcon = view.findViewById(R.id.statusIcon);
        TextView labelView = view.findViewById(R.id.profileLabel);
        actionIcon = view.findViewById(R.id.toggleButton);
        copyButton = view.findViewById(R.id.copyButton);
        deleteButton = view.findViewById(R.id.deleteButton);
        // Swipe-to-delete is wired only when both views exist; the delete button pulls out from
        // the right edge, and tapping the open row closes it.
        if (swipeLayout != null && deleteButton != null) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.setClickToClose(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, deleteButton);
            swipeLayout.addSwipeListener(
                    new SwipeStateListener(this));
        }
    }

    public void bind(ProfileInfo profileInfo) {
        iccidView.setText(PairSwapper.swapCharPairs(profileInfo.iccid));
        nameView.setText(profileInfo.nickname == null ? "" : profileInfo.nickname);
        if (swipeLayout != null) {
            // Closing without animation keeps a recycled holder from showing the previous row
            // still swiped open, and drops a stale openHolder reference to it.
            swipeLayout.close(false);
            if (adapter.openHolder == this) adapter.openHolder = null;
        }
        // State "1" (enabled) gets the full-opacity icon and the deactivate action. Every other
        // state is dimmed to 0.4.
        boolean active = "1".equals(profileInfo.state);
        statusIcon.setImageResource(R.mipmap.ic_sim_card_icon);
        statusIcon.setAlpha(active ? 1.0f : 0.4f);
        if (active) actionIcon.setImageResource(R.mipmap.ic_deactiv_icon);
        else actionIcon.setImageResource(R.mipmap.ic_active_icon);
        itemView.setOnLongClickListener(this::onItemLongClick);
        // The delete button and the status icon share one handler, so tapping the icon also starts
        // deletion.
        View.OnClickListener listener = this::onDeleteClick;
        if (deleteButton != null) {
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(listener);
        }
        statusIcon.setClickable(true);
        statusIcon.setOnClickListener(listener);
        if (copyButton != null)
            copyButton.setOnClickListener(v -> {
                String copy = PairSwapper.swapCharPairs(profileInfo.iccid);
                // An empty ICCID only shows a short toast; nothing is copied.
                if (copy.isEmpty()) {
                    Toast.makeText(itemView.getContext(), "ICCID\u4e3a\u7a7a",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                ClipboardManager cm = (ClipboardManager) itemView.getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null)
                    cm.setPrimaryClip(
                            ClipData.newPlainText("ICCID", copy));
            });
        if (actionIcon != null)
            actionIcon.setOnClickListener(v -> onToggleClick(profileInfo, v));
    }

    public final boolean onItemLongClick(View v) {
        // While the row is swiped open, a long press only closes it and is consumed.
        if (swipeLayout != null && swipeLayout.getOpenStatus() !=
                SwipeLayout.Status.Close) {
            swipeLayout.close();
            return true;
        }
        int pos = getBindingAdapterPosition();
        // The position is read at press time, so inserts or removals since bind don't pick the
        // wrong profile; a stale or out-of-range position leaves the press unconsumed.
        if (pos == RecyclerView.NO_POSITION || pos >= adapter.profiles.size()) return false;
        ProfileItemListener l = adapter.listener;
        if (l != null) {
            ProfileInfo profile = adapter.profiles.get(pos);
            ((ActivityHolder) l).activity.showNicknameDialog(profile);
        }
        return true;
    }

    public final void onToggleClick(ProfileInfo profileInfo, View v) {
        // State "0" asks the activity to process the profile, passing 2; state "1" starts
        // deactivation here; any other state does nothing.
        if ("0".equals(profileInfo.state)) {
            ProfileItemListener l = adapter.listener;
            if (l != null) ((ActivityHolder) l).activity.processProfile(profileInfo.iccid, 2,
                    profileInfo.aid);
        } else if ("1".equals(profileInfo.state)) {
            ProfileItemListener l = adapter.listener;
            if (l != null) {
                EsimDownloadActivity activity = ((ActivityHolder) l).activity;
                String iccid = profileInfo.iccid;
                String aid = profileInfo.aid;
                if (iccid != null && aid != null) {
                    String message = activity.getString(R.string.deactivating_profile);
                    // The progress dialog is made once and kept on the activity, so repeated
                    // toggles reuse it; show() runs only if showProgress left it hidden.
                    if (activity.progressDialog == null) {
                        activity.progressDialog = new SimpleProgressDialog(activity);
                    }
                    activity.progressDialog.showProgress(message);
                    if (!activity.progressDialog.isShowing()) {
                        activity.progressDialog.show();
                    }
                    Toast.makeText(activity, "Deactivating ICCID: " + iccid + ", AID: " + aid,
                            Toast.LENGTH_SHORT).show();
                    // DeactivateCallback gets the activity, ICCID and AID to handle the result;
                    // the return skips the null-value toast.
                    activity.callApi.processProfile(iccid, false, aid,
                            new DeactivateCallback(activity, iccid, aid));
                    return;
                }
                // Reached only when the ICCID or AID is null; no request is sent.
                Toast.makeText(activity, "ICCID of AID is null", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void onDeleteClick(View v) {
        int pos = getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= adapter.profiles.size()) return;
        ProfileInfo profile = adapter.profiles.get(pos);
        // Only state "0" profiles can be deleted; any other state shows an error toast and closes
        // the swipe.
        if (!"0".equals(profile.state)) {
            Toast.makeText(itemView.getContext(),
                    R.string.delete_active_profile_error,
                    Toast.LENGTH_SHORT).show();
            if (swipeLayout != null) swipeLayout.close();
            return;
        }
        ProfileItemListener l = adapter.listener;
        if (l != null) ((ActivityHolder) l).activity.showDeleteConfirm(profile);
        // The swipe closes whether or not a confirm dialog was requested.
        if (swipeLayout != null) swipeLayout.close();
    }
}
