package app.modem;

/**
 * Receives each URC as "NAME:data", for example "NEW_SMS:..." or "IMS_STATUS:1".
 */
public interface UrcListener {
    void onUrcReceived(String urc);
}
