package com.solsatra.android.wrapper;

import android.content.Context;

/**
 * Context lookup of the motion sensor: the context ResourceHelper holds.
 */
public class Utils {

    public static Context getContext() {
        return ResourceHelper.getContext();
    }
}
