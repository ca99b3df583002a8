package javax.microedition.lcdui;

import javax.microedition.androidwrapper.DisplayManager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDP name of the Display; DisplayManager builds its one instance as this class.
 */
public class Display extends DisplayManager {

	public static Display getDisplay(MIDlet midlet) {
		return (Display) getInstance(midlet);
	}
}
