package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>StringControl</code> interface contains methods to manage names.
 * 
 */
public interface StringControl extends Control {

    /**
     * All four separators are a single space, so output is the same whichever one is used.
     */
    public static final String SEPARATOR_A = " ";

    public static final String SEPARATOR_D = " ";
    
    public static final String SEPARATOR_B = " ";

    public static final String SEPARATOR_C = " ";
    
    /** Get the names as an array of strings */
    public String[] getNames();
    
    /** Format the given name */
    public String formatName(String name);

}
