/*
 * Connection contract for creating messages by optional type and address, sending them, reporting
 * their size and setting a listener, plus three type name constants.
 */
package javax.messaging;

import javax.microedition.connection.Connection;

public interface MessageConnection extends Connection {
   
    public Message newMessage();
    
    public Message newMessage(String type);
    
    public Message newMessage(String type, String address);
    
    public void send(Message message);
    
    public void setListener(MessageListener listener);
    
    public int getMessageSize(Message message);
    
    public String TEXT_TYPE = "text";
    public String BINARY_TYPE = "binary";
    public String MULTIPART_TYPE = "multipart";
}
