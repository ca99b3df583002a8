package javax.microedition.androidwrapper;

/**
 * The short name of the displayable that Display shows (a Screen2 with its view).
 */
public abstract class u extends Screen2 {
}
