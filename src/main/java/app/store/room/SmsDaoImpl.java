/*
 * Reads and writes sms_table rows as SmsEntity objects. Static query methods map a prepared
 * statement to a list. The LiveData methods reuse them, rerunning them through the invalidation
 * tracker whenever sms_table changes. Writes and counts run synchronously through
 * DBUtil.performBlocking, with writes in a transaction and counts read-only, and each one
 * prepares, binds, steps and closes its own statement. Inserts go through the SmsInsertAdapter
 * built in the constructor. Status 1 links the read-state methods: markContactAsRead sets it, and
 * both unread counts exclude it.
 */
package app.store.room;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.cmcc.travelerdialer.room.AppDatabase;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SmsDaoImpl implements SmsDao {
	public final RoomDatabase database;
	public final SmsInsertAdapter smsInsertAdapter;

	public SmsDaoImpl(AppDatabase database) {
		this.database = database;
		smsInsertAdapter = new SmsInsertAdapter();
	}

	/**
	 * The correlated subquery picks, for each row's contact, the id of that contact's newest row,
	 * so only that row passes. Example: contact A with rows at times 5 and 9 keeps only the row at
	 * 9. Rows with a NULL contact never satisfy s2.contact = sms_table.contact and are left out;
	 * when timestamps are equal, LIMIT 1 keeps just one row.
	 */
	public static List<SmsEntity> queryLatestPerContact(SQLiteConnection connection) {
		// Newest message of each contact, newest conversation first
		SQLiteStatement statement = connection.prepare("SELECT * FROM sms_table WHERE id IN (    SELECT id FROM sms_table s2     WHERE s2.contact = sms_table.contact     ORDER BY timestamp DESC     LIMIT 1) ORDER BY timestamp DESC");
		try {
			int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
			int contactIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contact");
			int readIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isReceived");
			int contentIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "content");
			int statusIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status");
			int sendIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sendStatus");
			int typeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
			int timeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "timestamp");
			ArrayList<SmsEntity> result = new ArrayList<>();
			while (statement.step()) {
				String contact = statement.isNull(contactIndex) ? null : statement.getText(contactIndex);
				// SmsInsertAdapter stores this as 1 or 0; any nonzero value reads as true.
				boolean isReceived = (int)statement.getLong(readIndex) != 0;
				String content = statement.isNull(contentIndex) ? null : statement.getText(contentIndex);
				int status = (int)statement.getLong(statusIndex);
				int sendStatus = (int)statement.getLong(sendIndex);
				String type = statement.isNull(typeIndex) ? null : statement.getText(typeIndex);
				SmsEntity item = new SmsEntity(contact, isReceived, content, status, sendStatus, type, statement.getLong(timeIndex));
				item.id = statement.getLong(idIndex);
				result.add(item);
			}
			return result;
		} finally {
			statement.close();
		}
	}

	/**
	 * Returns one contact's messages oldest first; the contact is bound before the column lookups
	 * and stepping. A null contact matches no rows, giving an empty list.
	 */
	public static List<SmsEntity> queryByContact(String contact, SQLiteConnection connection) {
		SQLiteStatement statement = connection.prepare("SELECT * FROM sms_table WHERE contact = ? ORDER BY timestamp ASC");
		try {
			if (contact == null) {
				statement.bindNull(1);
			} else {
				statement.bindText(1, contact);
			}
			int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
			int contactIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contact");
			int readIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isReceived");
			int contentIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "content");
			int statusIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status");
			int sendIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sendStatus");
			int typeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
			int timeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "timestamp");
			ArrayList<SmsEntity> result = new ArrayList<>();
			while (statement.step()) {
				String storedContact = statement.isNull(contactIndex) ? null : statement.getText(contactIndex);
				boolean isReceived = (int)statement.getLong(readIndex) != 0;
				String content = statement.isNull(contentIndex) ? null : statement.getText(contentIndex);
				int status = (int)statement.getLong(statusIndex);
				int sendStatus = (int)statement.getLong(sendIndex);
				String type = statement.isNull(typeIndex) ? null : statement.getText(typeIndex);
				SmsEntity item = new SmsEntity(storedContact, isReceived, content, status, sendStatus, type, statement.getLong(timeIndex));
				item.id = statement.getLong(idIndex);
				result.add(item);
			}
			return result;
		} finally {
			statement.close();
		}
	}

	/**
	 * Returns the new row id; the adapter's nullif replaces an id of 0 with a generated one.
	 */
	public final long insertSms(SmsEntity message) {
		return (Long) DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Long>) connection -> smsInsertAdapter.insertAndReturnId(connection, message));
	}

	public final LiveData<List<SmsEntity>> observeAll() {
		return this.database.getInvalidationTracker().createLiveData(new String[]{"sms_table"}, false, (Function1<SQLiteConnection, List<SmsEntity>>) SmsDaoImpl::queryLatestPerContact);
	}

	/**
	 * Deleting an id that is not present changes nothing and raises no error.
	 */
	public final void deleteById(long id) {
		DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Object>) connection -> {
			SQLiteStatement statement = connection.prepare("DELETE FROM sms_table WHERE id = ?");
			try {
				statement.bindLong(1, id);
				statement.step();
			} finally {
				statement.close();
			}
			return null;
		});
	}

	/**
	 * Example: updateSendStatus(7, 0, 2) changes row 7 only if its sendStatus is 0. Repeating the
	 * call then finds 2 and leaves the row unchanged.
	 */
	public final void updateSendStatus(long id, int expectedStatus, int newStatus) {
		DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Object>) connection -> {
			// Only changes the row while it still has the expected send status
			SQLiteStatement statement = connection.prepare("UPDATE sms_table SET sendStatus = ? WHERE id = ? AND sendStatus = ?");
			try {
				statement.bindLong(1, newStatus);
				statement.bindLong(2, id);
				statement.bindLong(3, expectedStatus);
				statement.step();
			} finally {
				statement.close();
			}
			return null;
		});
	}

	/**
	 * A null contact binds NULL, which = never matches, so nothing is deleted.
	 */
	public final void deleteByContact(String contact) {
		DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Object>) connection -> {
			SQLiteStatement statement = connection.prepare("DELETE FROM sms_table WHERE contact = ?");
			try {
				if (contact == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, contact);
				}
				statement.step();
			} finally {
				statement.close();
			}
			return null;
		});
	}

	/**
	 * Counts received messages across all contacts that have not yet been set to status 1.
	 */
	public final int countUnreadReceived() {
		return (Integer) DBUtil.performBlocking(database, true, false, (Function1<SQLiteConnection, Integer>) connection -> {
			SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM sms_table WHERE isReceived = 1 AND status != 1");
			try {
				return statement.step() ? (int)statement.getLong(0) : 0;
			} finally {
				statement.close();
			}
		});
	}

	/**
	 * The lambda captures contact, so each LiveData keeps querying the contact it was created for.
	 */
	public final LiveData<List<SmsEntity>> observeByContact(String contact) {
		return this.database.getInvalidationTracker().createLiveData(new String[]{"sms_table"}, false, (Function1<SQLiteConnection, List<SmsEntity>>) connection -> queryByContact(contact, connection));
	}

	public final int countByContact(String contact) {
		return (Integer) DBUtil.performBlocking(database, true, false, (Function1<SQLiteConnection, Integer>) connection -> {
			SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM sms_table WHERE contact = ?");
			try {
				if (contact == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, contact);
				}
				return statement.step() ? (int)statement.getLong(0) : 0;
			} finally {
				statement.close();
			}
		});
	}

	/**
	 * Uses the same filter as countUnreadReceived, narrowed to one contact; a null contact matches
	 * no rows.
	 */
	public final int countUnreadByContact(String contact) {
		return (Integer) DBUtil.performBlocking(database, true, false, (Function1<SQLiteConnection, Integer>) connection -> {
			SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM sms_table WHERE contact = ? AND isReceived = 1 AND status != 1");
			try {
				if (contact == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, contact);
				}
				return statement.step() ? (int)statement.getLong(0) : 0;
			} finally {
				statement.close();
			}
		});
	}

	/**
	 * Skipping rows already at status 1 limits the update to rows that actually change.
	 * Afterwards, countUnreadByContact for the same non-null contact returns 0.
	 */
	public final void markContactAsRead(String contact) {
		DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Object>) connection -> {
			SQLiteStatement statement = connection.prepare("UPDATE sms_table SET status = 1 WHERE contact = ? AND status != 1");
			try {
				if (contact == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, contact);
				}
				statement.step();
			} finally {
				statement.close();
			}
			return null;
		});
	}
}
