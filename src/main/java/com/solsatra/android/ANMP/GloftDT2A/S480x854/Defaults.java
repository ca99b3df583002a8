/*
 * Holds two mutable static integer defaults, 100 and 25.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x854;

final class Defaults {
	public static int primary = 100;
	public static int secondary = 25;
}
