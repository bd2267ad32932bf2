package com.ralviria.recordlib.service.streamer;

/**
 * Thrown by the native streamer, for example when start() is given a URL it refuses.
 */
public class StreamerException extends Exception {
    /**
     * Carries only a message, with no cause and no error code.
     */
    public StreamerException(String message) {
        super(message);
    }
}
