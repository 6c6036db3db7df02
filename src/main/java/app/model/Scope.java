package app.model;

/**
 * One of the criteria a QueryState carries; the query code passes it through without reading it.
 */
public interface Scope {
}
