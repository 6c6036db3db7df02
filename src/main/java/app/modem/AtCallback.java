/*
 * Three outcomes of one queued AT command, each given the command text.
 */
package app.modem;

import java.util.List;

public interface AtCallback {
    void onSuccess(String command, List<String> response);
    void onError(String command, String error);
    void onTimeout(String command);
}
