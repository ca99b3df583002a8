package javax.microedition.lcdui;

import javax.microedition.androidwrapper.GameCanvas;

/**
 * The MIDP name of the Canvas.
 */
public abstract class Canvas extends GameCanvas {
}
