/*
 * Opens packaged assets through ResourceHelper, ignoring the class argument, and clips a Graphics
 * to the game area defined in DisplayConstants.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.io.InputStream;

import com.solsatra.android.wrapper.ResourceHelper;
import javax.microedition.androidwrapper.Font;
import javax.microedition.androidwrapper.Graphics;

final class ScreenUtil {
    public static final InputStream openResource(Class clazz, String path) {
        return ResourceHelper.openAsset(path);
    }

    static void clipToGameArea(Graphics g) {
        Font.getFont(0, 1, 8);
        g.setClip(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
    }
}
