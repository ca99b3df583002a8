/*
 * Adapts a URLConnection opened on an https URL to SecureHttpConnection, passing each call
 * straight through as HttpConnectionImpl does, with an optional console trace of each call.
 * HTTPS-only calls use the HttpsURLConnection when the URL produced one, and otherwise fall back
 * to GET, 200, "OK", port 0 or doing nothing. Unlike the HTTP class, the constructor sets no
 * request method, so the connection's own default applies. The request method and properties must
 * be set before the first header, response or stream call, since that makes the connection
 * connect.
 */
package javax.microedition.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpsConnectionImpl implements SecureHttpConnection{

    /**
     * When true, methods print a trace, and each getter fetches its value twice, once for the
     * print and once to return, so for response calls the print is what first sends the request.
     */
    boolean debug = false;
    /**
     * Set only when openConnection returned an HttpsURLConnection, otherwise null; each HTTPS-only
     * method checks it first.
     */
    HttpsURLConnection httpsConnection;
    /**
     * Always set; used for every call that any URLConnection supports.
     */
    URLConnection urlConnection;
    /**
     * Connector mode bits: 1 read, 2 write, 3 both.
     */
    int mode;

    public HttpsConnectionImpl(String string, int mode) throws IOException {      

        URL url = new URL(string);

        // Creating the connection does not contact the server; that waits for a header, response
        // or stream request.
        urlConnection = url.openConnection();
        if (urlConnection instanceof HttpsURLConnection) {
            httpsConnection = (HttpsURLConnection) urlConnection;
        }
        // Input is on only when the read bit is set; for example, mode 2 gives 2 & 1 = 0 and input
        // off. Output is decided later, in openOutputStream.
        urlConnection.setDoInput((mode & Connector.MODE_READ) != 0);
        this.mode = mode;
        // The trace only reports whether the HTTPS cast succeeded.
        if (debug) {
            if (httpsConnection != null) {
                System.out.println("HttpsConnectionIml.Https openconnect OKKKKKKKKKK");
            } else {
                System.out.println("HttpsConnectionIml.Https openconnect FAILLLLLLLL");
            }
        }
    }

    @Override
    public int getHeaderInt(String string, int i) {
        if (debug) {
            System.out.println("HttpsConnectionIml.getHeaderFieldInt:::" + urlConnection.getHeaderFieldInt(string, i));
        }
        // Returns i when the header is missing or is not a valid integer.
        return urlConnection.getHeaderFieldInt(string, i);
    }

    @Override
    public long getHeaderDate(String string, long l) {
        if (debug) {
            System.out.println("HttpsConnectionIml.getHeaderFieldDate::" + urlConnection.getHeaderFieldDate(string, l));
        }
        // Returns l when the header is missing or cannot be parsed as a date, otherwise
        // milliseconds since the epoch.
        return urlConnection.getHeaderFieldDate(string, l);
    }

    @Override
    public String getType() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getType" + urlConnection.getContentType());
        }
        return urlConnection.getContentType();
    }


    @Override
    public String getHeaderFieldAt(int index) {
        if (debug) {
            System.out.println("HttpsConnectionIml.getHeaderField" + urlConnection.getHeaderField(index));
        }
        // Value of the header at position index, paired with getHeaderFieldKey(index); null past
        // the last header, so callers can stop there.
        return urlConnection.getHeaderField(index);
    }

    @Override
    public void setRequestMethod(String type) throws ProtocolException {
        // If the URL did not yield an HttpsURLConnection, the method is dropped with no error.
        if (httpsConnection != null) {
            if (debug) {
                System.out.println("HttpsConnectionIml.setRequestMethod:::" + type);
            }
            httpsConnection.setRequestMethod(type);
        }
    }

    @Override
    public void setRequestProperty(String key, String value) {
        if (debug) {
            System.out.println("HttpsConnectionIml.setRequestProperty::::" + key + ":::" + value);
        }
        // Request properties must be set before the connection connects, or URLConnection throws
        // IllegalStateException.
        urlConnection.setRequestProperty(key, value);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        if (debug) {
            System.out.println("HttpsConnectionIml.getHeaderFieldKey:::" + urlConnection.getHeaderFieldKey(n));
        }
        return urlConnection.getHeaderFieldKey(n);
    }

    @Override
    public String getRequestProperty(String key) {
        if (debug) {
            System.out.println("HttpsConnectionIml.getRequestProperty:::" + urlConnection.getRequestProperty(key));
        }
        return urlConnection.getRequestProperty(key);
    }

    @Override
    public void close() {

        // Disconnect exists only on the HTTP subtype, so for any other connection close does
        // nothing.
        if (httpsConnection != null) {
            if (debug) {
                System.out.println("HttpsConnectionIml.close");
            }
            httpsConnection.disconnect();
        }
    }

    @Override
    public String getEncoding() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getEncoding:::" + urlConnection.getContentEncoding());
        }
        return urlConnection.getContentEncoding();
    }

    @Override
    public String getHeaderField(String string) {
        if (debug) {
            System.out.println("HttpsConnectionIml.getHeaderField:::" + urlConnection.getHeaderField(string));
        }
        return urlConnection.getHeaderField(string);
    }

    @Override
    public long getLength() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getLength::::" + urlConnection.getContentLength());
        }
        // Content length is an int, -1 when unknown, widened to a long.
        return urlConnection.getContentLength();
    }

    @Override
    public String getURL() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getURL::" + urlConnection.getURL().toString());
        }
        return urlConnection.getURL().toString();
    }

    @Override
    public String getProtocol2() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getProtocol::::" + urlConnection.getURL().getProtocol());
        }
        return urlConnection.getURL().getProtocol();
    }

    @Override
    public String getHost2() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getHost::::" + urlConnection.getURL().getHost());
        }
        return urlConnection.getURL().getHost();
    }

    @Override
    public String getFile2() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getFile:::" + urlConnection.getURL().getFile());
        }
        return urlConnection.getURL().getFile();
    }

    @Override
    public String getRef2() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getRef::" + urlConnection.getURL().getRef());
        }
        return urlConnection.getURL().getRef();
    }

    @Override
    public String getQuery2() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getQuery:::" + urlConnection.getURL().getQuery());
        }
        return urlConnection.getURL().getQuery();
    }

    @Override
    public int getPort2() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getPort::::" + (httpsConnection != null ? httpsConnection.getURL().getPort() : 0));
        }
        // Explicit port from the URL, -1 when the URL names none; 0 only when there is no
        // HttpsURLConnection.
        return httpsConnection != null ? httpsConnection.getURL().getPort() : 0;
    }

    @Override
    public String getRequestMethod() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getRequestMethod:::" + (httpsConnection != null ? httpsConnection.getRequestMethod() : GET));
        }
        // GET is reported when there is no HttpsURLConnection, matching the HttpConnection.GET
        // constant.
        return httpsConnection != null ? httpsConnection.getRequestMethod() : GET;
    }

    @Override
    public int getResponseCode() throws IOException {
        if (debug) {
            System.out.println("HttpsConnectionIml.getResponseCode::::" + (httpsConnection != null ? httpsConnection.getResponseCode() : HTTP_OK));
        }
        // With an HttpsURLConnection this sends the request if it has not gone yet and waits for
        // the status; otherwise HTTP_OK is reported.
        return httpsConnection != null ? httpsConnection.getResponseCode() : HTTP_OK;
    }

    @Override
    public String getResponseMessage() throws IOException {
        if (debug) {
            System.out.println("HttpsConnectionIml.getResponseMessage:::" + (httpsConnection != null ? httpsConnection.getResponseMessage() : "OK"));
        }
        // Reason phrase from the status line, which can be null if the server sends none, or "OK"
        // when there is no HttpsURLConnection.
        return httpsConnection != null ? httpsConnection.getResponseMessage() : "OK";
    }

    @Override
    public long getExpiration() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getExpiration::" + urlConnection.getExpiration());
        }
        return urlConnection.getExpiration();
    }

    @Override
    public long getDate() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getDate()::" + urlConnection.getDate());
        }
        return urlConnection.getDate();
    }

    @Override
    public long getLastModified() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getLastModified::" + urlConnection.getLastModified());
        }
        return urlConnection.getLastModified();
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        if (debug) {
            System.out.println("HttpsConnectionIml.openDataInputStream");
        }

        return new DataInputStream(openInputStream());
    }

    @Override
    public InputStream openInputStream() throws IOException {
        if (debug) {
            System.out.println("HttpsConnectionIml.openInputStream");
        }
        // Connects and returns the body; for an error status, the HTTP connection throws an
        // IOException instead.
        return urlConnection.getInputStream();
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        if (debug) {
            System.out.println("HttpsConnectionIml.openDataOutputStream");
        }
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        if (debug) {
            System.out.println("HttpsConnectionIml.openOutputStream");
        }
        // Output must be enabled before getOutputStream; with the write bit clear, as in mode 1
        // where 1 & 2 is 0, it is disabled and no output stream is given.
        urlConnection.setDoOutput((mode & Connector.MODE_WRITE) != 0);
        return urlConnection.getOutputStream();
    }

    @Override
    public SecurityInfo getSecurityInfo() {
        if (debug) {
            System.out.println("HttpsConnectionIml.getSecurityInfo");
        }
        // Always throws, so callers of the SecureHttpConnection contract get no SecurityInfo from
        // this class.
        throw new UnsupportedOperationException("getSecurityInfo ::: Not supported yet.");
    }
}
