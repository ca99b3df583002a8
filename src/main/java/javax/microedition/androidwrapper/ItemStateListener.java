/*
 * Told by Item.notifyStateChanged2 which item of its form changed.
 */
package javax.microedition.androidwrapper;

public interface ItemStateListener {
	public abstract void itemStateChanged(Item p0);
}
