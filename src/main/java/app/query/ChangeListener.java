/*
 * Callback contract through which a query reports its start and stop, incoming events, and items
 * added, removed or changed.
 */
package app.query;

import app.model.Event;

public interface ChangeListener {
    void onStart();
    void onStop();
    void onEvent(Event.EventData event);
    void onItemAdded(Item item);
    void onItemRemoved(Item item);
    void onItemChanged(Item item);

}
