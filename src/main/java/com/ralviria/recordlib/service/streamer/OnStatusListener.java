package com.ralviria.recordlib.service.streamer;

/**
 * Gets each event that the native streamer posts; negative codes in RecorderConstants are failures.
 */
public interface OnStatusListener {
    /**
     * what is the event code; arg1, arg2 and msg are that event's details.
     */
    void onStatus(int what, int arg1, int arg2, String msg);
}
