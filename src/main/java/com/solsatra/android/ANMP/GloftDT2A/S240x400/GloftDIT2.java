/*
 * MIDlet entry point, which records itself in instance. startApp builds and initializes one
 * AudioMixer on its first call and calls update on every call. destroyApp releases it and sets
 * GameEngine.state to -1. pauseApp calls GameEngine.initOnce.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.solsatra.android.wrapper.ResourceHelper;

public class GloftDIT2 extends MIDlet
{
  public static GloftDIT2 instance;
  private static AudioMixer engine;

  public GloftDIT2()
  {
	instance = this;
  }
  
  public static final InputStream loadResource(Class localClass, String res) {
    return ResourceHelper.openAsset(res);
  }
  
  @Override
  public final void startApp() {
    if(engine == null) {
      engine = new AudioMixer(this, Display.getDisplay(this));
      engine.init();
    }
    
    engine.update();
  }
  
  @Override
  public final void destroyApp(boolean unconditional) {
    if(engine != null) {
      AudioMixer.release(true);
      GameEngine.state = -1;
      // Clearing the field makes a later startApp build a new AudioMixer.
      engine = null;
    }
  }
  
  @Override
  public final void pauseApp() {
    GameEngine.initOnce();
  }
}
