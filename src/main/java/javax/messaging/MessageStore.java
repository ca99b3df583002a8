/*
 * Contract for a stored message with a type, headers that can hold several values per key and are
 * checked or removed by key and value, string flags, a title, a sender, and MessageParts added,
 * removed, listed or looked up by id.
 */
package javax.messaging;

public interface MessageStore extends Message {
    
    public String getType();
    public void setType(String type);

    @Override
    public void setName(String name);

    public void clear();
    
    public void setHeader(String key, String value);
    public String getHeader(String key);
    
    public String[] getHeaderValues(String key);
    
    /* both key and value */
    boolean containsHeader(String key, String value);
    public boolean removeHeader(String key, String value);
    
    public boolean isFlagged(String flag);
    public boolean hasFlag(String flag);
    public void setFlag(String flag);
    
    public void setTitle(String title);
    @Override
    public String getName();
    public String getSender();
    public void addPart(MessagePart part);
    public boolean removePart(MessagePart part);
    public MessagePart getPartById(String id);
    public MessagePart[] getParts();
}
