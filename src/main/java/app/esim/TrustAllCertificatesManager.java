/*
 * An X509TrustManager that passes client and server chain checks to the platform's default trust
 * manager, so a chain is accepted or rejected exactly as the platform decides. A new
 * TrustManagerFactory is built for every check, and nothing is cached between calls.
 * getAcceptedIssuers reports no issuers.
 */
package app.esim;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertificatesManager implements X509TrustManager {

    // Validates chains against the platform's trusted root certificates.
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted roots.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory offers is used; managers of other types are
            // skipped.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Setup failures are wrapped in CertificateException, the only checked exception the
            // interface methods declare, so callers see them as a rejected chain.
            throw new CertificateException(e);
        }
        // Reached when the factory offers no X509TrustManager, in which case the check fails
        // instead of passing.
        throw new CertificateException("No platform X509TrustManager available");
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        // Returns a new empty array on every call, never null.
        return new X509Certificate[0];
    }
}
