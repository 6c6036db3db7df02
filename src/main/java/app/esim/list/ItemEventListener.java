/*
 * Callback for row taps from ItemAdapter; the long-press form also receives the row view as an
 * anchor.
 */
package app.esim.list;

import android.view.View;

public interface ItemEventListener {
    void onClick(MessageItem item);

    void onLongClick(MessageItem item, View anchor);
}
