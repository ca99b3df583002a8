/*
 * An Android View that forwards size, drawing, touch and focus callbacks to a Screen2 delegate,
 * plus static helpers that pass hide and show notices to a GameCanvas.
 */
package javax.microedition.androidwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.ResourceHelper;

public class GameView extends View {

    private Screen2 delegate;

    public GameView(Context context, Screen2 delegate) {
        super(context);
        this.delegate = delegate;
    }

    /**
     * A null canvas is tolerated; the warning is logged only when ResourceHelper.debugMode is set.
     */
    public static void hideNotify(GameCanvas gameCanvas) {
        if (gameCanvas != null) {
            gameCanvas.onHide();
        } else if (ResourceHelper.debugMode) {
            Log.w("AndroidView", "Trying to do hideNotify without canvas");
        }
    }

    public static void showNotify(GameCanvas gameCanvas) {
        if (gameCanvas != null) {
            gameCanvas.onShow();
        } else if (ResourceHelper.debugMode) {
            Log.w("AndroidView", "Trying to do showNotify without canvas");
        }
    }

    public void sizeChanged(int w, int h)
    {
        delegate.setSize(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        sizeChanged(w, h);
    }

    /**
     * Not a View override; key events reach the delegate only when outside code calls this method.
     */
    public boolean handleKeyEvent(KeyEvent event)
    {
        return delegate.onKeyEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        delegate.paint(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return delegate.onTouchEvent(event);
    }

    /**
     * The focus flag is passed straight through, so gaining window focus is reported to the
     * delegate as visible and losing it as not visible.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        delegate.onVisibilityChanged(hasWindowFocus);
    }
}
