/*
 * Receives sign-in callback transactions and dispatches them by code. Each handled case reads its
 * parcelables from data, in the order the sender wrote them, through zac.zaa with the matching
 * CREATOR. It then calls zac.zab and writes a no-exception reply. Only code 8 passes its result
 * on, to the subclass's onSignInResult. Codes 3, 4, 6, 7 and 9 read their arguments and discard
 * them. Any other code returns false without reading or replying.
 */
package app.signin.internal;

import android.os.Parcel;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

/**
 * Stub implementation for SignInCallbacks
 */
public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {

    public SignInCallbacksStub() {
        // This descriptor string is the one handed to the base class for this callback interface.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    public final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                // Code 3 carries a ConnectionResult followed by a zaa. Both are read in that order
                // so the parcel position stays aligned, even though neither is used.
                com.google.android.gms.common.ConnectionResult result = (com.google.android.gms.common.ConnectionResult) zac.zaa(data, com.google.android.gms.common.ConnectionResult.CREATOR);
                com.google.android.gms.signin.internal.zaa accountResult = (com.google.android.gms.signin.internal.zaa) zac.zaa(data, com.google.android.gms.signin.internal.zaa.CREATOR);
                zac.zab(data);
                reply.writeNoException();
                return true;
            case 4:
                com.google.android.gms.common.api.Status status2 = (com.google.android.gms.common.api.Status) zac.zaa(data, com.google.android.gms.common.api.Status.CREATOR);
                zac.zab(data);
                reply.writeNoException();
                return true;
            case 6:
                com.google.android.gms.common.api.Status status3 = (com.google.android.gms.common.api.Status) zac.zaa(data, com.google.android.gms.common.api.Status.CREATOR);
                zac.zab(data);
                reply.writeNoException();
                return true;
            case 7:
                com.google.android.gms.common.api.Status status4 = (com.google.android.gms.common.api.Status) zac.zaa(data, com.google.android.gms.common.api.Status.CREATOR);
                // The Status must be read before the account, because parcel reads are sequential.
                com.google.android.gms.auth.api.signin.GoogleSignInAccount account = (com.google.android.gms.auth.api.signin.GoogleSignInAccount) zac.zaa(data, com.google.android.gms.auth.api.signin.GoogleSignInAccount.CREATOR);
                zac.zab(data);
                reply.writeNoException();
                return true;
            case 8:
                com.google.android.gms.signin.internal.zak signInResult = (com.google.android.gms.signin.internal.zak) zac.zaa(data, com.google.android.gms.signin.internal.zak.CREATOR);
                zac.zab(data);
                // The reply is written only after onSignInResult returns, so an exception thrown
                // by the subclass skips writeNoException.
                onSignInResult(signInResult);
                reply.writeNoException();
                return true;
            case 9:
                com.google.android.gms.signin.internal.zag scopeList = (com.google.android.gms.signin.internal.zag) zac.zaa(data, com.google.android.gms.signin.internal.zag.CREATOR);
                zac.zab(data);
                reply.writeNoException();
                return true;
        }
        // Reached for codes 1, 2, 5 and any code above 9.
        return false;
    }
}
