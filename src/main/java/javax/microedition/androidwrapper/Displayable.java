package javax.microedition.androidwrapper;

/**
 * What Display shows: a Screen2 with its view.
 */
public abstract class Displayable extends Screen2 {
}
