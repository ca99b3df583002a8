/*
 * Tracks the screen to show and switches the MIDlet to it on the UI thread through
 * DisplaySwitcher. The single instance is created on the first getInstance and bound to the last
 * MIDlet passed. currentScreen is static, so every caller shares it. Before ready is set,
 * callSerially only keeps the latest runnable in pendingRunnable; afterwards, runnables go to the
 * current screen's view queue.
 */
package javax.microedition.androidwrapper;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.solsatra.android.wrapper.ResourceHelper;

import javax.microedition.midlet.MIDlet;

public class DisplayManager {

	MIDlet midlet;

	private static DisplayManager instance = null;
	public static boolean ready=false;
	public static Runnable pendingRunnable=null;
	
	static Screen2 currentScreen = null;
	private static Vibrator vibrator = null;

	public static DisplayManager getInstance(MIDlet midlet) {
		if (instance == null) {
			// One object answers to both names of Display: DisplayManager and lcdui.Display.
			instance = new javax.microedition.lcdui.Display();
		}
		instance.midlet = midlet;
		return instance;
	}

	public DisplayManager() {
	}

	public Screen2 getCurrent() {
		return currentScreen;
	}

	public void callSerially(Runnable r) {
		if (ready){
			if (currentScreen != null) {
				currentScreen.callSerially(r);
			} else {
				Log.e("Display","Error! Calling callserially before setCurrent or with current displayable=null");
			}
		}else{
			// Only one runnable is held, so a second call before ready replaces the first.
			pendingRunnable=r;
		}
		
	}

	public void setCurrent(Screen2 screen)
	{
		Screen2 oldScreen = currentScreen;
		if (screen != null) {
			currentScreen = screen;
			
			// The switch changes the content view, so it runs on the UI thread. midlet must
			// already be set through getInstance.
			this.midlet.runOnUiThread(new DisplaySwitcher(this));
		}
		// Runs whenever a screen was current before, even when screen is null and nothing changes.
		if (oldScreen != null) {
			((MIDlet)ResourceHelper.getContext()).closeOptionsMenu();
		}
	}

	public boolean vibrate(int i) {
		// The vibrator service is looked up on the first call and reused after that.
		if (vibrator == null) {
			vibrator = (Vibrator) ResourceHelper.getContext().getSystemService(
					Context.VIBRATOR_SERVICE);
		}

		vibrator.vibrate(i);
		return true;
	}

	public boolean canVibrate(int i) {
		return false;

	}

}
