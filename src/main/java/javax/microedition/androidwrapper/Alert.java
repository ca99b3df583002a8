/*
 * Shows title, image, text and indicator stacked top to bottom on a white screen, each part
 * starting below the previous one. Dismissal by key, touch or timer always goes through dismissed,
 * which cancels any pending timer before passing the command to the listener. The timer is armed
 * on the main looper by onVisibilityChanged, so setTimeout2 affects the next time the alert
 * becomes visible.
 */
package javax.microedition.androidwrapper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A screen telling the user something: title, text, image and indicator. Centre, enter, back or a
 * touch gives the listener the alert's first command (DISMISS_COMMAND when it has none); a timeout
 * other than FOREVER gives it DISMISS_COMMAND once the alert has been shown that long.
 */
public class Alert extends Screen {
	/**
	 * Negative, yet accepted by setTimeout2; with it no timer is posted, so only a key or touch
	 * dismisses.
	 */
	public static final int FOREVER = -2;
	/**
	 * The command the listener gets when the alert is dismissed.
	 */
	public static final Command DISMISS_COMMAND = new Command("", Command.COMMAND_TYPE_4, 0);
	/**
	 * Milliseconds; both the initial timeout and what getDefaultTimeout2 reports.
	 */
	private static final int DEFAULT_TIMEOUT = 2000;

	private String title, text;
	private Image image;
	private AlertType type;
	private GaugeView indicator;
	private int timeout = DEFAULT_TIMEOUT;
	/**
	 * Bound to the main looper, so the dismiss runnable runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Posted by onVisibilityChanged and removed by it and by dismissed, so at most one timer is
	 * pending.
	 */
	private final Runnable dismiss = new Runnable() {
		public void run() {
			dismissed(DISMISS_COMMAND);
		}
	};

	public Alert(String title) {
		this(title, null, null, null);
	}

	public Alert(String title, String alertText, Image image,
			AlertType type) {
		this.title = title;
		text = alertText;
		this.image = image;
		this.type = type;
	}

	public int getDefaultTimeout2() {
		return DEFAULT_TIMEOUT;
	}

	public void setTimeout2(int p0) {
		// Zero and other negatives are rejected: -1 throws, -2 (FOREVER) is stored.
		if (p0 <= 0 && p0 != FOREVER) throw new IllegalArgumentException("timeout " + p0);
		timeout = p0;
	}

	public void setString2(String p0) {
		text = p0;
		repaint();
	}

	public void setType2(AlertType p0) {
		type = p0;
	}

	public void setIndicator2(GaugeView p0) {
		indicator = p0;
		repaint();
	}

	public void setImage2(Image p0) {
		image = p0;
		repaint();
	}

	public int getTimeout2() {
		return timeout;
	}

	public AlertType getType2() {
		return type;
	}

	public String getString2() {
		return text;
	}

	public Image getImage2() {
		return image;
	}

	public GaugeView getIndicator2() {
		return indicator;
	}

	@Override
	public void setTitle2(String p0) {
		title = p0;
		repaint();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Clearing first restarts the full timeout on each show and cancels it on hide: shown for
		// 1500 of 2000 ms, hidden, then shown again, it waits another 2000 ms.
		handler.removeCallbacks(dismiss);
		if (visible && timeout != FOREVER) {
			handler.postDelayed(dismiss, timeout);
		}
	}

	@Override
	protected void paint(Canvas canvas) {
		Paint paint = FormView.textPaint();
		canvas.drawColor(Color.WHITE);
		int top = 0;
		// drawText's result is used as the top of the next part, so the parts stack without
		// overlapping.
		if (title != null) top = FormView.drawText(canvas, paint, title, top);
		if (image != null) {
			// Drawn at the left edge with a null paint; top then moves down by the image height.
			canvas.drawBitmap(image.bitmap, 0, top, null);
			top += image.getHeight();
		}
		if (text != null) top = FormView.drawText(canvas, paint, text, top);
		if (indicator != null) FormView.drawText(canvas, paint, indicator.text(), top);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		// Only the down press of centre, enter or back is taken; everything else returns false for
		// other handlers.
		if (event.getAction() != KeyEvent.ACTION_DOWN
				|| (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_BACK)) {
			return false;
		}
		dismissed(commands.isEmpty() ? DISMISS_COMMAND : (Command) commands.get(0));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift ends the touch, so one tap gives one command rather than one per down,
		// move and up.
		if (event.getAction() != MotionEvent.ACTION_UP) return false;
		dismissed(commands.isEmpty() ? DISMISS_COMMAND : (Command) commands.get(0));
		return true;
	}

	private void dismissed(Command command) {
		// Cancelling the timer keeps a manual dismissal from being followed later by a second
		// DISMISS_COMMAND.
		handler.removeCallbacks(dismiss);
		if (commandListener != null) {
			commandListener.commandAction(command, this);
		}
	}
}
