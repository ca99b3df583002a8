// Stand-in for the AdMob banner view (obfuscated name com.google.ads.a): asks the local ad
// stand-in server (system property "ads.host") for a banner and reports loaded or failed.
package com.google.ads;

import android.content.Context;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a extends TextView {
    private b listener;

    public a(Context context) {
        super(context);
    }

    /** Sets the listener that hears of loads and failures. */
    public void a(b listener) {
        this.listener = listener;
    }

    /** Loads a banner for the request off the UI thread; the result comes back on it. */
    public void a(final c request) {
        new Thread() {
            @Override
            public void run() {
                final String[] ad = new String[1];
                d error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("ads.host", "http://127.0.0.1:8089")
                            + "/admob/ad").openConnection();
                    conn.setConnectTimeout(10000);
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        ad[0] = out.toString("UTF-8");
                    } else {
                        error = code == 204 ? d.NO_FILL : d.INTERNAL_ERROR;
                    }
                } catch (Exception e) {
                    error = d.NETWORK_ERROR;
                }
                final d failure = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            setText(ad[0]);
                            if (listener != null) {
                                listener.a(a.this);
                            }
                        } else if (listener != null) {
                            listener.a(a.this, failure);
                        }
                    }
                });
            }
        }.start();
    }
}
