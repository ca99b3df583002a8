/*
 * Thread that opens an HTTP connection to a URL and records the outcome in the installer's static
 * isReached flag: TRUE once connect returns, FALSE on any exception.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import java.net.HttpURLConnection;
import java.net.URL;

class ReachabilityChecker extends Thread {

    final String url;

    final GameInstaller installer;

    ReachabilityChecker(GameInstaller setter, String url2) {

        super();
        installer = setter;
        url = url2;
    }

    public void run() {

        try {
            URL url0 = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) url0.openConnection();

            connection.connect();
            // Set before disconnecting, so the flag reflects the connect call alone.
            GameInstaller.isReached = Boolean.TRUE;

            if (connection != null) {
                connection.disconnect();
            }

        } catch (Exception exception) {
            GameInstaller.isReached = Boolean.FALSE;
        }
    }
}
