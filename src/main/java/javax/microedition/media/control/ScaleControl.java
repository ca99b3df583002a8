package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>ScaleControl</code> interface contains methods to control scaling.
 * 
 */
public interface ScaleControl extends Control{

    /** 
     * @return offset.
     */ 
    public int getOffset();
    
    /**
     * Applies an offset.
     * @param offset value to be offset
     * @return the resulting value
     */
    public int applyOffset( int offset );
    
    /**
     * Multiplier and divisor are returned separately, so a caller can form the scale as a ratio
     * without losing integer precision.
     */
    public int getMultiplier();
    
    public int getDivisor();
}
