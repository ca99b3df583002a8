/*
 * Read-only description of a secure session: certificate, protocol, cipher suite and peer name.
 */
package javax.microedition.connection;

import javax.microedition.security.Certificate;

public interface SecurityInfo {
    
    public Certificate getCertificate();
    
    public String getProtocol();
    
    public String getCipherSuite();
    
    public String getPeerName();
}
