/*
 * Opens an HttpURLConnection with GET on the given URL and serves only its response body, as a
 * buffered stream; each other stream method throws an IOException with no message. Failures during
 * setup are logged and swallowed, which leaves connection null.
 */
package javax.microedition.connection;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class StreamConnectionImpl implements StreamConnection {

    HttpURLConnection connection;

    public StreamConnectionImpl(String url){
          Log.d("StreamConnectionImpl", "url:"+url);
        try {

            // A URL that is not HTTP fails this cast with ClassCastException, which the general
            // handler below catches.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");

        } catch (UnknownHostException uhe) {
            Log.d("StreamConnectionImpl", "No internet avaliable");
        } catch (Exception e) {
            Log.d("StreamConnectionImpl", "Exception");
            e.printStackTrace();
        }

    }

    @Override
    public void close() {
        // Needs a live connection: after a failed constructor or an earlier close it is null, and
        // calling close throws NullPointerException.
        connection.disconnect();
        connection = null;

    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        throw new IOException();
    }

    /**
     * A failed request is logged and its IOException thrown on to the caller.
     */
    @Override
    public InputStream openInputStream() throws IOException {

        try {
        InputStream is = new BufferedInputStream(connection.getInputStream());
        // available counts only the bytes readable without blocking, which may be 0 even when a
        // body follows, so the log does not show the full length.
        Log.d("StreamConnectionImpl", "available="+is.available());
        return is;
        } catch (UnknownHostException uhe) {
            Log.d("StreamConnectionImpl", "UnknownHostException");
            throw uhe;
        } catch (IOException e) {
            Log.d("StreamConnectionImpl", "Exception");
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        throw new IOException();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        throw new IOException();
    }
}
