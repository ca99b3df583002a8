package com.solsatra.android.ANMP.GloftDT2A.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The network engine of package a: one GET at a time over HttpURLConnection. stop() drops the
 * connection, so a read in progress fails; DelayTask uses it as the time-out.
 */
public class HttpFetcher {
    public static final int TIMEOUT = 20000;

    public boolean busy = false;
    public boolean timedOut = false;
    private boolean stopped = false;
    private HttpURLConnection connection = null;

    /**
     * Opens a GET to the URL and returns the body stream; any answer but 200 is an IOException.
     */
    public InputStream open(String url) throws IOException {
        busy = true;
        timedOut = false;
        stopped = false;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, (TrustManager[]) null, null);
                https.setSSLSocketFactory(ssl.getSocketFactory());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("GET");
        connection = conn;
        if (stopped) {
            throw new IOException("stopped");
        }
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            busy = false;
            throw new IOException("HTTP " + code);
        }
        return conn.getInputStream();
    }

    /**
     * Reads the whole body of a GET.
     */
    public byte[] get(String url) throws IOException {
        InputStream in = open(url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            busy = false;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
