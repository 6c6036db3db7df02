package app.gms;

import app.signin.internal.SignInCallbacks;

/**
 * A client that accepts sign-in listeners and can be released.
 */
public interface ServiceClient extends com.google.android.gms.common.api.a_2.f_2 {
    void registerListener(SignInCallbacks listener);

    void release();
}
