package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.io.InputStream;

import com.solsatra.android.wrapper.ResourceHelper;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The lifecycle overrides come from the wrapper's MIDlet; their meaning rests on that
 * class, so only the effects shown here are described.
 */
public class GloftDIT2 extends MIDlet {
    private static GameScreen engine;
    public static GloftDIT2 instance;

    public GloftDIT2() {
        instance = this;
    }

    public static final InputStream openResource(Class cls, String name) {
        return ResourceHelper.openAsset(name);
    }

    @Override
    public final void startApp() {
        if (engine == null || GameEngine.state < 0) {
            // The engine is kept in a static field, so later calls reuse it instead of building
            // a second one; a new one is made once the old one has exited (a new start after it).
            GameScreen e = new GameScreen(this, Display.getDisplay(this));
            engine = e;
            e.startGame();
        }
        // Runs on every call, including the first; it resumes an engine that pauseApp paused and
        // leaves a running one as it is.
        engine.resumeGame();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            // Does nothing until an engine exists; otherwise it flags the exit and sets the core
            // run state to -1.
            GameScreen.setExiting(true);
            GameEngine.state = -1;
        }
    }

    @Override
    public final void pauseApp() {
        GameEngine.pauseGame();
    }
}
