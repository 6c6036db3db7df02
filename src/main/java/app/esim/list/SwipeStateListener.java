/*
 * Keeps at most one swiped-open row per ProfileAdapter through the adapter's shared openHolder
 * field. Opening a row closes the previous one, and closing clears the field only if it still
 * points at this row.
 */
package app.esim.list;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.SimpleSwipeListener;

public final class SwipeStateListener extends SimpleSwipeListener {

    public final ProfileViewHolder holder;

    public SwipeStateListener(ProfileViewHolder holder) {
        this.holder = holder;
    }

    // 打开时关闭其他已打开的条目，并记为当前打开项
    @Override
    public void onOpen(SwipeLayout layout) {
        ProfileAdapter adapter = holder.adapter;
        if (adapter.openHolder != null && adapter.openHolder != holder) {
            adapter.openHolder.swipeLayout.close();
        }
        adapter.openHolder = holder;
    }

    @Override
    public void onClose(SwipeLayout layout) {
        ProfileAdapter adapter = holder.adapter;
        // This check stops a late close of the earlier row from clearing the field after a newer
        // row has taken it.
        if (adapter.openHolder == holder) {
            adapter.openHolder = null;
        }
    }
}
