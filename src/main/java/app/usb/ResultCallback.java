/*
 * Reports an operation's outcome: onSuccess, or onFailure with a reason string.
 */
package app.usb;

public interface ResultCallback {
    void onSuccess();
    void onFailure(String reason);
}
