package com.solsatra.android2d.iap.server;

import com.solsatra.android2d.iap.IapConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the shop profile (the catalog XML) from the purchase server on its own thread. The
 * outcome of the last request is kept statically: result 0 with the body in getResponse(), the
 * HTTP status when the server answers otherwise, or ERROR_NO_NETWORK when it can't be reached.
 */
public class ProfileRequest {
    private static final String TAG = "IAP-ProfileRequest";
    private static volatile int resultCode = IapConstants.ERROR_NO_NETWORK;
    private static volatile ItemReader response;
    private final ItemReader reader;
    private volatile boolean complete = false;

    public ProfileRequest(ItemReader reader) {
        this.reader = reader;
    }

    /** The address's scheme and host are replaced by the purchase server setting (AppContext). */
    public void send(final String url) {
        complete = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = IapConstants.ERROR_NO_NETWORK;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(AppContext.serverUrl(url)).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        try {
                            reader.read(in);
                        } finally {
                            in.close();
                        }
                        response = reader;
                        code = 0;
                    } else {
                        code = status;
                    }
                } catch (IOException e) {
                    Log2.error(TAG, "send: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    resultCode = code;
                    complete = true;
                }
            }
        }).start();
    }

    public boolean isComplete() {
        return complete;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public static ItemReader getResponse() {
        return response;
    }
}
