/*
 * Rebuilds a ModuleInstallResponse from a SafeParcel, reading field 1 as an int and field 2 as a
 * boolean. Missing fields stay 0 and false, and unknown ids are skipped. The field types are in
 * the opposite order from ModuleAvailabilityResponseCreator, where field 1 is the boolean.
 */
package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

public final class ModuleInstallResponseCreator implements
        Parcelable.Creator {

    public ModuleInstallResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean flag = false;
        int code = 0;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    code = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor arguments follow the field order: the int from field 1 first, then the
        // boolean from field 2.
        return new ModuleInstallResponse(code, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallResponse[size];
    }
}
