/*
 * Root connection contract; close is its only operation.
 */
package javax.microedition.connection;

public interface Connection {
   
    public void close();
}
