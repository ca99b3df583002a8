/*
 * Adds a settable address string to a Message, with its getter.
 */
package javax.messaging;

public interface Addressed extends Message {
    
    public String getAddress();
    public void setAddress(String address);
    
}
