package app.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.esim.list.CallRecordAdapter;

/**
 * Look-ups in the contacts provider. Without READ_CONTACTS the provider throws; that is caught and
 * gives no name.
 */
public final class ContactLookup {

    private static final String TAG = "ContactLookup";

    private ContactLookup() {
    }

    /**
     * The display name of the contact the provider matches to this number, or null when none does.
     * The provider's phone look-up matches the number loosely, so "+8613800138000" finds a contact
     * saved as "138 0013 8000".
     */
    public static String findContactName(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "find contact name failed", e);
        }
        return null;
    }

    /**
     * Every contact number, under each form of CallRecordAdapter.splitNumberVariants, mapped to its
     * display name. The first contact to claim a form keeps it. Never null.
     */
    public static Map<String, String> loadNames(Context context) {
        Map<String, String> names = new HashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (cursor == null) {
                return names;
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number)) {
                    continue;
                }
                for (String key : CallRecordAdapter.splitNumberVariants(number.trim())) {
                    if (!names.containsKey(key)) {
                        names.put(key, name.trim());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "load contact names failed", e);
        }
        return names;
    }
}
