/*
 * Reads and writes the call_recents_table rows that CallRecent models. Writes and counts run
 * synchronously through DBUtil.performBlocking, with writes inside a transaction and counts
 * read-only. Inserts and id-based deletes go through the two adapter objects built once in the
 * constructor. The other statements are prepared, bound, stepped and closed inline. getAll is
 * static so that observeAll can hand it to the invalidation tracker, which reruns it whenever the
 * table changes.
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

public final class CallRecentDaoImpl implements CallRecentDao {
	public final RoomDatabase database;
	public final CallRecentInsertAdapter callInsertAdapter;
	public final CallRecentDeleteAdapter callDeleteAdapter;

	public CallRecentDaoImpl(AppDatabase database) {
		this.database = database;
		callInsertAdapter = new CallRecentInsertAdapter();
		callDeleteAdapter = new CallRecentDeleteAdapter();
	}

	/**
	 * Returns the row id produced by the insert adapter; a CallRecent whose id is still 0 gets a
	 * newly generated id.
	 */
	public final long insertReturningId(CallRecent callRecent) {
		return (Long) DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Long>) connection -> callInsertAdapter.insertAndReturnId(connection, callRecent));
	}

	public final void delete(CallRecent callRecent) {
		DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Object>) connection -> {
			callDeleteAdapter.handle(connection, callRecent);
			return null;
		});
	}

	/**
	 * A null phoneNumber binds SQL NULL, and since = never matches NULL, that call deletes no
	 * rows.
	 */
	public final void deleteByNumberAndDirection(int direction, String phoneNumber) {
		DBUtil.performBlocking(database, false, true, (Function1<SQLiteConnection, Object>) connection -> {
			SQLiteStatement statement = connection.prepare("DELETE FROM call_recents_table WHERE phone_number = ? AND call_direction = ?");
			try {
				if (phoneNumber == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, phoneNumber);
				}
				statement.bindLong(2, direction);
				statement.step();
			} finally {
				statement.close();
			}
			return null;
		});
	}

	/**
	 * Builds CallRecent objects newest first. Column positions are looked up by name, so the
	 * column order of SELECT * does not matter. An empty table gives an empty list, and the
	 * statement is closed even if a lookup throws.
	 */
	public static List<CallRecent> getAll(SQLiteConnection connection) {
		SQLiteStatement statement = connection.prepare("SELECT * FROM call_recents_table ORDER BY timestamp DESC");
		try {
			int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
			int numberIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "phone_number");
			int dirIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "call_direction");
			int timeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "timestamp");
			ArrayList<CallRecent> result = new ArrayList<>();
			while (statement.step()) {
				String number;
				if (statement.isNull(numberIndex)) {
					number = null;
				} else {
					number = statement.getText(numberIndex);
				}
				CallRecent item = new CallRecent((int)statement.getLong(dirIndex), number, statement.getLong(timeIndex));
				item.id = statement.getLong(idIndex);
				result.add(item);
			}
			return result;
		} finally {
			statement.close();
		}
	}

	/**
	 * Counts rows whose call_direction is -1; if step returns false, the result is 0.
	 */
	public final int countMissedCalls() {
		return (Integer) DBUtil.performBlocking(database, true, false, (Function1<SQLiteConnection, Integer>) connection -> {
			SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM call_recents_table WHERE call_direction = -1");
			try {
				return statement.step() ? (int)statement.getLong(0) : 0;
			} finally {
				statement.close();
			}
		});
	}

	/**
	 * The tracker reruns getAll each time call_recents_table is invalidated and posts the fresh
	 * list to observers.
	 */
	public final LiveData<List<CallRecent>> observeAll() {
		return this.database.getInvalidationTracker().createLiveData(new String[]{"call_recents_table"}, false, (Function1<SQLiteConnection, List<CallRecent>>) CallRecentDaoImpl::getAll);
	}
}
