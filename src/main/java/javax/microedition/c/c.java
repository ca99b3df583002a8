package javax.microedition.c;

import java.io.InputStream;

/**
 * The short name of the Manager, as the game's sound code calls it.
 */
public final class c {

	private c() {
	}

	public static e a(InputStream stream, String contentType) {
		return (e) javax.microedition.media.Manager.createPlayer(stream, contentType);
	}
}
