package app.model;

/**
 * A record's flag value, held as an int and compared by value.
 */
public final class Record {
    public final int value;

    public Record(int value) {
        this.value = value;
    }

    public int unboxValue() {
        return value;
    }

    public static boolean valuesEqual(int first, int second) {
        return first == second;
    }

    public static final class RecordFlags {
        public static int getNone() {
            return 0;
        }

        public static int getFlagged() {
            return 1;
        }
    }
}
