/*
 * Declares seven consecutive public int constants, 240 through 246, with no behavior of their own.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

public final class ErrorCodes {
	public static final int ERROR_FIRST = 240;
	public static final int ERROR_SECOND = 241;
	public static final int ERROR_THIRD = 242;
	public static final int ERROR_FOURTH = 243;
	public static final int ERROR_FIFTH = 244;
	public static final int ERROR_SIXTH = 245;
	public static final int ERROR_SEVENTH = 246;
}
