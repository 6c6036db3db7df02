package app.store.room;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Data access for call_recents_table. CallRecentDaoImpl holds the SQL of each method.
 */
public interface CallRecentDao {
	long insertReturningId(CallRecent callRecent);

	void delete(CallRecent callRecent);

	void deleteByNumberAndDirection(int direction, String phoneNumber);

	int countMissedCalls();

	LiveData<List<CallRecent>> observeAll();
}
