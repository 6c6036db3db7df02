/*
 * Declares the operations on stored text messages, across the whole table or for one contact. The
 * LiveData methods give lists that observers can follow, while the count methods return plain
 * numbers.
 */
package app.store.room;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Data access for sms_table. SmsDaoImpl holds the SQL of each method.
 */
public interface SmsDao {
	long insertSms(SmsEntity message);

	LiveData<List<SmsEntity>> observeAll();

	void deleteById(long id);

	void updateSendStatus(long id, int expectedStatus, int newStatus);

	void deleteByContact(String contact);

	int countUnreadReceived();

	LiveData<List<SmsEntity>> observeByContact(String contact);

	int countByContact(String contact);

	int countUnreadByContact(String contact);

	void markContactAsRead(String contact);
}
