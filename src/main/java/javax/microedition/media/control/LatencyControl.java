package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>LatencyControl</code> interface provides methods to
 * get and set a delay.
 * 
 */
public interface LatencyControl extends Control {

    /**
     * A delay of zero is the default.
     */
    public static final long DEFAULT_DELAY = 0;

  
    /**
     * The delay is a long, matching setDelay's argument.
     */
    public long getDelay();    

    public void setDelay(long musDelayTime);    

}
