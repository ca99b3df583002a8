/*
 * Starts the manager's loading, waits a fixed three seconds, then posts FreeCashResultTask to the
 * UI thread, which reads whatever hasPendingOffer holds then.
 */
package com.solsatra.android.ANMP.GloftDT2A;

class FreeCashTask implements Runnable {
    final FreeCashClickListener parent;

    FreeCashTask(FreeCashClickListener clickListener) {
        this.parent = clickListener;
    }

    @Override
    public void run() {
        parent.activity.adManager.startLoading();

        try {
            Thread.sleep(3000L);
        } catch (InterruptedException ignored) {
        }

        parent.activity.runOnUiThread(new FreeCashResultTask(this));
    }
}
