package app.model;

/**
 * The result a ResultStore holds; the query code passes it through without reading it.
 */
public interface Result {
}
