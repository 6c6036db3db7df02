package app.query;

/**
 * An item whose addition, removal or change a ChangeListener is told of.
 */
public interface Item {
}
