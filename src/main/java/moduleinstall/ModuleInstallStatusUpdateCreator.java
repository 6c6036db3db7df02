/*
 * Rebuilds a ModuleInstallStatusUpdate from a SafeParcel with five known fields: ints at ids 1, 2
 * and 5 and nullable longs at ids 3 and 4. Fields may arrive in any order, since the switch maps
 * each id to its own variable. Any field that is missing keeps its default, 0 for the ints and
 * null for the longs. Unknown ids are skipped.
 */
package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public final class ModuleInstallStatusUpdateCreator implements
        Parcelable.Creator {

    public ModuleInstallStatusUpdateCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int sessionId = 0;
        int installState = 0;
        int errorCode = 0;
        // A boxed Long lets an absent byte count stay null, so it can be told apart from a count
        // of zero.
        Long bytesDownloaded = null;
        Long totalBytes = null;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    sessionId = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    installState = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 3: {
                    bytesDownloaded = SafeParcelReader.readLongObject(parcel, header);
                    break;
                }
                case 4: {
                    totalBytes = SafeParcelReader.readLongObject(parcel, header);
                    break;
                }
                case 5: {
                    errorCode = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order differs from the field ids: errorCode, which is field 5, is passed last,
        // after the two longs.
        return new ModuleInstallStatusUpdate(sessionId, installState, bytesDownloaded, totalBytes, errorCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallStatusUpdate[size];
    }
}
