/*
 * Rebuilds a zak, the type that SignInCallbacksStub hands to onSignInResult, from a safe-parcel
 * stream. Field 1 is an int, field 2 a nested ConnectionResult, and field 3 a nested zav, each
 * read with its own CREATOR. Unknown ids are skipped. Missing fields stay 0 or null, so the
 * resulting zak may hold a null ConnectionResult or a null zav. The end offset from the object
 * header bounds the loop, and ensureAtEnd checks that the stream ended exactly there.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;

/**
 * 登录结果创建器
 */
public final class SignInResultCreator
        implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ConnectionResult connectionResult = null;
        zav accountInfo = null;
        int version = 0;
        int parcelSize = SafeParcelReader.validateObjectHeader(parcel);

        while (parcel.dataPosition() < parcelSize) {
            int fieldHeader = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 2:
                    connectionResult = (ConnectionResult) SafeParcelReader.createParcelable(parcel, fieldHeader, ConnectionResult.CREATOR);
                    break;
                case 3:
                    accountInfo = (zav) SafeParcelReader.createParcelable(parcel, fieldHeader, zav.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, fieldHeader);
                    break;
            }
        }
        // Fails if a field's declared length moved the position past the object's end.
        SafeParcelReader.ensureAtEnd(parcel, parcelSize);
        return new zak(version, connectionResult, accountInfo);
    }

    @Override
    public final Object[] newArray(int n) {
        // Sized arrays of zak are what the platform asks for when it unparcels arrays of this
        // type.
        return new zak[n];
    }
}
