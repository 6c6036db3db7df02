/*
 * Holds one call-log row; only id stays writable, so a row read back can take its stored id.
 */
package app.store.room;

public final class CallRecent {
	public long id;
	public final String phoneNumber;
	public final long timestamp;
	public final int callDirection;

	public CallRecent(final int dir, final String phone, long time) {
		this.phoneNumber = phone;
		this.timestamp = time;
		this.callDirection = dir;
	}

}
