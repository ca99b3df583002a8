/*
 * Implements X509TrustManager by handing each client check, server check and issuer query to the
 * platform's default X509 trust manager. That manager is looked up fresh on every call through
 * TrustManagerFactory. The owner field only keeps the HttpFetcher passed in, and no method here
 * reads it.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is delegated to the platform's default X509 trust manager; nothing
 * is accepted that the platform would reject.
 */
class DefaultTrustManager implements X509TrustManager {
    final HttpFetcher owner;

    DefaultTrustManager(HttpFetcher gameengine) {
        this.owner = gameengine;
    }

    // Looks up the platform's default trust manager to delegate certificate checks to
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store rather
            // than a custom one.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Factory lookup failures become CertificateException, so a check rejects the chain
            // instead of passing.
            throw new CertificateException(e);
        }
        // Reached when the factory yields no X509 manager; the check then fails rather than
        // accepting.
        throw new CertificateException("No default X509TrustManager");
    }

    public void checkClientTrusted(X509Certificate[] x509certificate, String s) throws CertificateException {
        platformTrustManager().checkClientTrusted(x509certificate, s);
    }

    public void checkServerTrusted(X509Certificate[] x509certificate, String s) throws CertificateException {
        platformTrustManager().checkServerTrusted(x509certificate, s);
    }

    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // Issuer queries cannot throw, so a failed lookup yields an empty array of trusted
            // issuers.
            return new X509Certificate[0];
        }
    }
}
