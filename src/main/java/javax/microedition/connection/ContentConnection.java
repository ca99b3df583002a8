/*
 * Stream connection that also reports content type, encoding and length.
 */
package javax.microedition.connection;

public interface ContentConnection extends StreamConnection {
    
    public String getType();
    public String getEncoding();
    public long getLength();
}
