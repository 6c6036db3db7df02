package app.simcard.ui;

/**
 * Listener set on PinInputDialog. The dialog tells it when the PIN entry is cancelled; the PIN
 * itself goes to SimUnlockController through PinCancelHandler's activity.
 */
public interface PinConfirmCallback {
    void onPinCancelled();
}
