/*
 * Callback that receives a success flag and a message string for one result.
 */
package app.stk.ui;

public interface SimResultCallback {
    void onResult(boolean success, String message);
}
