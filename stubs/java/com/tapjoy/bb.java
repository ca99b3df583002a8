// Stand-in for the Tapjoy display-ad entry point (obfuscated name com.tapjoy.bb): connects to and
// fetches display ads from the local ad stand-in server (system property "ads.host"); results
// come back on the UI thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class bb {
    private static bb instance;
    private Context context;

    public static synchronized bb a() {
        if (instance == null) {
            instance = new bb();
        }
        return instance;
    }

    /** Connects with the app's context; the notifier hears whether it worked. */
    public void a(final Context context, final ch notifier) {
        new Thread() {
            @Override
            public void run() {
                final int code = status("/tapjoy/connect?app=" + context.getPackageName(), null);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == HttpURLConnection.HTTP_OK) {
                            bb.this.context = context;
                            notifier.a();
                        } else {
                            notifier.a(code);
                        }
                    }
                });
            }
        }.start();
    }

    /** Fetches a display ad for the listener. */
    public void a(final bm listener) {
        new Thread() {
            @Override
            public void run() {
                final String[] ad = new String[1];
                final int code = context == null ? -1 : status("/tapjoy/display", ad);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == HttpURLConnection.HTTP_OK) {
                            TextView view = new TextView(context);
                            view.setText(ad[0]);
                            listener.a(view);
                        } else if (code == -1) {
                            listener.a("not connected");
                        } else {
                            listener.a("no display ad (" + code + ")");
                        }
                    }
                });
            }
        }.start();
    }

    private static int status(String path, String[] body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("ads.host", "http://127.0.0.1:8089") + path).openConnection();
            conn.setConnectTimeout(15000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK && body != null) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
                body[0] = out.toString("UTF-8");
            }
            return code;
        } catch (Exception e) {
            return 0;
        }
    }
}
