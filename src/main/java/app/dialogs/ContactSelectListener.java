/*
 * Receives the Contact whose row was tapped in ContactAdapter.
 */
package app.dialogs;

public interface ContactSelectListener
{
    void onContactSelected(Contact contact);
}
