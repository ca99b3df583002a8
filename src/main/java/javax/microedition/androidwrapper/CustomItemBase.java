package javax.microedition.androidwrapper;

/**
 * Custom item: subclasses supply painting and sizing, and take the key presses the form passes on.
 */
public abstract class CustomItemBase  extends Item {
	
	/**
	 * Single-bit values that can be OR-combined into a mask.
	 */
	protected static final int FLAG_1 = 1; 
	protected static final int FLAG_2 = 2;
	protected static final int FLAG_4 = 4;
	protected static final int FLAG_8 = 8;
	protected static final int FLAG_16 = 16;
	protected static final int FLAG_32 = 32;
	protected static final int FLAG_64 = 64;
	protected static final int FLAG_128 = 128;
	
	protected static final int FLAG_NONE = 0;
	
	
	protected CustomItemBase(String label) {
		setLabel2(label);
	}

	/**
	 * The form gives a custom item its key presses.
	 */
	protected final int getInteractionModes2(){
		return FLAG_4;
	}
	/**
	 * The D-pad and its centre as the game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; 0
	 * for other keys.
	 */
	public int getGameAction2(int keyCode) {
		switch (keyCode) {
			case android.view.KeyEvent.KEYCODE_DPAD_UP: return 1;
			case android.view.KeyEvent.KEYCODE_DPAD_LEFT: return 2;
			case android.view.KeyEvent.KEYCODE_DPAD_RIGHT: return 5;
			case android.view.KeyEvent.KEYCODE_DPAD_DOWN: return 6;
			case android.view.KeyEvent.KEYCODE_DPAD_CENTER: return 8;
			default: return 0;
		}
	}
	protected final void repaint3(int x, int y, int w, int h) {
		repaint();
	}
	protected abstract void paint(Graphics g, int w, int h);
	protected abstract int getContentWidth();
	protected abstract int getContentHeight();


	/**
	 * Always false, so traversal never stays inside the item.
	 */
	protected boolean traverse2(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) {
		return false;
	}
	
	
	protected void sizeChanged2(int w, int h) {
	}
	protected abstract int getPreferredWidth3(int arg0) ;
	protected void pointerPressed2(int x, int y){
	}
	protected abstract int getPreferredHeight3(int arg0) ;
	protected void pointerReleased2(int x, int y) {
		
	}
	protected final void invalidate2() {
		repaint();
	}
	protected void keyPressed2(int keyCode) {
		
	}
	protected void pointerDragged2(int x, int y) {
		
	}
	protected final void repaint2() {
		repaint();
	}
	protected void keyReleased2(int keyCode) {
	}
	
	protected void traverseOut2() {
	}
	protected void keyRepeated2(int keyCode) {
	}
	protected void showNotify2() {
	}
	protected void hideNotify2() {
	}

	/**
	 * Keys other than up and down, which move the form's focus, go to keyPressed2.
	 */
	@Override
	boolean key(android.view.KeyEvent event) {
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_DOWN) return false;
		keyPressed2(event.getKeyCode());
		return true;
	}
}
