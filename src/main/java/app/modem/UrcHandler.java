package app.modem;

/**
 * Handles a specific modem URC prefix and performs its side effects.
 */
public interface UrcHandler {

    /**
     * Return true when the URC was recognized and handled; false means it does not apply to this
     * handler.
     */
    boolean handle(String trimmedUrc);
}
