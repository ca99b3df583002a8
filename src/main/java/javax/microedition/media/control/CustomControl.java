package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>CustomControl</code> interface gives access to settings looked up by a key.
 * 
 */
public interface CustomControl extends Control {

    /**
     * Zero is the key used when no other key is chosen.
     */
    public static final int KEY_DEFAULT = 0;
    
    /**
     * Returns the setting for a key.
     * @param key the key of the setting.
     * @param ctl an argument for the lookup.
     * @return the setting, or null.
     */
    public Object getSetting( int key, Object ctl);

}
