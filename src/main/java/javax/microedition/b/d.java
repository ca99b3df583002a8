package javax.microedition.b;

import javax.microedition.androidwrapper.GameCanvas;

/**
 * The short name of the Canvas that the game engines extend.
 */
public abstract class d extends GameCanvas {
}
