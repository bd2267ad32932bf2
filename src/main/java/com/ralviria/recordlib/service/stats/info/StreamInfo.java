package com.ralviria.recordlib.service.stats.info;

import java.util.UUID;

/**
 * Identity of this process's stream, handed to the native streamer.
 */
public class StreamInfo {
    private static String streamId;

    /**
     * A random UUID made on the first call and returned unchanged after.
     */
    public static synchronized String getStreamId() {
        // Synchronized so that two first callers cannot make two different ids.
        if (streamId == null) {
            streamId = UUID.randomUUID().toString();
        }
        return streamId;
    }
}
