package app.stk.ui;

/**
 * The host behind StkPinInputDialog's buttons: a confirm or cancel answer in confirm-only mode,
 * or the entered text in input mode.
 */
public interface StkActionHandler {
    void respond(boolean confirmed);

    void handleInput(String text);
}
