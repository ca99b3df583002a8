package javax.messaging;

/**
 * Binary message whose payload is exchanged as a raw byte array.
 */
public interface BinaryMessage extends Message {

    /**
     * Retrieves the contents of the binary message.
     */
    public byte[] getContent();
    
    /**
     * Sets the contents of the binary message.
     */
    public void setContent(byte[] data);
}
