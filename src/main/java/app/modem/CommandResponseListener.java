/*
 * Receives one command's outcome as a single string, built by AtResponseCallback.
 */
package app.modem;

public interface CommandResponseListener {
    void onCommandResponse(String response);
}
