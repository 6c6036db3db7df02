/*
 * One call-record row: the CallRecent plus the group count and latest flag from
 * CallRecordAdapter.setItems.
 */
package app.esim.list;

import app.store.room.CallRecent;

public final class DisplayItem {
    public final CallRecent profile;
    public final int count;
    public final boolean latest;

    public DisplayItem(CallRecent profile, int count, boolean latest) {
        this.profile = profile;
        this.count = count;
        this.latest = latest;
    }
}
