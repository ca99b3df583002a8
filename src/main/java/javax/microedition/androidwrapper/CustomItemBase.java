package javax.microedition.androidwrapper;

import android.util.Log;

/**
 * Placeholder custom item: subclasses supply painting and sizing, while every other hook only logs
 * an error.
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
	
	
	/**
	 * Label is discarded.
	 */
	protected CustomItemBase(String label) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  javax/microedition/lcdui/CustomItem(java.lang.String p0)");
	}

	/**
	 * Always 0, meaning no mode bits are set.
	 */
	protected final int getInteractionModes2(){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected final  getInteractionModes()");
		return 0;
	}
	public int getGameAction2(int keyCode) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: public  getGameAction(int p0)");
		return 0;
	}
	protected final void repaint3(int x, int y, int w, int h) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected final  repaint(int p0, int p1, int p2, int p3)");
	}
	protected abstract void paint(Graphics g, int w, int h);
	protected abstract int getContentWidth();
	protected abstract int getContentHeight();


	/**
	 * Always false, so traversal never stays inside the item.
	 */
	protected boolean traverse2(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  traverse(int p0, int p1, int p2, int[] p3)");
		return false;
	}
	
	
	protected void sizeChanged2(int w, int h) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  sizeChanged(int p0, int p1)");
	}
	protected abstract int getPreferredWidth3(int arg0) ;
	protected void pointerPressed2(int x, int y){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  pointerPressed(int p0, int p1)");
	}
	protected abstract int getPreferredHeight3(int arg0) ;
	protected void pointerReleased2(int x, int y) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  pointerReleased(int p0, int p1)");
		
	}
	protected final void invalidate2() {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected final  invalidate()");
		
	}
	protected void keyPressed2(int keyCode) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  keyPressed(int p0)");
		
	}
	protected void pointerDragged2(int x, int y) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  pointerDragged(int p0, int p1)");
		
	}
	protected final void repaint2() {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected final  repaint()");
		
	}
	protected void keyReleased2(int keyCode) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  keyReleased(int p0)");
	}
	
	protected void traverseOut2() {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  traverseOut()");
	}
	protected void keyRepeated2(int keyCode) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  keyRepeated(int p0)");
	}
	protected void showNotify2() {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  showNotify()");
	}
	protected void hideNotify2() {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/CustomItem :: protected  hideNotify()");
	}
}
