/*
 * Base message contract: a settable name and a timestamp.
 */
package javax.messaging;

import java.util.Date;

public interface Message {
    
    public void setName(String name);    
    public String getName();
    public Date getTimestamp();
}
