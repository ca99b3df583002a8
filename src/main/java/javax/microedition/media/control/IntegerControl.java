package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The <code>IntegerControl</code> interface contains methods to scale integer values.
 * 
 */ 
public interface IntegerControl extends Control
{
    /** 
     * Scales an int value.
     * @param value value to be scaled.
     * @return scaled value (int).
     */
    public int scaleInt( int value );

    
    /** 
     * Scales a long value.
     * @param value long value to be scaled.
     * @return scaled value (int).
     */
    public int scaleLong( long value );

    /**
     * Returns the period for the given value.
     * @param i value to get period from.
     * @return the period.
     */
    public long getPeriod(int i);
    
    /**
     * Returns the step at the given position.
     * @param i the position from which the step should be obtained.
     * @return the step.
     */
    public int getStep( int i );
}
