/*
 * A public final class that declares no fields, methods or constructors.
 */
package com.solsatra.android.ANMP.GloftDT2A;

public final class StaticHolderOne {
}
