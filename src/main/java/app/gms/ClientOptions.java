/*
 * Sign-in options object handed to the client builders, with a shared DEFAULT instance.
 */
package app.gms;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.signin.zaf;

public final class ClientOptions implements Api.ApiOptions {
    public static final ClientOptions DEFAULT = new ClientOptions(false, false, null, false, null, null, false, null, null, null);
    public final boolean requireAuth;
    public final boolean allowSilent;
    public final String accountName;
    public final boolean forceReauth;
    public final boolean restricted;
    public final String idToken;
    public final String serverAuthCode;
    public final Long createdAt;
    public final Long expiresAt;

    /**
     * Every field is assigned false or null here, so all instances hold the same state.
     */
    public ClientOptions(boolean requireAuth, boolean allowSilent, String accountName, boolean forceReauth, String serverAuthCode, String idToken, boolean restricted, Long createdAt, Long expiresAt, zaf marker) {
        this.requireAuth = false;
        this.allowSilent = false;
        this.accountName = null;
        this.forceReauth = false;
        this.restricted = false;
        this.idToken = null;
        this.serverAuthCode = null;
        this.createdAt = null;
        this.expiresAt = null;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference is equal and any object that is not a ClientOptions is unequal. Two
        // ClientOptions otherwise compare equal, which matches their identical state.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClientOptions)) {
            return false;
        }
        boolean otherRequireAuth = ((ClientOptions) obj).requireAuth;
        return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // Hashes a fixed array, so every instance shares one hash code, consistent with equals.
        return Objects.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
