/*
 * Tap callback receiving the CallRecent bound to the tapped row.
 */
package app.esim.list;

import app.store.room.CallRecent;

public interface OnProfileClickListener {
    void onProfileClick(CallRecent item);
}
