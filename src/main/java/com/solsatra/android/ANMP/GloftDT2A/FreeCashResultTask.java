/*
 * Runs on the UI thread after FreeCashTask's delay and reports from the ad manager's
 * hasPendingOffer: a success toast followed by showPendingOffer, or a "No free cash." toast.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.widget.Toast;

class FreeCashResultTask implements Runnable {
    final FreeCashTask parent;

    FreeCashResultTask(FreeCashTask freeCashTask) {
        this.parent = freeCashTask;
    }

    @Override
    public void run() {
        if (parent.parent.activity.adManager.hasPendingOffer) {
            Toast.makeText(parent.parent.activity, "Success.", Toast.LENGTH_SHORT).show();
            parent.parent.activity.adManager.showPendingOffer();
        } else {
            Toast.makeText(parent.parent.activity, "No free cash.", Toast.LENGTH_SHORT).show();
        }
    }
}
