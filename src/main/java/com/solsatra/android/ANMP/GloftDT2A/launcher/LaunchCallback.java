/*
 * Five-method contract through which a launcher is initialized with a context and told of
 * installer layout changes.
 */
package com.solsatra.android.ANMP.GloftDT2A.launcher;

import android.content.Context;

public interface LaunchCallback {
    int getResultCode(int state);
    int getStateCode(int gameMissing);
    void init(Context context);
    boolean shouldWait(boolean gameMissing);
    void onStateChanged(int state);
}
