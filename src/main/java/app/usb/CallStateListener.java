/*
 * Receives call state changes; overriding onDialFailed is optional because its default does
 * nothing.
 */
package app.usb;

public interface CallStateListener {
    void onCallStateChanged(int newState);

    default void onDialFailed(String reason) {
    }
}
