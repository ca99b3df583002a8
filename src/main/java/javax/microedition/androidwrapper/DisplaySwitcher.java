package javax.microedition.androidwrapper;

import android.widget.RelativeLayout;

import javax.microedition.midlet.MIDlet;

/**
 * Runs on the UI thread to install the current screen's view as the activity content.
 */
class DisplaySwitcher implements Runnable {
	
	final DisplayManager manager;

	DisplaySwitcher(DisplayManager managerInstance) {
		manager = managerInstance;
	}

	@Override
	public void run() {
		// A window that already has focus sends no focus change for the new content, so the old
		// screen and the new one are told here, through the same calls a focus change makes.
		Screen2 oldScreen = this.manager.midlet.currentScreen;
		boolean switched = this.manager.midlet.hasWindowFocus() && oldScreen != DisplayManager.currentScreen;
		if (switched && oldScreen != null)
			oldScreen.view.onWindowFocusChanged(false);
		// With the ad layout, the view is added into the shared main layout and the ad views are
		// set up against it.
		if (MIDlet.useAdLayout) {
			RelativeLayout.LayoutParams adLp;
			adLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			adLp.addRule(RelativeLayout.CENTER_VERTICAL);
			adLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// Adding a view that already has a parent throws, so the old screen view and the new
			// one are taken out of the layout before the new one is added.
			if (oldScreen != null)
				MIDlet.mainLayout.removeView(oldScreen.view);
			MIDlet.mainLayout.removeView(DisplayManager.currentScreen.view);
			MIDlet.mainLayout
					.addView(DisplayManager.currentScreen.view, adLp);
			this.manager.midlet.setContentView(MIDlet.mainLayout);
			MIDlet.adHelper
					.initAdViews(MIDlet.mainLayout);

			this.manager.midlet.currentScreen = DisplayManager.currentScreen;

		} else {
			this.manager.midlet
					.setContentView(DisplayManager.currentScreen.view);
			this.manager.midlet.currentScreen = DisplayManager.currentScreen;
		}
		if (switched)
			DisplayManager.currentScreen.view.onWindowFocusChanged(true);
	}

}
