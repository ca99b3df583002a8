/*
 * HTTP view of a content stream connection: the caller sets the request method and properties,
 * then reads the response code, message, headers and dates, and can query each part of the URL.
 * The constants name the three request methods and the standard HTTP status codes, so callers can
 * compare getResponseCode against names rather than bare numbers.
 */
package javax.microedition.connection;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpConnection extends ContentConnection {
    
    public static String POST = "POST";
    public static String GET = "GET";
    public static String HEAD = "HEAD";

    /**
     * Fields of an interface are implicitly public, static and final, so these codes cannot be
     * reassigned although final is not written.
     */
    public static int HTTP_ACCEPTED = 202;
    public static int HTTP_BAD_GATEWAY = 502;
    public static int HTTP_BAD_METHOD = 405;
    public static int HTTP_BAD_REQUEST = 400;
    public static int HTTP_CLIENT_TIMEOUT = 408;
    public static int HTTP_CONFLICT = 409;
    public static int HTTP_CREATED = 201;
    public static int HTTP_ENTITY_TOO_LARGE = 413;
    public static int HTTP_EXPECT_FAILED = 417;
    public static int HTTP_FORBIDDEN = 403;
    public static int HTTP_GATEWAY_TIMEOUT = 504;
    public static int HTTP_GONE = 410;
    public static int HTTP_INTERNAL_ERROR = 500;
    public static int HTTP_LENGTH_REQUIRED = 411;
    public static int HTTP_MOVED_PERM = 301;
    public static int HTTP_MOVED_TEMP = 302;
    public static int HTTP_MULT_CHOICE = 300;
    public static int HTTP_NO_CONTENT = 204;
    public static int HTTP_NOT_ACCEPTABLE = 406;
    public static int HTTP_NOT_AUTHORITATIVE = 203;
    public static int HTTP_NOT_FOUND = 404;
    public static int HTTP_NOT_IMPLEMENTED = 501;
    public static int HTTP_NOT_MODIFIED = 304;
    public static int HTTP_OK = 200;
    public static int HTTP_PARTIAL = 206;
    public static int HTTP_PAYMENT_REQUIRED = 402;
    public static int HTTP_PRECON_FAILED = 412;
    public static int HTTP_PROXY_AUTH = 407;
    public static int HTTP_RANGE_NOT_SATISFIABLE = 416;
    public static int HTTP_REQUEST_TOO_LONG = 414;
    public static int HTTP_RESET = 205;
    public static int HTTP_SEE_OTHER = 303;
    public static int HTTP_TEMP_REDIRECT = 307;
    public static int HTTP_UNAUTHORIZED = 401;
    public static int HTTP_UNAVAILABLE = 503;
    public static int HTTP_UNSUPPORTED_TYPE = 415;
    public static int HTTP_USE_PROXY = 305;
    public static int HTTP_VERSION = 505;
        
    /**
     * Return the given default when the header is absent or cannot be parsed; the implementations
     * here get this from URLConnection.
     */
    public int getHeaderInt(String field, int defaultIntValue);
    public long getHeaderDate(String field, long defaultValue);
    /**
     * Index-based pair: getHeaderFieldKey(i) and getHeaderFieldAt(i) give the name and value of
     * the same header, so callers can walk all headers by counting up until null.
     */
    public String getHeaderFieldAt(int index);
    public String getHeaderFieldKey(int index);
    
    public String getRequestProperty(String field);
    
    public String getHeaderField(String field);
    
    public String getURL();
    public String getProtocol2();
    public String getHost2();
    public int getPort2();
    public String getFile2();
    public String getRef2();
    public String getQuery2();
    public String getRequestMethod();
    
    /**
     * Setters must run before anything reads the response, since the implementations here hand
     * them to URLConnection, which connects on the first header, response or stream read.
     */
    public void setRequestMethod(String type) throws ProtocolException;
    public void setRequestProperty(String type, String value);
    
    public int getResponseCode() throws IOException;
    public String getResponseMessage() throws IOException;
    
    /**
     * Times in milliseconds since the epoch, 0 when the header is missing, as URLConnection
     * reports them.
     */
    public long getExpiration();
    public long getDate();
    public long getLastModified();

}
