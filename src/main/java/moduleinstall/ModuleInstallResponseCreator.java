package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import m3.a_2;

/**
 * Field 1 is the int code and field 2 the flag. This is the reverse of the availability creator's
 * order, so keep the ids as written.
 */
public final class ModuleInstallResponseCreator implements
        Parcelable.Creator {

    public ModuleInstallResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.F(parcel);
        // Absent fields leave the flag false and the code 0.
        boolean flag = false;
        int code = 0;
        while(parcel.dataPosition() < end) {
            int header = a_2.y(parcel);
            switch(a_2.u(header)) {
                case 1: {
                    code = a_2.A(parcel, header);
                    break;
                }
                case 2: {
                    flag = a_2.v(parcel, header);
                    break;
                }
                default: {
                    a_2.E(parcel, header);
                    break;
                }
            }
        }

        a_2.t(parcel, end);
        return new ModuleInstallResponse(code, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallResponse[size];
    }
}
