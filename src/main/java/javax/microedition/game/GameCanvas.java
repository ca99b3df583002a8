package javax.microedition.game;

import android.util.Log;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Key-state constants are single-bit masks, so several pressed keys can be ORed into one int and
 * tested with a bitwise AND.
 */
public abstract class GameCanvas extends Canvas{

	public static final int KEY_UP_PRESSED = 2;
	public static final int KEY_DOWN_PRESSED = 64;
	public static final int KEY_LEFT_PRESSED = 4;
	public static final int KEY_RIGHT_PRESSED = 32;
	public static final int KEY_FIRE_PRESSED = 256;
	public static final int KEY_GAME_A_PRESSED = 512;
	public static final int KEY_GAME_B_PRESSED = 1024;
	public static final int KEY_GAME_C_PRESSED = 2048;
	public static final int KEY_GAME_D_PRESSED = 4096;
	/**
	 * Stored from the constructor; no method shown reads it.
	 */
	private boolean suppressKeyEvents;
	
	/**
	 * @param suppressKeyEvents flag that indicates if key events should be suppressed
	 */
	protected GameCanvas(boolean suppressKeyEvents) {
		this.suppressKeyEvents = suppressKeyEvents;
	}

	/**
	 * Not implemented; always returns null.
	 */
	protected Graphics getGraphics(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/GameCanvas :: protected  getGraphics()");
		return null;
	}
	
	/**
	 * To be overridden in subclass
	 */
	@Override
	public void paint(Graphics g){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  paint(javax.microedition.lcdui.Graphics p0)");
	}
	
	/**
	 * Not implemented; always returns 0.
	 */
	public int getKeyStates(){
		// Callers testing masks against this value see no key as pressed.
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  getKeyStates()");
		return 0;
	}
	
	/** Not implemented */
	public void flushGraphics(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  flushGraphics()");
		return;
	}
	
	/** Not implemented */
	public void flushGraphics(int x, int y, int width, int height) {
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  flushGraphics(int p0, int p1, int p2, int p3)");
	}
}
