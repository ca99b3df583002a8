/*
 * Joins input and output connections into one type with no new members.
 */
package javax.microedition.connection;

public interface StreamConnection extends InputConnection, OutputConnection {
    
}
