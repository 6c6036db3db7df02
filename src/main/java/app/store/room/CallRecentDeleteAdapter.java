/*
 * Deletes one call row matched on id alone; bind writes CallRecent.id into the single placeholder
 * and ignores the other fields.
 */
package app.store.room;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

public final class CallRecentDeleteAdapter extends EntityDeleteOrUpdateAdapter {
	@Override
	public final void bind(SQLiteStatement statement, Object entity) {
		statement.bindLong(1, ((CallRecent)entity).id);
	}

	@Override
	public final String createQuery() {
		return "DELETE FROM `call_recents_table` WHERE `id` = ?";
	}
}
