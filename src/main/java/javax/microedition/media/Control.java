package javax.microedition.media;

/**
 * The <code>Control</code> interface is the base interface for all player 
 * controls.
 * 
 */
public interface Control 
{		
}
