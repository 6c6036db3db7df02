/*
 * Single-method callback reporting a success flag with a message string.
 */
package app.stk.ui;

public interface BoolStringCallback {
    void onResult(boolean success, String message);
}
