/*
 * Screen size and sizing values for a 240 by 400 display, held as mutable statics.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

final class Dimensions
{
		public static int screenWidth = 240;
		public static int screenHeight = 400;
		public static int maxSize = 300;
		public static int fontSize = 14;
}
