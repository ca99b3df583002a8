/*
 * Base for displayables. The constructor builds a GameView from the shared context, and repaint,
 * callSerially and the size queries all go through that view. Commands are kept in a raw list with
 * a single listener. The title, ticker, visibility, size, paint and input hooks here do nothing or
 * return null or false.
 */
package javax.microedition.androidwrapper;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.ResourceHelper;

import java.util.ArrayList;

public abstract class Screen2 {
	protected GameView view;
	public ArrayList commands = null;
	public CommandListener commandListener=null;
	
	public Screen2() {
		commands = new ArrayList();
		// createView runs from this constructor, so an override runs before any subclass fields
		// are initialised.
		createView();
	}

	public String getTitle() {
		return null;
	}

	public Ticker getTicker() {
		return null;
	}

	public boolean isShown() {
		return false;
	}

	public int getWidth2() {
		// Android reports 0 until the view has been laid out.
		return view.getWidth();
	}

	public int getHeight2() {
		return view.getHeight();
	}
	
	public View createView(){
		view = new GameView(ResourceHelper.getContext(),this);
		return view;
	}
	
	public GameView getView(){
		return view;
	}
	
	public void repaint(){
		// postInvalidate may be called from any thread; the redraw happens later on the UI thread.
		view.postInvalidate();

	}
	
	protected void sizeChanged(int w, int h){
		
	}
	
	protected void paint(Canvas g){
	}

	
	public void callSerially(Runnable r){
		// Queues r to run on the UI thread; DisplayManager.callSerially routes runnables here.
		view.post(r);
	}
	
	public void setTicker2(Ticker t){
		
	}
	
	public void setTitle2(String title){
		
	}
	
	public void addCommand2(Command c){
		commands.add(c);
	}
	
	public void setCommandListener2(CommandListener c){
		commandListener = c;
	}

	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void removeCommand2(Command c){
		// ArrayList.remove drops the first command that Command.equals matches.
		commands.remove(c);
	}
	
	public void onVisibilityChanged(boolean visible) {
	}
	
	public void setSize(int w, int h){
		
	}
	
	public int getViewHeight() {
		return view.getHeight();
	}

	public int getViewWidth() {
		return view.getWidth();
	}
}
