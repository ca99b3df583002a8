package javax.microedition.lcdui;

import javax.microedition.androidwrapper.s;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDP name of the Display; DisplayManager builds its one instance as this class.
 */
public class Display extends s {

	public static Display getDisplay(MIDlet midlet) {
		return (Display) getInstance(midlet);
	}
}
