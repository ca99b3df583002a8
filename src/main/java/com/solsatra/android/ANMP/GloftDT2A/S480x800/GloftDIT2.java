/*
 * MIDlet entry point that builds one GameEngine on first start, resumes it on every start and asks
 * it to exit on destroy.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.io.InputStream;

import com.solsatra.android.wrapper.ResourceHelper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDIT2 extends MIDlet {

    /**
     * The class argument is ignored; assets open by path through ResourceHelper.openAsset.
     */
    public static final InputStream openResource(Class class1, String s)
    {
        return ResourceHelper.openAsset(s);
    }

    public GloftDIT2()
    {
        instance = this;
    }

    @Override
    public final void startApp()
    {
        // engine is static, so later startApp calls only resume it.
        if(engine == null)
        {
            engine = new GameEngine(this, Display.getDisplay(this));
            engine.start();
        }
        engine.resume();
    }

    @Override
    public final void pauseApp()
    {
        GameCanvasBase.startOnce();
    }

    @Override
    public final void destroyApp(boolean flag)
    {
        if(engine != null)
        {
            GameEngine.requestExit(true);
            GameCanvasBase.runState = -1;
        }
    }

    public static GloftDIT2 instance;
    private static GameEngine engine;
}
