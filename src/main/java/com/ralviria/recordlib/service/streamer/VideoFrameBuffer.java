package com.ralviria.recordlib.service.streamer;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A small bounded FIFO of frames between the copy thread and the encode thread; a full buffer
 * refuses a frame.
 */
class VideoFrameBuffer extends ArrayBlockingQueue<VideoFrame> {
    /**
     * At most four copied previews wait for the encoder. Any more are refused.
     */
    static final int CAPACITY = 4;

    VideoFrameBuffer() {
        super(CAPACITY);
    }

    void reset() {
        clear();
    }
}
