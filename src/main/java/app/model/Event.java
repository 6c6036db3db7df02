package app.model;

/**
 * An event; listeners receive its data.
 */
public interface Event {

    interface EventData {
    }
}
