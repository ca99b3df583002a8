/*
 * Mutable static layout settings for a 240×320 screen: size, line spacing, baseline and frame
 * rate.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

final class ScreenConfig {
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int lineSpacing = 24;
    public static int baseline = 25;
    public static int fps = 20;
}
