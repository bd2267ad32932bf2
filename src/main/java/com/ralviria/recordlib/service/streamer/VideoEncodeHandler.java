/*
 * Both messages run on one looper, so a stop posted after some frames is handled only once those
 * frames have been sent. Frames that arrive after it find no streamer.
 */
package com.ralviria.recordlib.service.streamer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The encode thread: message 1 sends the oldest buffered frame, message 2 stops and releases the
 * native streamer.
 */
class VideoEncodeHandler extends Handler {
    private final CameraStreamer streamer;

    VideoEncodeHandler(CameraStreamer streamer, Looper looper) {
        super(looper);
        this.streamer = streamer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Takes one frame per message; a frame polled while the native streamer is null is
                // thrown away.
                VideoFrame frame = streamer.videoBuffer.poll();
                if (frame != null && streamer.streamer != null) {
                    streamer.streamer.sendImgNoException(frame);
                }
                break;

            case 2:
                if (streamer.streamer != null) {
                    // Stop comes before release, and clearing the field makes every later message
                    // skip the send.
                    streamer.streamer.stop();
                    streamer.streamer.release();
                    streamer.streamer = null;
                }
                // Set even when there was no streamer, so anyone waiting on this flag is released
                // after any stop message.
                streamer.stopped = true;
                break;
        }
    }
}
