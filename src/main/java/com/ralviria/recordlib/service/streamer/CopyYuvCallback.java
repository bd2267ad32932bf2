package com.ralviria.recordlib.service.streamer;

import android.os.Handler;
import android.os.Message;

/**
 * Callback of the copy thread, which only runs posted tasks and gets no messages.
 */
class CopyYuvCallback implements Handler.Callback {
    CopyYuvCallback(CameraStreamer streamer) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler handle the message itself.
        return false;
    }
}
