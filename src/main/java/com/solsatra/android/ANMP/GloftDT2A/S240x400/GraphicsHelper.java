/*
 * Opens assets through ResourceHelper and prepares a Graphics object by passing it the origin and
 * the full display width and height from DisplayConstants.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

import java.io.InputStream;

import javax.microedition.androidwrapper.Font;
import javax.microedition.androidwrapper.Graphics;

import com.solsatra.android.wrapper.ResourceHelper;

final class GraphicsHelper
{
  public static final InputStream loadResource(Class localClass, String res) {
    return ResourceHelper.openAsset(res);
  }

  static void initDisplay(Graphics gfx)
  {
    Font.getFont(0, 1, 8);
    gfx.d(0, 0, DisplayConstants.displayWidth, DisplayConstants.displayHeight);
  }
}
