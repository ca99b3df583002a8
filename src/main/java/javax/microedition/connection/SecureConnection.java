/*
 * Typed stream connection that also exposes SecurityInfo.
 */
package javax.microedition.connection;

public interface SecureConnection extends TypedConnection {
    
    public SecurityInfo getSecurityInfo();
}
