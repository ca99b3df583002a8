/*
 * Stream connection with protocol, host, port and path length, plus an int value for each of five
 * byte keys, SUBTYPE_A to SUBTYPE_E, numbered 0 to 4.
 */
package javax.microedition.connection;

public interface TypedConnection extends StreamConnection {
    
    public byte SUBTYPE_A = 0;
    public byte SUBTYPE_B = 1;
    public byte SUBTYPE_C = 2;
    public byte SUBTYPE_D = 3;
    public byte SUBTYPE_E = 4;
    
    public int getValue(byte flag);
    public void setValue(byte flag, int value);

    public String getProtocol();
    public int getPort();
    public String getHost();
    
    public int getPathLength();
}
