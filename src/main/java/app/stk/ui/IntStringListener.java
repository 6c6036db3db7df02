/*
 * Listener receiving an int code together with a message string.
 */
package app.stk.ui;

public interface IntStringListener {

    void onResult(int code, String message);
}
