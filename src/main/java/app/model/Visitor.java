package app.model;

/**
 * Handed to a clock listener when it advances.
 */
public interface Visitor {
}
