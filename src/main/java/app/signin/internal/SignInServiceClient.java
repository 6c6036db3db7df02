/*
 * Sends sign-in requests across a binder to the remote sign-in service. signIn gets a data parcel
 * from the base class, writes the request and then the callback binder, and sends transaction 12.
 * The remote side expects that argument order.
 */
package app.signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.signin.internal.zai;

/**
 * Client proxy for SignInService
 */
public final class SignInServiceClient extends zaa implements IInterface {

    public SignInServiceClient(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(zai request, SignInCallbacks callback) throws RemoteException {
        Parcel data = zaa();
        zac.zac(data, request);
        zac.zad(data, callback);
        // Transaction code 12 selects the sign-in call on the remote interface; the callback
        // receives the result later.
        zac(12, data);
    }
}
