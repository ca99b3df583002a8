package javax.microedition.androidwrapper;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The Canvas of a MIDlet, over a GameView. It paints the game through a Graphics, placed on
 * the view at originX/originY and scaled by scaleX/scaleY when scaling is on, and passes key,
 * touch, show/hide, size and command events on.
 *
 * Each event comes in under its readable name (keyPressed, pointerPressed, paint, hideNotify, ...)
 * and by default goes on to its short name (a(int), d(int,int), a(Graphics), e(), ...), so a game may
 * override either one.
 */
public abstract class GameCanvas extends Displayable {

	/** Scale from game pixels to view pixels, set with setScale. */
	public static float scaleX = 1.0f;
	public static float scaleY = 1.0f;
	/** Top left corner of the game area on the view, set with setGameArea. */
	public static int originX = 0;
	public static int originY = 0;
	/** Size of the game area in game pixels; 0 means the view's own size. */
	public static int canvasWidth = 0;
	public static int canvasHeight = 0;
	/** Whether paint scales the game area, set with setScaled. */
	public static boolean scaled = false;
	/** Key code the Back key is reported as, set with setBackKeyCode. */
	public static int keyBack = 0;
	/** Whether keys other than Menu and Back reach the canvas, set with setKeyPassThrough. */
	public static boolean keyPassThrough = false;
	/** Number of touch pointers followed; above 1 the multi-touch handler is used. */
	public static int maxPointers = 1;
	/** Whether the touch handler draws its overlay over each frame. */
	public static boolean drawTouchOverlay = false;

	private final KeyHandler keyHandler;
	private final TouchHandler touchHandler;
	private int paintCount;

	public GameCanvas() {
		super();
		keyHandler = new DefaultKeyHandler(this);
		if (maxPointers > 1) {
			touchHandler = new MultiTouchHandler(this, null);
		} else {
			touchHandler = new SingleTouchHandler(this);
		}
	}

	public static void setScale(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	public static void setGameArea(int x, int y, int width, int height) {
		originX = x;
		originY = y;
		canvasWidth = width;
		canvasHeight = height;
	}

	public static void setScaled(boolean scale) {
		scaled = scale;
	}

	public static void setKeyPassThrough(boolean passThrough) {
		keyPassThrough = passThrough;
	}

	public static void setBackKeyCode(int keyCode) {
		keyBack = keyCode;
	}

	public int getWidth() {
		if (canvasWidth > 0) {
			return canvasWidth;
		}
		return (int) (view.getWidth() / (scaled ? scaleX : 1.0f));
	}

	public int getHeight() {
		if (canvasHeight > 0) {
			return canvasHeight;
		}
		return (int) (view.getHeight() / (scaled ? scaleY : 1.0f));
	}

	/**
	 * Each paint gets a fresh Graphics, so translation, clip, colour and font start anew.
	 */
	@Override
	protected void paint(Canvas canvas) {
		Graphics graphics = new Graphics(canvas);
		int saveCount = canvas.save();
		canvas.translate(originX, originY);
		if (scaled) {
			canvas.scale(scaleX, scaleY);
		}
		paint(graphics);
		if (drawTouchOverlay) {
			touchHandler.draw(graphics);
		}
		canvas.restoreToCount(saveCount);
		synchronized (this) {
			paintCount++;
			notifyAll();
		}
	}

	protected void paint(Graphics g) {
		a(g);
	}

	protected void a(Graphics g) {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return keyHandler.onKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchHandler.onTouchEvent(event);
	}

	protected void keyPressed(int keyCode) {
		a(keyCode);
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
		b(keyCode);
	}

	protected void a(int keyCode) {
	}

	protected void b(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
		d(x, y);
	}

	protected void pointerReleased(int x, int y) {
		e(x, y);
	}

	protected void pointerDragged(int x, int y) {
		f(x, y);
	}

	protected void d(int x, int y) {
	}

	protected void e(int x, int y) {
	}

	protected void f(int x, int y) {
	}

	/**
	 * Called by GameView.hideNotify.
	 */
	void onHide() {
		hideNotify();
	}

	/**
	 * Called by GameView.showNotify.
	 */
	void onShow() {
		showNotify();
	}

	protected void hideNotify() {
		e();
	}

	protected void showNotify() {
		f();
	}

	protected void e() {
	}

	protected void f() {
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			GameView.showNotify(this);
		} else {
			GameView.hideNotify(this);
		}
	}

	/**
	 * The view's size in view pixels; the game is told its size in game pixels.
	 */
	@Override
	public void setSize(int w, int h) {
		sizeChanged(getWidth(), getHeight());
	}

	@Override
	protected void sizeChanged(int w, int h) {
		a(w, h);
	}

	protected void a(int w, int h) {
	}

	/**
	 * The view always fills the window, so either mode only tells the game its size again.
	 */
	public void setFullScreenMode(boolean mode) {
		if (view.getWidth() > 0) {
			sizeChanged(getWidth(), getHeight());
		}
	}

	public void e(boolean mode) {
		setFullScreenMode(mode);
	}

	public void B() {
		repaint();
	}

	/**
	 * Waits for the next paint when called off the UI thread while the canvas is shown. On the UI
	 * thread the paint can only come once the caller returns, so there is nothing to wait for.
	 */
	public void serviceRepaints() {
		if (Looper.myLooper() == Looper.getMainLooper() || !view.isShown()) {
			return;
		}
		synchronized (this) {
			int count = paintCount;
			while (paintCount == count) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void C() {
		serviceRepaints();
	}

	public void a(Command command) {
		addCommand2(command);
	}
}
