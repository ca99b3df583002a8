/*
 * Declares four consecutive public int constants, 260 through 263, with no behavior of their own.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

public final class ActionCodes {
	public static final int ACTION_FIRST = 260;
	public static final int ACTION_SECOND = 261;
	public static final int ACTION_THIRD = 262;
	public static final int ACTION_FOURTH = 263;
}
