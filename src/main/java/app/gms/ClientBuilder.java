package app.gms;

import android.content.Context;
import android.os.Looper;

import app.gms.client.SignInClient;
import app.gms.common.ClientSettings;

public final class ClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientSettings settings, Object obj, com.google.android.gms.common.api.f_2.a_2 callbacks, com.google.android.gms.common.api.f_2.b_2 failedListener) {
        // A null obj casts without error. Any type other than ClientOptions throws
        // ClassCastException.
        ClientOptions options = (ClientOptions) obj;
        // The settings are passed both directly and through the extras built from them.
        return new SignInClient(context, looper, true, settings, SignInClient.buildExtras(settings), callbacks, failedListener);
    }
}
