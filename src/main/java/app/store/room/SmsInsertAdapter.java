/*
 * Inserts an SmsEntity, binding each field to the placeholder at the same position in the column
 * list, with null strings bound as SQL NULL.
 */
package app.store.room;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

public final class SmsInsertAdapter extends EntityInsertAdapter {
	@Override
	public final void bind(SQLiteStatement statement, Object entity) {
        SmsEntity p = (SmsEntity)entity;
        statement.bindLong(1, p.id);

		String str = p.contact;
		if (str == null) {
			statement.bindNull(2);
		} else {
			statement.bindText(2, str);
		}

		// isReceived is stored as 1 or 0, the value that the DAO's isReceived = 1 filters look
		// for.
		statement.bindLong(3, p.isReceived ? 1 : 0);
		str = p.content;
		if (str == null) {
			statement.bindNull(4);
		} else {
			statement.bindText(4, str);
		}

		statement.bindLong(5, p.status);
		statement.bindLong(6, p.sendStatus);
		str = p.type;
		if (str == null) {
			statement.bindNull(7);
		} else {
			statement.bindText(7, str);
		}

        statement.bindLong(8, p.timestamp);
	}

	@Override
	public final String createQuery() {
		// nullif maps an id of 0 to NULL, so a new entity gets a generated id.
		return "INSERT OR ABORT INTO `sms_table` (`id`,`contact`,`isReceived`,`content`,`status`,`sendStatus`,`type`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
	}
}
