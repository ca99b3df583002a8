/*
 * Adapts a java.net URLConnection to HttpConnection by passing each query and setting straight to
 * it. When the URL yields an HttpURLConnection, HTTP-only calls such as method, response code and
 * disconnect go to it; otherwise they fall back to GET, 200, "OK", port 0 and a close that does
 * nothing. Request properties and method must be set before any header, response or input stream
 * call, because those make URLConnection connect.
 */
package javax.microedition.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnectionImpl implements HttpConnection {
    
    /**
     * Same object as urlConnection when the URL is HTTP, otherwise null; every HTTP-only call
     * checks it first.
     */
    HttpURLConnection httpUrlConnection;
    URLConnection urlConnection;
    /**
     * Connector mode bits, kept until openOutputStream reads the write bit.
     */
    int mode;

    public HttpConnectionImpl(String name, int mode) throws java.io.IOException {        
        // Opening a URLConnection does not contact the server yet; the network is used only when a
        // stream, header or response is requested.
        urlConnection = new URL(name).openConnection();
        
        if(urlConnection instanceof HttpURLConnection) {
            httpUrlConnection = (HttpURLConnection) urlConnection;
            httpUrlConnection.setRequestMethod(HttpConnection.GET);
        }
        
        // Input follows its bit in mode; output is turned on only when a stream is opened for it,
        // as an HTTP request with output enabled is sent as a POST.
        urlConnection.setDoInput((mode & Connector.MODE_READ) != 0); 
        this.mode = mode;

    }
    
    @Override
    public int getHeaderInt(String field, int defaultIntValue) {
        return urlConnection.getHeaderFieldInt(field, defaultIntValue);
    }
    
    @Override
    public long getHeaderDate(String field, long defaultValue) {
        return urlConnection.getHeaderFieldDate(field, defaultValue);
    }
    
    @Override
    public String getType() {
        return urlConnection.getContentType();
    }

    @Override
    public String getHeaderFieldAt(int index) {
        return urlConnection.getHeaderField(index);
    }

    @Override
    public void setRequestMethod(String type) throws ProtocolException {
        // On a connection that is not HTTP, the requested method is dropped without error.
        if(httpUrlConnection != null) {
            httpUrlConnection.setRequestMethod(type);
        }
    }

    @Override
    public void setRequestProperty(String field, String value) {
        urlConnection.setRequestProperty(field, value);
    }

    @Override
    public String getHeaderFieldKey(int index) {
        return urlConnection.getHeaderFieldKey(index);
    }

    @Override
    public String getRequestProperty(String field) {
        return urlConnection.getRequestProperty(field);
    }

    @Override
    public void close() {
        if(httpUrlConnection != null) {
            httpUrlConnection.disconnect();
        }
    }

    @Override
    public String getEncoding() {
        return urlConnection.getContentEncoding();
    }

    @Override
    public String getHeaderField(String field) {
       return urlConnection.getHeaderField(field);
    }

    @Override
    public long getLength() {
       // getContentLength is an int that is -1 when the length is unknown; that -1 is widened to a
       // long unchanged.
       return urlConnection.getContentLength();
    }

    @Override
    public String getURL() {
        return urlConnection.getURL().toString();
    }

    @Override
    public String getProtocol2() {
        return urlConnection.getURL().getProtocol();
    }

    @Override
    public String getHost2() {
        return urlConnection.getURL().getHost();
    }

    @Override
    public String getFile2() {
        return urlConnection.getURL().getFile();
    }

    @Override
    public String getRef2() {
        return urlConnection.getURL().getRef();
    }

    @Override
    public String getQuery2() {
        return urlConnection.getURL().getQuery();
    }

    @Override
    public int getPort2() {
        // Returns the URL's explicit port, which java.net.URL gives as -1 when the URL names none,
        // so the HTTP default 80 is not filled in.
        return httpUrlConnection != null ? httpUrlConnection.getURL().getPort() : 0;
    }

    @Override
    public String getRequestMethod() {
        return httpUrlConnection != null ? httpUrlConnection.getRequestMethod() : GET;
    }

    @Override
    public int getResponseCode() throws IOException {
       // With no HttpURLConnection there is no status to read and HTTP_OK is reported; with one,
       // this call sends the request if it has not gone yet.
       return httpUrlConnection != null ? httpUrlConnection.getResponseCode() : HTTP_OK;
    }

    @Override
    public String getResponseMessage() throws IOException {
       return httpUrlConnection != null ? httpUrlConnection.getResponseMessage() : "OK";
    }

    @Override
    public long getExpiration() {
        return urlConnection.getExpiration();
    }

    @Override
    public long getDate() {
        return urlConnection.getDate();
    }

    @Override
    public long getLastModified() {
        return urlConnection.getLastModified();
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Sends the request if needed; for an HTTP error status, HttpURLConnection throws an
        // IOException here instead of returning the body.
        return urlConnection.getInputStream();
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // Must come before getOutputStream and before any connect; in read-only mode 1 & 2 is 0,
        // so output stays off and URLConnection gives no stream.
        urlConnection.setDoOutput((mode & Connector.MODE_WRITE) != 0);
        return urlConnection.getOutputStream();
    }
    
    
}
