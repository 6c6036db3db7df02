/*
 * Rebuilds a zaa from a safe-parcel stream. Fields 1 and 2 are ints and field 3 is a nested
 * Intent. Unknown ids are skipped. The two ints default to 0 and the Intent to null when absent,
 * so a parcel with only field 1 still yields a zaa with a null Intent. Reading stops at the end
 * offset from the object header, and ensureAtEnd checks that nothing overran it.
 */
package app.signin.internal;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zaa;

public final class SignInResponseCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        android.content.Intent intent = null;
        int statusCode = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = (android.content.Intent) SafeParcelReader.createParcelable(parcel, header, android.content.Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The argument order is field 1, field 2, field 3, even though the local variables are
        // declared in a different order.
        return new zaa(version,statusCode,intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zaa[size];
    }

}
