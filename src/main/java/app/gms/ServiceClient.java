/*
 * Api client contract that adds a way to register sign-in callbacks and to release the client.
 */
package app.gms;

import app.signin.internal.SignInCallbacks;

import com.google.android.gms.common.api.Api;

public interface ServiceClient extends Api.Client {
    void registerListener(SignInCallbacks listener);

    void release();
}
