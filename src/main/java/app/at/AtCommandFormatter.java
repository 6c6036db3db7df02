package app.at;

/**
 * Builds "prefix + value" texts, such as the "CMGS=" and "UPDATE=" command bodies.
 */
public abstract class AtCommandFormatter {

    public static String withPrefix(int value, String prefix) {
        return prefix + value;
    }
}
