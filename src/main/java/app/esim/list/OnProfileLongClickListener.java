/*
 * Long-press callback given the call record and its pressed row view.
 */
package app.esim.list;

import android.view.View;

import app.store.room.CallRecent;

public interface OnProfileLongClickListener {
    void onProfileLongClick(
            CallRecent call,
            View view);
}
