/*
 * Rebuilds a zag from a safe-parcel stream. Field 1 is read as a string list and field 2 as a
 * single string. Unknown field ids are skipped. Absent fields stay null, so zag can receive a null
 * list or a null string. The loop stops at the end offset from the object header, and ensureAtEnd
 * checks that nothing overran it.
 */
package app.signin.internal;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

public final class ScopeListCreator implements android.os.Parcelable.Creator {
        @Override
	public final Object createFromParcel(android.os.Parcel parcel) {
        java.util.ArrayList scopes = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String token = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    scopes = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    token = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes the list first and the string second, matching field ids 1 and 2.
        return new zag(scopes,token);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }

}
