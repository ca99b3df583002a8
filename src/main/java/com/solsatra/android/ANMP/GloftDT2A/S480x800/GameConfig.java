/*
 * Two mutable static settings: timeout 300 and retry limit 25.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

final class GameConfig
{

    public static int timeout = 300;
    public static int retryLimit = 25;

}
