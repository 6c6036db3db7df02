// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// doesn't have: the phone rows (ContactsContract.CommonDataKinds.Phone.CONTENT_URI), one a number,
// with their contact id, display name and number, in an SQLite table that queries, inserts and
// deletes work on. An insert takes display_name and data1 (the number); a name already there keeps
// its contact id. The look-up by number (PhoneLookup.CONTENT_FILTER_URI) gives the rows whose number
// matches loosely (PhoneNumberUtils.compare), as _id, display_name and number. register() installs it
// for the app; add() puts a contact in.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1, PHONE_LOOKUP = 2;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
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
        if (URIS.match(uri) == PHONES) return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        if (URIS.match(uri) != PHONE_LOOKUP) return null;
        String[] columns = projection != null ? projection : new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER};
        MatrixCursor found = new MatrixCursor(columns);
        try (Cursor c = db.query("phones", new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(c.getString(2), uri.getLastPathSegment())) continue;
                MatrixCursor.RowBuilder row = found.newRow();
                for (String column : columns) {
                    row.add(column.equals(PhoneLookup._ID) ? c.getLong(0) : column.equals(PhoneLookup.DISPLAY_NAME)
                            ? c.getString(1) : column.equals(PhoneLookup.NUMBER) ? c.getString(2) : null);
                }
            }
        }
        return found;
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
