package app.signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import app.binder.BaseProxy;
import app.binder.ParcelHelper;

import com.google.android.gms.signin.internal.zai;

/**
 * Client proxy for SignInService
 */
public final class SignInServiceClient extends BaseProxy implements IInterface {

    public SignInServiceClient(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Writes the request first and the callback binder second as transaction 12. The service reads
     * them in that same order.
     */
    public final void signIn(zai request, SignInCallbacks callback) {
        Parcel data = obtainData();
        ParcelHelper.writeTypedObject(data, request);
        ParcelHelper.writeStrongInterface(data, callback);
        transact(12, data);
    }
}
