package app.gms;

import android.content.Context;
import android.os.Looper;

import app.gms.client.SignInClient;
import app.gms.common.ClientSettings;

public final class UnsupportedClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientSettings settings, Object obj, com.google.android.gms.common.api.f_2.a_2 callbacks, com.google.android.gms.common.api.f_2.b_2 failedListener) {
        android.support.v4.media.session.b_2.a(obj);
        int version = SignInClient.API_VERSION;
        // Throwing null raises NullPointerException, so this builder never returns a client.
        throw null;
    }
}
