/*
 * Rebuilds a ModuleAvailabilityResponse from a SafeParcel by reading field headers up to the
 * object's end offset, keeping field 1 as a boolean and field 2 as an int. Fields that never
 * appear keep their defaults, false and 0. Unknown fields are skipped, so parcels with extra
 * fields can still be read.
 */
package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

public final class ModuleAvailabilityResponseCreator
        implements Parcelable.Creator {

    public ModuleAvailabilityResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the parcel position where this object's data ends; the loop must not read past
        // it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean available = false;
        int status = 0;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    available = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 2: {
                    status = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        }

        // Throws unless reading stopped exactly at that end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ModuleAvailabilityResponse(available, status);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a typed array so callers can cast the result to ModuleAvailabilityResponse[].
        return new ModuleAvailabilityResponse[size];
    }
}
