package app.esim;

public abstract class PairSwapper {

    // Swaps each pair of neighbouring characters of the trimmed text; an odd last character stays at the end.
    public static String swapCharPairs(String text) {
        if (text != null && !text.isEmpty()) {
            text = text.trim();
            StringBuilder builder = new StringBuilder(text.length());

            int index;
            int next;
            for(index = 0; index + 1 < text.length(); index = next) {
                builder.append(text.charAt(index + 1));
                builder.append(text.charAt(index));
                next = index + 2;
            }

            if (index < text.length()) {
                builder.append(text.charAt(index));
            }

            return builder.toString();
        } else {
            return "";
        }
    }

}
