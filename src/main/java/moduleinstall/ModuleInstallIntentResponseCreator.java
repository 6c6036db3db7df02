package moduleinstall;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;

import m3.a_2;

/**
 * Rebuilds a ModuleInstallIntentResponse from a single field: field 1 holds a PendingIntent.
 */
public final class ModuleInstallIntentResponseCreator implements
        Parcelable.Creator {

    public ModuleInstallIntentResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.F(parcel);
        // Stays null if field 1 is absent, and the response is then built with a null intent.
        PendingIntent intent = null;
        while(parcel.dataPosition() < end) {
            int header = a_2.y(parcel);
            // Any other field id is not stored.
            if(a_2.u(header) != 1) {
                a_2.E(parcel, header);
            }
            else {
                intent = (PendingIntent) a_2.n(parcel, header, PendingIntent.CREATOR);
            }
        }

        a_2.t(parcel, end);
        return new ModuleInstallIntentResponse(intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallIntentResponse[size];
    }
}
