/*
 * Opens assets by path, ignoring the class argument, and passes the fixed 480x854 screen bounds to
 * the given Graphics object.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x854;

import com.solsatra.android.wrapper.ResourceHelper;

import java.io.InputStream;

import javax.microedition.androidwrapper.Font;
import javax.microedition.androidwrapper.Graphics;

final class ScreenInit {
    public static final InputStream openStream(Class class_, String path) {
        return ResourceHelper.openAsset(path);
    }

    static void setupScreen(Graphics graphics) {
        Font.getFont(0, 1, 8);
        graphics.d(0, 0, 480, 854);
    }
}
