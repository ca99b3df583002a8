package javax.microedition.game;

import android.util.DisplayMetrics;
import android.view.KeyEvent;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;
import javax.microedition.lcdui.Canvas;

/**
 * Key-state constants are single-bit masks, so several pressed keys can be ORed into one int and
 * tested with a bitwise AND. The game draws into an off-screen buffer (getGraphics) that
 * flushGraphics brings to the screen.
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
	 * When set, keys that are game keys reach only the key states, not keyPressed/keyReleased of
	 * the game.
	 */
	private boolean suppressKeyEvents;

	/** Keys held down, and keys pressed since the last getKeyStates. */
	private int keyStates, latchedKeyStates;

	private Image buffer;
	
	/**
	 * @param suppressKeyEvents flag that indicates if key events should be suppressed
	 */
	protected GameCanvas(boolean suppressKeyEvents) {
		this.suppressKeyEvents = suppressKeyEvents;
	}

	/**
	 * The Graphics of the off-screen buffer, which is as large as the canvas (the screen while
	 * the view has no size yet).
	 */
	protected Graphics getGraphics(){
		if (buffer == null) {
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			buffer = Image.createImage(getWidth() > 0 ? getWidth() : metrics.widthPixels,
					getHeight() > 0 ? getHeight() : metrics.heightPixels);
		}
		return buffer.getGraphics();
	}
	
	/**
	 * Shows the off-screen buffer; to be overridden in subclass
	 */
	@Override
	public void paint(Graphics g){
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * The game keys held down or pressed since the last call.
	 */
	public int getKeyStates(){
		int states = keyStates | latchedKeyStates;
		latchedKeyStates = 0;
		return states;
	}
	
	public void flushGraphics(){
		repaint();
		serviceRepaints();
	}
	
	/** The whole buffer is shown again. */
	public void flushGraphics(int x, int y, int width, int height) {
		flushGraphics();
	}

	@Override
	protected void keyPressed(int keyCode) {
		int state = keyState(keyCode);
		keyStates |= state;
		latchedKeyStates |= state;
		if (state == 0 || !suppressKeyEvents) {
			super.keyPressed(keyCode);
		}
	}

	@Override
	protected void keyReleased(int keyCode) {
		int state = keyState(keyCode);
		keyStates &= ~state;
		if (state == 0 || !suppressKeyEvents) {
			super.keyReleased(keyCode);
		}
	}

	/**
	 * The key-state bit of a key: the D-pad and its centre, or the phone keys 2, 4, 6, 8, 5 and
	 * 1, 3, 7, 9 for games A to D.
	 */
	private static int keyState(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_2: return KEY_UP_PRESSED;
			case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_8: return KEY_DOWN_PRESSED;
			case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_4: return KEY_LEFT_PRESSED;
			case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_6: return KEY_RIGHT_PRESSED;
			case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_5: return KEY_FIRE_PRESSED;
			case KeyEvent.KEYCODE_1: return KEY_GAME_A_PRESSED;
			case KeyEvent.KEYCODE_3: return KEY_GAME_B_PRESSED;
			case KeyEvent.KEYCODE_7: return KEY_GAME_C_PRESSED;
			case KeyEvent.KEYCODE_9: return KEY_GAME_D_PRESSED;
			default: return 0;
		}
	}
}
