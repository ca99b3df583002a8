package com.inmobi.androidsdk.impl.net;

import android.util.Log;

import com.inmobi.androidsdk.impl.SdkConfig;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thread used by {@link AdRequestManager} to asynchronously
 * perform an HTTP ping.
 */
class PingThread extends Thread {
    private final String url;
    final AdRequestManager manager;

    /**
     * Creates a new instance of the PingThread
     * 
     * @param manager The request manager that is attempting to ping the URL
     * @param url The URL to be pinged
     */
    PingThread(AdRequestManager manager, String url) {
        super();
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void run() {
        // Starts as null so the finally block can tell whether a connection was ever opened.
        HttpURLConnection connection = null;
        try {
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Pinging URL: " + url);
            }
            connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            // Connecting and reading are each bounded, at 20 seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("GET");

            // Read response; this is what actually sends the request
            int responseCode = connection.getResponseCode();
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Async Ping Connection Response Code: "
                                + responseCode);
            }
        } catch (Exception exception) {
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Error doing async Ping.",
                        exception);
            }
        } finally {
            // Stays null when URL parsing or openConnection fails, so there is nothing to
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
