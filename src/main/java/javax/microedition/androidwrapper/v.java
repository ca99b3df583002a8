package javax.microedition.androidwrapper;

/**
 * The short name under which the game asks for a Font.
 */
public final class v {

	private v() {
	}

	public static Font a(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}
}
