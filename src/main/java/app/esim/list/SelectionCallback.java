/*
 * Adds one extra item to the text-selection action mode of a single chat bubble. Choosing it
 * passes the bound SmsEntity to owner's actionListener and closes the mode. Other items return
 * false and keep their default handling.
 */
package app.esim.list;

import res.StringIds;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.store.room.SmsEntity;

public final class SelectionCallback implements ActionMode.Callback {
        public final SmsEntity item;

    public final ChatAdapter owner;

        public SelectionCallback(ChatAdapter owner, SmsEntity item) {
            this.item = item;
            this.owner = owner;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // onPrepareActionMode can run more than once per mode, so the item is added only when
            // it is missing. SHOW_AS_ACTION_NEVER puts it in the overflow menu.
            if (menu.findItem(131073) == null) {
                menu.add(0, 131073, 100, owner.context.getString(StringIds.menu_action_title))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            if (menuItem.getItemId() == 131073) {
                if (owner.actionListener != null) {
                    owner.actionListener.onAction(item);
                }
                // The menu closes even when no listener is set.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
