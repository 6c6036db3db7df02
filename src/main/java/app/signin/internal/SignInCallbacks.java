package app.signin.internal;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

/**
 * Callbacks for sign in operations
 */
public interface SignInCallbacks extends IInterface {
    /**
     * Called by the binder stub for transaction code 8 with the value read from the parcel.
     */
    void onSignInResult(zak signInResult);
}
