/*
 * Stream connection with an int code and an int code for each seq value.
 */
package javax.microedition.connection;

public interface NumericConnection extends StreamConnection {
    
    public int getCode();
    public int getCodeFor(int seq);
}
