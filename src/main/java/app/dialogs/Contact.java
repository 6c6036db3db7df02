/*
 * Immutable pairing of a display name and a phone number.
 */
package app.dialogs;

public final class Contact
{
    public final String name;
    public final String number;

    public Contact(String name, String number)
    {
        this.name = name;
        this.number = number;
    }
}
