package com.solsatra.android.ANMP.GloftDT2A.common;

/**
 * Fetches one URL on its own thread through an HttpFetcher, with DelayTask as the time-out. The
 * body goes to the device's ResultData message; the result code is 0 on success, 1 on failure
 * and 2 on time-out.
 */
public class DownloadManager {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_TIMED_OUT = 2;

    private static HttpFetcher engine = null;
    private static int resultCode = -1;

    private final DeviceIdProvider device;
    private volatile boolean done = false;

    public DownloadManager(DeviceIdProvider device) {
        this.device = device;
    }

    public static HttpFetcher getEngine() {
        return engine;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public boolean isDone() {
        return done;
    }

    public void start(final String url) {
        done = false;
        resultCode = -1;
        engine = new HttpFetcher();
        new Thread() {
            public void run() {
                DelayTask.startDelayed(HttpFetcher.TIMEOUT);
                try {
                    byte[] body = engine.get(url);
                    device.getResultData().setMessage(new String(body, "UTF-8"));
                    resultCode = RESULT_OK;
                } catch (Exception e) {
                    resultCode = engine.timedOut ? RESULT_TIMED_OUT : RESULT_FAILED;
                }
                DelayTask.cancelTimer();
                done = true;
            }
        }.start();
    }
}
