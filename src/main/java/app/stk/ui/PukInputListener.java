package app.stk.ui;

/**
 * Marks the listener set on PukInputDialog.callback. The dialog reaches the unlock through the
 * PukCallback that implements it: its activity holds the SimUnlockController.
 */
public interface PukInputListener {
}
