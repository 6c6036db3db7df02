package app.modem;

/**
 * Receives parsed URCs. AtSerialListener.onUrc is registered as one.
 */
public interface UrcListener2 {
    void onUrc(UrcMessage result);
}
