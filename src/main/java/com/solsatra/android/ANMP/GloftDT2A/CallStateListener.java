/*
 * Pauses and resumes the game around phone calls. On ringing (state 1) it moves the task to the
 * back and records whether to resume. When the line goes idle (state 0) after a ringing or
 * off-hook state, it waits three seconds and launches Start again.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.content.Intent;
import android.telephony.PhoneStateListener;

class CallStateListener extends PhoneStateListener {
    final IGPActivity activity;

    CallStateListener(IGPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case 0:
                if (IGPActivity.resumeAfterCall) {
                    IGPActivity.resumeAfterCall = false;
                    if (IGPActivity.mode == 1 || IGPActivity.mode == 2) {
                        try {
                            Thread.sleep(3000L);
                        } catch (Exception ignored) {
                        }
                        IGPActivity.started = false;
                        Intent intent = new Intent(activity, Start.class);
                        activity.startActivity(intent);
                    }
                }
                break;
            case 1:
                String message = "Ringing (" + incomingNumber + ")";
                // Resume only if the game had finished loading when the call came in.
                IGPActivity.resumeAfterCall = IGPActivity.loaded;
                activity.moveTaskToBack(true);
                break;
        }
        // mode keeps the previous state, so the idle branch can check that the call rang or was
        // answered before it ended.
        IGPActivity.mode = state;
        super.onCallStateChanged(state, incomingNumber);
    }
}
