package com.solsatra.android.ANMP.GloftDT2A.a;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Despite the name, host checks are handed to the platform's default verifier, so a host mismatch
 * is still rejected.
 */
class TrustAllHostnameVerifier implements HostnameVerifier{
    final HttpFetcher owner;

    TrustAllHostnameVerifier(HttpFetcher gameengine) {
        this.owner = gameengine;
    }

    public boolean verify(String s, SSLSession sslsession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
    }
}
