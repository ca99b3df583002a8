/*
 * ScreenHolder that also reports a connection name and a port.
 */
package javax.microedition.connection;

public interface PushConnection extends ScreenHolder {
    
    public String getConnectionName();
    
    public int getPort();
}
