package app.query;

/**
 * A clock that moves its listeners on.
 */
public interface Clock {

    interface Tickable {
    }
}
