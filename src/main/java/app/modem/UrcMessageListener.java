package app.modem;

/**
 * Receives parsed URCs. AtSerialListener.onUrc is registered as one.
 */
public interface UrcMessageListener {
    void onUrc(UrcMessage result);
}
