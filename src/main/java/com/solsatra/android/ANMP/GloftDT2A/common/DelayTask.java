/*
 * A one-shot timeout for the download engine. startDelayed cancels any pending timer and schedules
 * a new task. When the task fires, it cancels that timer, stops the engine from DownloadManager,
 * and marks the engine timed out and not busy.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

import java.util.Timer;
import java.util.TimerTask;

public class DelayTask extends TimerTask {
    private static Timer timer;

    public static void cancelTimer() {
        timer.cancel();
    }

    public static void startDelayed(long delayMs) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new DelayTask(), delayMs);
    }

    @Override
    public void run() {
        timer.cancel();
        HttpFetcher engine = DownloadManager.getEngine();
        engine.stop();
        engine.timedOut = true;
        engine.busy = false;
    }
}
