/*
 * Static predicates used when filtering, which all return false rather than throwing for a null
 * record. There are two kinds: a membership test in which a null value always passes, and flag
 * tests that unbox a record and compare it with the flagged or none constants from
 * Record.RecordFlags.
 */
package app.query;

import app.model.Record;

import java.util.Collection;

public abstract class FilterChecksKt {

    /**
     * Gives the same answer as isNullOrContained, to which it delegates.
     */
    public static final boolean isInCollection(
            Object object,
            Collection collection
    ) {
        return isNullOrContained(object, collection);

    }

    /**
     * A null object passes without touching the collection, so a null collection is only tolerated
     * in that case; any non-null object calls contains on it.
     */
    public static final boolean isNullOrContained(Object object, Collection collection) {
        return object == null || collection.contains(object);
    }

    /**
     * Reads the flagged constant on each call, then requires a non-null record whose unboxed value
     * equals it; isMarked and isStarred below perform this identical test.
     */
    public static final boolean isFlagged(Record record) {
        int flagged = Record.RecordFlags.getFlagged();
        return record != null && Record.valuesEqual(record.unboxValue(), flagged);
    }

    public static final boolean isMarked(Record record) {
        int flagged = Record.RecordFlags.getFlagged();
        return record != null && Record.valuesEqual(record.unboxValue(), flagged);
    }

    public static final boolean isStarred(Record record) {
        int flagged = Record.RecordFlags.getFlagged();
        return record != null && Record.valuesEqual(record.unboxValue(), flagged);
    }

    /**
     * True for a non-null record whose value equals getNone(); isUnmarked and isUnstarred
     * apply the identical test.
     */
    public static final boolean isUnflagged(Record record) {
        return record != null && Record.valuesEqual(record.unboxValue(), Record.RecordFlags.getNone());
    }

    public static final boolean isUnmarked(Record record) {
        return record != null && Record.valuesEqual(record.unboxValue(), Record.RecordFlags.getNone());
    }

    public static final boolean isUnstarred(Record record) {
        return record != null && Record.valuesEqual(record.unboxValue(), Record.RecordFlags.getNone());
    }
}
