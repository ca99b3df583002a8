package javax.microedition.androidwrapper;

/**
 * Stores nothing, so getString always returns null whatever text was given.
 */
public class Ticker {

	public Ticker(String p0) {

	}

	public String getString() {
		return null;
	}

	public void setString(String p0) {

	}
}
