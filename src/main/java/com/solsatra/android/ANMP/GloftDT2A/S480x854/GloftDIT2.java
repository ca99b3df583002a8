/*
 * Application entry point: startApp builds and starts a single GameScreen on its first call and
 * shows it on every call, pauseApp forwards to GameEngine.pause, and destroyApp flags exit,
 * destroys the engine and drops the screen, so a later startApp would build a new one.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x854;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.solsatra.android.wrapper.ResourceHelper;

public class GloftDIT2 extends MIDlet {
	private static GameScreen engine;
	public static GloftDIT2 instance;

	public GloftDIT2() {
		instance = this;
	}

	/**
	 * The class argument is not used; the path is opened as an asset through ResourceHelper.
	 */
	public static final InputStream openResource(Class cls, String path) {
		return ResourceHelper.openAsset(path);
	}

	@Override
	public final void startApp() {
		if (engine == null) {
			engine = new GameScreen(this,
					Display.getDisplay(this));
			engine.start();
		}
		engine.show();
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		if (engine != null) {
			GameScreen.setExiting(true);
			GameEngine.destroy();
			engine = null;
		}
	}

	@Override
	public final void pauseApp() {
		GameEngine.pause();
	}
}
