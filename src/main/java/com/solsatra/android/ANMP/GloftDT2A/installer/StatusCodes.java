package com.solsatra.android.ANMP.GloftDT2A.installer;

/**
 * Consecutive status values from 550 to 554.
 */
public final class StatusCodes {
	public static final int STATUS_FIRST = 550;
	public static final int STATUS_SECOND = 551;
	public static final int STATUS_THIRD = 552;
	public static final int STATUS_FOURTH = 553;
	public static final int STATUS_FIFTH = 554;
}
