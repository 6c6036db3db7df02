/*
 * Receives the label text of a keypad key when it is pressed.
 */
package app.dialogs;

public interface SelectionListener {
    void onSelected(String digit);
}
