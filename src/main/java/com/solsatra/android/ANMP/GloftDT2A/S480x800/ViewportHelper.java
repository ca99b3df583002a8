/*
 * Opens assets by path through ResourceHelper, ignoring the class argument, and passes a graphics
 * object the fixed 480 by 800 area.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.io.InputStream;

import com.solsatra.android.wrapper.ResourceHelper;

import javax.microedition.androidwrapper.Font;
import javax.microedition.androidwrapper.Graphics;

final class ViewportHelper
{

    public static final InputStream openResource(Class class1, String s)
    {
        return ResourceHelper.openAsset(s);
    }

    static void setupViewport(Graphics g)
    {
        Font.getFont(0, 1, 8);
        g.d(0, 0, 480, 800);
    }
}
