/*
 * Layout sizes copied from ScreenConfig when this interface initializes, so later changes there
 * are not seen here.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

public interface LayoutConstants {

    public static final int layoutWidth = ScreenConfig.screenWidth;
    public static final int layoutHeight = ScreenConfig.screenHeight;
    public static final int layoutPanelWidth = layoutWidth;
    public static final int layoutRowHeight = layoutHeight;

}
