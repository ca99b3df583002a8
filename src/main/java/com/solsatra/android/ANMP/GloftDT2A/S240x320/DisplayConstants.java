/*
 * Game and view dimensions, copied once from ScreenConfig's screen size when this interface is
 * initialized.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

interface DisplayConstants {
    int gameWidth = ScreenConfig.screenWidth;
    int gameHeight = ScreenConfig.screenHeight;
    int viewWidth = gameWidth;
    int viewHeight = gameHeight;
}
