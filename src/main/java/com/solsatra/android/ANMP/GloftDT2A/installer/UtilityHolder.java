package com.solsatra.android.ANMP.GloftDT2A.installer;

/**
 * Holds nothing and cannot be subclassed.
 */
public final class UtilityHolder {
}
