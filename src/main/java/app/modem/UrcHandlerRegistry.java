package app.modem;

import java.util.ArrayList;

/**
 * Keeps distinct URC handlers in registration order.
 */
public final class UrcHandlerRegistry {

    public final ArrayList<UrcHandler> handlers = new ArrayList<UrcHandler>();

    /**
     * Duplicates by equals are skipped, so registering twice keeps the first position.
     */
    public void addHandler(UrcHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }
}
