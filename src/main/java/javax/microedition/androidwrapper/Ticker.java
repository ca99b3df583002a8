package javax.microedition.androidwrapper;

/**
 * The text a screen shows in its ticker line.
 */
public class Ticker {
	private String text;

	public Ticker(String p0) {
		text = p0;
	}

	public String getString() {
		return text;
	}

	public void setString(String p0) {
		text = p0;
	}
}
