/*
 * Runs on the looper it is given and pulls from the streamer's shared AudioBuffer, one chunk per
 * message, so each write needs one matching message.
 */
package com.ralviria.recordlib.service.streamer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ShortBuffer;

/**
 * The audio encode thread: message 1 sends the oldest buffered chunk to the native streamer.
 */
class AudioEncodeHandler extends Handler {
    private final CameraStreamer streamer;

    AudioEncodeHandler(CameraStreamer streamer, Looper looper) {
        super(looper);
        this.streamer = streamer;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // A null chunk means the buffer was emptied, for example by reset, after the message
            // was posted.
            AudioBuffer.Chunk chunk = streamer.audioBuffer.poll();
            FFStreamer ffStreamer = streamer.streamer;
            // With no native streamer the chunk has still been removed, so it is lost; only size
            // samples starting at offset 0 are sent, with the chunk's own timestamp.
            if (chunk != null && ffStreamer != null) {
                ffStreamer.sendAudio(ShortBuffer.wrap(chunk.samples), 0, chunk.size, chunk.timestamp);
            }
        }
    }
}
