/*
 * Immutable row value for ItemAdapter; a null sender or text is stored as an empty string, so
 * readers only test for emptiness.
 */
package app.esim.list;

public final class MessageItem {

    public final String sender;
    public final String text;
    public final long timestamp;

    public MessageItem(String sender, String text, long timestamp) {
        this.sender = sender != null ? sender : "";
        this.text = text != null ? text : "";
        this.timestamp = timestamp;
    }
}
