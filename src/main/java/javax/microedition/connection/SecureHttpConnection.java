/*
 * HttpConnection that adds SecurityInfo and restates getPort2.
 */
package javax.microedition.connection;

public interface SecureHttpConnection extends HttpConnection {
    
    @Override
    public int getPort2();
    public SecurityInfo getSecurityInfo();    
}
