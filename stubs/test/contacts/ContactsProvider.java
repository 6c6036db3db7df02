// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// doesn't have: the phone rows (ContactsContract.CommonDataKinds.Phone.CONTENT_URI), one a number,
// with their contact id, display name and number, in an SQLite table that queries, inserts and
// deletes work on. An insert takes display_name and data1 (the number); a name already there keeps
// its contact id. register() installs it for the app; add() puts a contact in.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private SQLiteDatabase db;

    /** Installs the provider for the app (once per test). */
    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Puts a contact with this number in, as the user would in the contacts app. */
    public static void add(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, " + Phone.CONTACT_ID + " INTEGER, "
                + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (URIS.match(uri) != PHONES) return null;
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return URIS.match(uri) == PHONES ? Phone.CONTENT_TYPE : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URIS.match(uri) != PHONES) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(Phone.CONTACT_ID)) {
            try (Cursor c = db.rawQuery("SELECT " + Phone.CONTACT_ID + " FROM phones WHERE " + Phone.DISPLAY_NAME
                    + " = ? UNION ALL SELECT IFNULL(MAX(" + Phone.CONTACT_ID + "), 0) + 1 FROM phones",
                    new String[]{String.valueOf(row.getAsString(Phone.DISPLAY_NAME))})) {
                c.moveToFirst();
                row.put(Phone.CONTACT_ID, c.getLong(0));
            }
        }
        return ContentUris.withAppendedId(uri, db.insert("phones", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return URIS.match(uri) == PHONES ? db.delete("phones", selection, selectionArgs) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return URIS.match(uri) == PHONES ? db.update("phones", values, selection, selectionArgs) : 0;
    }
}
