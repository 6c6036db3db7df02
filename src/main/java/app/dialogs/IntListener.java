/*
 * Callback that receives a single int value through onValue.
 */
package app.dialogs;

public interface IntListener
{
    void onValue(int value);
}
