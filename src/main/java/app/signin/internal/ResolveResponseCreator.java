/*
 * Rebuilds a zai from a safe-parcel stream. The loop reads headers until the end offset taken from
 * the object header. Field 1 is read as an int and field 2 as a nested zat. Any other field is
 * skipped, so newer writers can add fields. A field that is absent keeps its default of 0 or null.
 */
package app.signin.internal;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.signin.internal.zai;

public final class ResolveResponseCreator implements android.os.Parcelable.Creator {
	@Override
    public final Object createFromParcel(android.os.Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        zat accountData = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    accountData = (zat) SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that the loop stopped exactly at the end offset, so a field that overran its
        // length fails here instead of corrupting later reads.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zai(version,accountData);
    }

	@Override
	public final Object[] newArray(int size) {
		// The array type must be zai, the same type that createFromParcel returns.
		return new zai[size];
	}

}
