/*
 * Contract for a store of query results. Rows are added or replaced, filter maps are applied,
 * replaced or checked for a match, the Result is read or set, and the store is closed.
 */
package app.query;

import app.model.Result;

import java.util.List;
import java.util.Map;

public interface ResultStore {
    void close();
    boolean addRows(List itemList);
    void applyFilters(
            Map filters
    );
    void replaceFilters(
            Map filters
    );
    boolean matchesFilters(
            Map filters
    );
    Result getResult();
    void setResult(Result result);
    void setRows(List itemList);
}
