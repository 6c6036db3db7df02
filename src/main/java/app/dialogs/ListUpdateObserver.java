/*
 * Copies each non-empty message list it observes into the owner dialog's chat adapter and scrolls
 * to the last entry.
 */
package app.dialogs;

import androidx.lifecycle.Observer;

import java.util.List;

import app.esim.list.ChatAdapter;

public final class ListUpdateObserver implements Observer<List> {

    public final SmsNewBottomSheetDialog owner;

    public ListUpdateObserver(SmsNewBottomSheetDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(List messages) {
        // Null or empty lists are ignored, so the adapter keeps its previous rows; with 5 messages
        // the list scrolls to position 4.
        if (messages != null && !messages.isEmpty()) {
            ChatAdapter adapter = owner.messageAdapter;
            adapter.messages.clear();
            adapter.messages.addAll(messages);
            adapter.notifyDataSetChanged();
            owner.recyclerView.scrollToPosition(messages.size() - 1);
        }
    }
}
