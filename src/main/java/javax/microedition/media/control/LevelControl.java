package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>LevelControl</code> interface contains methods to manage the volume level.
 * 
 */
public interface LevelControl extends Control {
/**
 * Sets the level.
 * @param level the requested level.
 * @return the level reached.
 */
    public int setLevel(int level);
    
/**
 * Sets the mute state.
 * @param onOff true to mute.
 */
	public void setMute(boolean onOff);


/**
 * @return true if muted.
 */
    public boolean isMute();

    /**
     * Returns the current level.
     * @return integer value representing the current level.
     */    
    public int getLevel();
    
}
