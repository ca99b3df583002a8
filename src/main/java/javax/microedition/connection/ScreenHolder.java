/*
 * A Connection that also exposes a StreamConnection through getScreen.
 */
package javax.microedition.connection;

public interface ScreenHolder extends Connection {

	public abstract StreamConnection getScreen();

}
