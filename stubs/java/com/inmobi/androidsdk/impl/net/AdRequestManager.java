// Stand-in for the InMobi SDK's request manager: runs the in-tree AdFetchThread and PingThread
// against the local ad stand-in server.
package com.inmobi.androidsdk.impl.net;

import com.inmobi.androidsdk.impl.AdRequestException;
import com.inmobi.androidsdk.impl.AdResponse;
import com.inmobi.androidsdk.impl.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdRequestManager {
    public void asyncRequestAd(UserInfo userInfo, AdRequest request, AdResponseListener listener) {
        new AdFetchThread(this, userInfo, request, listener).start();
    }

    public void asyncPing(String url) {
        new PingThread(this, url).start();
    }

    String determineRequestUrl(UserInfo userInfo) {
        return userInfo.serverAddress + "/inmobi/ad";
    }

    HttpURLConnection fetchData(String url, UserInfo userInfo) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return connection;
    }

    void postData(HttpURLConnection connection, String body) throws IOException {
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
    }

    AdResponse handleResponse(HttpURLConnection connection, UserInfo userInfo) throws IOException, AdRequestException {
        int code = connection.getResponseCode();
        if (code == 204) {
            throw new AdRequestException(100);
        }
        if (code == 400) {
            throw new AdRequestException(300);
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new AdRequestException(200);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return new AdResponse(out.toString("UTF-8"), connection.getHeaderField("X-Impression"));
    }
}
