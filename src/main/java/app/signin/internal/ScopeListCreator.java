package app.signin.internal;

import app.parcels.ParcelReader;

import com.google.android.gms.signin.internal.zag;

/**
 * Field 1 is a string list and field 2 a string. Either one stays null when absent, and unknown
 * fields are skipped.
 */
public final class ScopeListCreator implements android.os.Parcelable.Creator {
        @Override
	public final Object createFromParcel(android.os.Parcel parcel) {
        java.util.ArrayList scopes = null;
        // The returned value is the object's end offset. The loop below reads fields until it
        // reaches that position.
        int end = ParcelReader.validateObjectHeader(parcel);
        String token = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    scopes = ParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    token = ParcelReader.createString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Reading has to stop exactly at that end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new zag(scopes,token);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }

}
