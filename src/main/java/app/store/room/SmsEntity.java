package app.store.room;

/**
 * One row of sms_table. Only id and sendStatus are mutable: id is filled in after an insert or a
 * read, and sendStatus is updated in place while a send is in progress. An id of 0 is written as
 * NULL on insert.
 */
public final class SmsEntity {
	public long id;
	public final String contact;
	public final boolean isReceived;
	public final String content;
	/**
	 * 1 once read; markContactAsRead writes 1, and a received row with any other value is unread.
	 */
	public final int status;
	/**
	 * 0 sending, 1 sent, 2 failed, 3 timed out; received rows carry -1.
	 */
	public int sendStatus;
	public final String type;
	public final long timestamp;

	public SmsEntity(String contact, boolean isReceived, String content, int status, int sendStatus, String type, long timestamp) {
		this.contact = contact;
		this.isReceived = isReceived;
		this.content = content;
		this.status = status;
		this.sendStatus = sendStatus;
		this.type = type;
		this.timestamp = timestamp;
	}
}
