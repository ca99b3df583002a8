/*
 * Callback that gets a command together with its screen; Screen2 stores one listener.
 */
package javax.microedition.androidwrapper;

public interface CommandListener {
	public void commandAction(Command c, Screen2 s);
}
