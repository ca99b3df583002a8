/*
 * Screen size (320 by 480) and HUD layout defaults, held in mutable static fields.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

/**
 * Screen config!
 */
final class ScreenConfig
{
    public static  int screenWidth = 320;
    public static  int screenHeight = 480;

    public static  int hudWidth = 300;
    public static  int rowHeight = 25;
}
