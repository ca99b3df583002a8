/*
 * Adds nothing to Screen2; Alert, List2 and TextBox extend it.
 */
package javax.microedition.androidwrapper;

public abstract class Screen extends Screen2 {
}
