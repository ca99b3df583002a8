/*
 * Single-method callback that is handed a MessageConnection when notified.
 */
package javax.messaging;

public interface MessageListener {
    
    public void onMessage(MessageConnection conn);
    
}
