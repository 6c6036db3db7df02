/*
 * Listener with the same success-and-message signature as BoolStringCallback, but declared as a
 * separate type.
 */
package app.stk.ui;

public interface BoolStringListener {

    void onResult(boolean success, String message);
}
