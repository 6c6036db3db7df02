package app.signin.internal;

import app.parcels.ParcelReader;

import com.google.android.gms.signin.internal.zaa;

/**
 * Reads numbered fields in any order: 1 is the version, 2 the status code and 3 an Intent. Unknown
 * ids are skipped.
 */
public final class SignInResponseCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults of 0, 0 and null.
        int version = 0;
        android.content.Intent intent = null;
        int statusCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusCode = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = (android.content.Intent) ParcelReader.createParcelable(parcel, header, android.content.Intent.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Reading has to stop exactly at the end offset returned by the header check.
        ParcelReader.ensureAtEnd(parcel, end);
        return new zaa(version,statusCode,intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zaa[size];
    }

}
