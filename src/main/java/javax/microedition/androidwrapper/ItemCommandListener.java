/*
 * Receives a command invoked on an item, with that item.
 */
package javax.microedition.androidwrapper;

public interface ItemCommandListener {
	public abstract void commandAction(Command p0, Item p1);
}
