/*
 * Holds ten query criteria in final fields, read back through plain getters. StateMapper turns
 * them into a filter map. The second constructor fills chosen arguments with defaults picked by a
 * bit mask. copy builds a new state from ten fresh values and leaves this one untouched.
 */
package app.query;

import app.model.DateRange;
import app.model.ItemFilter;
import app.model.Scope;
import app.model.SortOrder;

import java.util.Collections;
import java.util.List;

/**
 * One immutable set of query criteria; PageFilter swaps in a new one through copy.
 */
public final class QueryState {
    private final ItemFilter filter;
    private final SortOrder sortOrder;
    private final DateRange dateRange;
    private final Scope scope;
    /**
     * The lists are stored as given, not copied. A caller that later changes a passed list changes
     * what this state returns.
     */
    private final List labels;
    private final List tags;
    private final List groups;
    /**
     * Boxed so that null can mean unset. StateMapper leaves null out of its map but keeps a false
     * value.
     */
    private final Boolean showUnread;
    private final Boolean showIgnored;
    private final Boolean showStarred;

    public QueryState(ItemFilter filter, SortOrder sortOrder, DateRange dateRange, Scope scope, List labels, List tags,
            List groups, Boolean showUnread, Boolean showIgnored, Boolean showStarred) {
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.dateRange = dateRange;
        this.scope = scope;
        this.labels = labels;
        this.tags = tags;
        this.groups = groups;
        this.showUnread = showUnread;
        this.showIgnored = showIgnored;
        this.showStarred = showStarred;
    }

    /**
     * Each set bit of mask (0x1 for filter through 0x200 for showStarred) takes the default for
     * that argument: an empty list for labels, tags and groups, null for the rest.
     */
    public QueryState(ItemFilter filter, SortOrder sortOrder, DateRange dateRange, Scope scope, List labels, List tags,
            List groups, Boolean showUnread, Boolean showIgnored, Boolean showStarred, int mask, Object marker) {
        // For example, mask 0x11 sets filter to null and labels to an empty list, with the other
        // eight taken as passed. A defaulted list still gets a map entry in StateMapper, because
        // it is empty but not null, while a defaulted filter gets none.
        this((mask & 1) != 0 ? null : filter,
                (mask & 2) != 0 ? null : sortOrder,
                (mask & 4) != 0 ? null : dateRange,
                (mask & 8) != 0 ? null : scope,
                (mask & 0x10) != 0 ? Collections.emptyList() : labels,
                (mask & 0x20) != 0 ? Collections.emptyList() : tags,
                (mask & 0x40) != 0 ? Collections.emptyList() : groups,
                (mask & 0x80) != 0 ? null : showUnread,
                (mask & 0x100) != 0 ? null : showIgnored,
                (mask & 0x200) != 0 ? null : showStarred);
    }

    /**
     * No value comes from this instance. A caller changing one criterion must pass the current
     * getters' values for the other nine.
     */
    public QueryState copy(ItemFilter filter, SortOrder sortOrder, DateRange dateRange, Scope scope, List labels,
            List tags, List groups, Boolean showUnread, Boolean showIgnored, Boolean showStarred) {
        return new QueryState(filter, sortOrder, dateRange, scope, labels, tags, groups, showUnread, showIgnored,
                showStarred);
    }

    public ItemFilter getFilter() {
        return filter;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public Scope getScope() {
        return scope;
    }

    public List getLabels() {
        return labels;
    }

    public List getTags() {
        return tags;
    }

    public List getGroups() {
        return groups;
    }

    public Boolean getShowUnread() {
        return showUnread;
    }

    public Boolean getShowIgnored() {
        return showIgnored;
    }

    public Boolean getShowStarred() {
        return showStarred;
    }
}
