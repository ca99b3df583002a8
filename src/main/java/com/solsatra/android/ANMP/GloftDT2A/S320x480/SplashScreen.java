/*
 * Opens assets through ResourceHelper and has a splash step that passes (0, 0) and the full layout
 * width and height to the graphics context.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

import java.io.InputStream;

import javax.microedition.androidwrapper.Font;
import javax.microedition.androidwrapper.Graphics;

import com.solsatra.android.wrapper.ResourceHelper;

final class SplashScreen
{


    public static final InputStream openResourceStream(Class class1, String s){
        return ResourceHelper.openAsset( s);
    }
    static void drawSplash(Graphics g)
    {
        Font.getFont(0, 1, 8);
        
        g.d(0, 0, LayoutConstants.layoutWidth, LayoutConstants.layoutHeight);
    }
}
