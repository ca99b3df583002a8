package com.solsatra.android.ANMP.GloftDT2A.common;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host checks are handed to the platform's default verifier, so a host mismatch
 * is still rejected.
 */
class DefaultHostnameVerifier implements HostnameVerifier{
    final HttpFetcher owner;

    DefaultHostnameVerifier(HttpFetcher gameengine) {
        this.owner = gameengine;
    }

    public boolean verify(String s, SSLSession sslsession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
    }
}
