package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

import m3.a_2;

/**
 * Rebuilds a ModuleAvailabilityResponse from the parcel. Field 1 is the availability flag and
 * field 2 the status.
 */
public final class ModuleAvailabilityResponseCreator
        implements Parcelable.Creator {

    public ModuleAvailabilityResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.F(parcel);
        // A field missing from the parcel keeps its default: false for availability, 0 for status.
        boolean available = false;
        int status = 0;
        while(parcel.dataPosition() < end) {
            int header = a_2.y(parcel);
            // Field ids other than 1 and 2 go to the default branch and are not stored.
            switch(a_2.u(header)) {
                case 1: {
                    available = a_2.v(parcel, header);
                    break;
                }
                case 2: {
                    status = a_2.A(parcel, header);
                    break;
                }
                default: {
                    a_2.E(parcel, header);
                }
            }
        }

        a_2.t(parcel, end);
        return new ModuleAvailabilityResponse(available, status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleAvailabilityResponse[size];
    }
}
