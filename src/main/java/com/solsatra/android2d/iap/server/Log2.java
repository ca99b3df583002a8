package com.solsatra.android2d.iap.server;

import android.util.Log;

/**
 * Logging of the IAP library.
 */
public class Log2 {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
