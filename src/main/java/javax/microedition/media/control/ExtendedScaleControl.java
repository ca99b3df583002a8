/*
 * Extends the scaling control contract with a limit query and a multiplier-based scaling call.
 */
package javax.microedition.media.control;

/**
 * The   <code>ExtendedScaleControl</code> interface extends <code>ScaleControl</code>.
 * 
 */
public interface ExtendedScaleControl extends ScaleControl {
   
    public int getLimit();
    
    public int scaleBy( int mult );
}
