package javax.microedition.androidwrapper;

import javax.microedition.midlet.MIDlet;

/**
 * The short name of Display, as the game calls it: a(MIDlet) gets it, a() and a(Displayable) read and set
 * the current screen, a(Runnable) runs serially, a(int) vibrates.
 */
public class s extends DisplayManager {

	public static s a(MIDlet midlet) {
		return (s) getInstance(midlet);
	}

	public Screen2 a() {
		return getCurrent();
	}

	public void a(Displayable screen) {
		setCurrent(screen);
	}

	public void a(Runnable r) {
		callSerially(r);
	}

	public boolean a(int duration) {
		return vibrate(duration);
	}
}
