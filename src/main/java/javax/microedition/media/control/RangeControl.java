package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The <code>RangeControl</code> interface defines methods to control the value of a bounded integer (range).
 *
 */
public interface RangeControl extends Control {

    /** 
     * Returns the minimum value of this <code>RangeControl</code>.
     * @return the minimum value.
     */
    public int getMinValue();

    /** 
     * Clamps a value to the range.
     * @param iPosition position to resolve.
     * @return the clamped value of iPosition.
     */
    public int clampValue(int iPosition);

    /** 
     * Returns the maximum value of this <code>RangeControl</code>.
     * @return the maximum value.
     */ 
    public int getMaxValue();

    /** 
     * Returns the default value of this <code>RangeControl</code>.
     * @return the default value.
     */ 
    public int getDefaultValue();
}
