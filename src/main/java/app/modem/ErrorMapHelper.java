package app.modem;

import java.util.HashMap;

public abstract class ErrorMapHelper {

    // Puts two code/message entries into the map.
    public static void putPair(int codeA, HashMap<Integer, String> map,
                        String messageA, int codeB, String messageB) {
        // The argument order is code, map, message, code, message, and an existing key is
        // overwritten.
        map.put(codeA, messageA);
        map.put(codeB, messageB);
    }
}
