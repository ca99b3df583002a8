/*
 * Display and canvas sizes, copied from Dimensions once when this interface initializes. Later
 * changes to those fields do not reach these constants.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

interface DisplayConstants
{

  public static final int displayWidth = Dimensions.screenWidth;
  public static final int displayHeight = Dimensions.screenHeight;
  public static final int canvasWidth = DisplayConstants.displayWidth;
  public static final int canvasHeight = DisplayConstants.displayHeight;

}
