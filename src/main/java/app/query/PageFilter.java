/*
 * Keeps one immutable QueryState behind an atomic reference and replaces it as a whole on each
 * change, so readers always see a complete snapshot. update merges the supplied arguments with the
 * current state, with null or empty meaning "keep", and swaps the result in with a compare-and-set
 * loop. copy maps a bitmask onto those "keep" arguments, and toMap hands the current snapshot to
 * StateMapper.
 */
package app.query;

import app.model.DateRange;
import app.model.ItemFilter;
import app.model.Scope;
import app.model.SortOrder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicRef;

public final class PageFilter {
    /**
     * Starts with every filter field null; update swaps in new QueryState objects but never
     * mutates the one held.
     */
    public final AtomicRef state =
        AtomicFU.atomic(
            new QueryState(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                1023,
                null
            )
        );

    /**
     * Each call performs a fresh atomic read, so two calls may return different snapshots if
     * update runs in between.
     */
    public final QueryState getState() {
        return (QueryState)state.getValue();
    }

    /**
     * Converts whichever snapshot is current at this moment; a later getState call may see a newer
     * one.
     */
    public final Map toMap() {
        return StateMapper.toMap(getState());
    }

    // Each set bit of mask passes null for the matching argument.
    public static void copy(
            PageFilter PageFilter,
            ItemFilter itemFilter,
            SortOrder sortOrder,
            DateRange dateRange,
            Scope scope,
            List labels,
            List tags,
            List groups,
            Boolean showUnread,
            Boolean showIgnored,
            Boolean showStarred,
            int mask,
            Object marker
    ) {
        // A set bit makes the field keep its current value, because update treats null as "keep".
        // Bit 0 covers itemFilter and bit 9 (0x200) covers showStarred. For example, mask 0x3
        // keeps the filter and sort order and applies every other non-null argument.
        PageFilter.update(
            (mask & 1) != 0 ? null : itemFilter,
            (mask & 2) != 0 ? null : sortOrder,
            (mask & 4) != 0 ? null : dateRange,
            (mask & 8) != 0 ? null : scope,
            (mask & 0x10) != 0 ? null : labels,
            (mask & 0x20) != 0 ? null : tags,
            (mask & 0x40) != 0 ? null : groups,
            (mask & 0x80) != 0 ? null : showUnread,
            (mask & 0x100) != 0 ? null : showIgnored,
            (mask & 0x200) != 0 ? null : showStarred
        );
    }

    public final void update(
            ItemFilter f,
            SortOrder sort,
            DateRange dateRange,
            Scope scope,
            List labels,
            List tags,
            List groups,
            Boolean showUnread,
            Boolean showIgnored,
            Boolean showStarred
    ) {
        Object expected;
        QueryState current, newState;
        ItemFilter newFilter;
        SortOrder newSortOrder;
        DateRange newDateRange;
        Scope newScope;
        List newLabels;
        List newTags;
        List newGroups;
        Boolean newShowUnread;
        Boolean newShowIgnored;
        Boolean newShowStarred;
        // Null or empty arguments keep the current values; retried until the swap succeeds.
        do {
            // The snapshot is re-read on every pass, so a retry merges the arguments into whatever
            // another thread stored in the meantime rather than into stale values.
            expected = this.state.getValue();
            current = (QueryState)expected;
            newFilter = (
                f == null ? current.getFilter() : f
            );
            newSortOrder = (
                sort == null ? current.getSortOrder() : sort
            );
            newDateRange = (
                dateRange == null ? current.getDateRange() : dateRange
            );
            newScope = (
                scope == null ? current.getScope() : scope
            );
            // An empty list counts the same as null. For example, labels = [] leaves the current
            // labels in place, so this method cannot clear a list.
            newLabels = (
                isNullOrEmpty(labels) ? current.getLabels() : labels
            );
            newTags = (
                isNullOrEmpty(tags) ? current.getTags() : tags
            );
            newGroups = (
                isNullOrEmpty(groups) ? current.getGroups() : groups
            );
            newShowUnread = (
                showUnread == null ? current.getShowUnread() : showUnread
            );
            newShowIgnored = (
                showIgnored == null ? current.getShowIgnored() : showIgnored
            );
            newShowStarred = (
                showStarred == null ? current.getShowStarred() : showStarred
            );
            // A new state is built from this pass's snapshot. compareAndSet below succeeds only if
            // the reference still holds that exact object, and otherwise the loop repeats.
            newState = current
                .copy(
                    newFilter,
                    newSortOrder,
                    newDateRange,
                    newScope,
                    newLabels,
                    newTags,
                    newGroups,
                    newShowUnread,
                    newShowIgnored,
                    newShowStarred
                );
        } while(!this.state.compareAndSet(expected, newState));

    }

   /**
    * Treats an empty collection the same as null, so an empty list argument to update keeps the
    * existing value.
    */
   private static boolean isNullOrEmpty(final Collection<?> items) {
        return items == null || items.isEmpty();
   }

}
