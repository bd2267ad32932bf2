package com.ralviria.recordlib.service.stats;

import android.util.Log;

/**
 * Logs the native streamer's events: negative codes are failures, zero and positive ones status.
 */
public class StatsReporter {
    /**
     * The tag is the simple class name, and tests read the log by it.
     */
    static final String TAG = StatsReporter.class.getSimpleName();
    private static final StatsReporter INSTANCE = new StatsReporter();

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public void report(int what, int arg1, int arg2, String msg) {
        String event = "event " + what + " (" + arg1 + ", " + arg2 + "): " + msg;
        // Negative codes log at error level and all others at info.
        if (what < 0) {
            Log.e(TAG, event);
        } else {
            Log.i(TAG, event);
        }
    }
}
