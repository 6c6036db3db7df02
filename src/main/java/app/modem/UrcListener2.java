package app.modem;

/**
 * Receives parsed URCs. SerialListener2.onUrc is registered as one.
 */
public interface UrcListener2 {
    void onUrc(UrcMessage result);
}
