/*
 * Builds a LinkedHashMap from a QueryState's ten getters in a fixed order, so iteration runs from
 * filter to showStarred.
 */
package app.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a QueryState into the filter map a ResultStore takes: one entry per criterion that is set.
 */
public abstract class StateMapper {

    /**
     * A state with every criterion null gives an empty map, not null.
     */
    public static Map toMap(QueryState state) {
        Map filters = new LinkedHashMap();
        putIfSet(filters, "filter", state.getFilter());
        putIfSet(filters, "sortOrder", state.getSortOrder());
        putIfSet(filters, "dateRange", state.getDateRange());
        putIfSet(filters, "scope", state.getScope());
        putIfSet(filters, "labels", state.getLabels());
        putIfSet(filters, "tags", state.getTags());
        putIfSet(filters, "groups", state.getGroups());
        putIfSet(filters, "showUnread", state.getShowUnread());
        putIfSet(filters, "showIgnored", state.getShowIgnored());
        putIfSet(filters, "showStarred", state.getShowStarred());
        return filters;
    }

    private static void putIfSet(Map filters, String key, Object value) {
        // Only null is skipped, so an empty list or false still counts as set.
        if (value != null) {
            filters.put(key, value);
        }
    }
}
