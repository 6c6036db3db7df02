/*
 * Inserts a CallRecent, binding placeholders in the query's column order, which differs from the
 * constructor's order of dir, phone, time.
 */
package app.store.room;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

public final class CallRecentInsertAdapter extends EntityInsertAdapter {
	@Override
	public final void bind(SQLiteStatement statement, Object entity) {
		CallRecent p = (CallRecent)entity;
        statement.bindLong(1, p.id);
		String str = p.phoneNumber;
		if (str == null) {
			statement.bindNull(2);
		} else {
			statement.bindText(2, str);
		}

        statement.bindLong(3, p.callDirection);
        statement.bindLong(4, p.timestamp);
	}

	@Override
	public final String createQuery() {
		// nullif turns an id of 0 into NULL, so an unsaved row gets a generated id; OR ABORT makes
		// a conflicting insert fail.
		return "INSERT OR ABORT INTO `call_recents_table` (`id`,`phone_number`,`call_direction`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
	}
}
