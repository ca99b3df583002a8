package com.solsatra.android.ANMP.GloftDT2A.installer;

/**
 * Consecutive request values from 201 to 204.
 */
public final class RequestCodes {
	public static final int REQUEST_FIRST = 201;
	public static final int REQUEST_SECOND = 202;
	public static final int REQUEST_THIRD = 203;
	public static final int REQUEST_FOURTH = 204;
}
