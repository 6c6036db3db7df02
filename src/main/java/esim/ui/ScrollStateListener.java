/*
 * Closes the open swipe row once the profile list starts to drag or settle. It clears openHolder
 * so the closed row is not closed again.
 */
package esim.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.esim.list.ProfileAdapter;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

/** 列表开始滚动时收起已展开的滑动项 */
public final class ScrollStateListener extends RecyclerView.OnScrollListener {
    public final EsimDownloadActivity activity;

    public ScrollStateListener(EsimDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Any state other than idle counts, so a fling closes the row too.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            ProfileAdapter adapter = activity.profileAdapter;
            if (adapter.openHolder != null) {
                adapter.openHolder.swipeLayout.close();
                adapter.openHolder = null;
            }
        }
    }
}
