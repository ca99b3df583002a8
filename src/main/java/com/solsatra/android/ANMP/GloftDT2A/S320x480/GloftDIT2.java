/*
 * MIDlet entry point. startApp builds and initializes a single GameEngine on the first start and
 * resumes it on every start. destroyApp shuts the engine down and clears it, and pauseApp releases
 * GraphicsUtil resources.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.solsatra.android.wrapper.ResourceHelper;

public class GloftDIT2 extends MIDlet {

    public GloftDIT2(){
        instance = this;
    }
    @Override
    public final void startApp(){
        if(gameInstance == null){
            gameInstance = new GameEngine(this,Display.getDisplay(this));
            gameInstance.init();
        }
        gameInstance.resume();
    }

    @Override
    public final void destroyApp(boolean unconditional_destroy){
        if(gameInstance != null)
        {
            GameEngine.shutdown(true);
            GraphicsUtil.pendingIndex = -1;
            gameInstance = null;
        }

    }

    @Override
    public final void pauseApp()
    {
        GraphicsUtil.release();
    }

    private static GameEngine gameInstance;
    public static GloftDIT2 instance;
    
    /**
     * Opens s as an app asset through ResourceHelper.
     */
    public static final InputStream openResource(Class class1, String s){
        return ResourceHelper.openAsset( s);
    }
}
