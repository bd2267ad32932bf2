/*
 * Samples pass from write on one thread to poll on another through a lock-free unbounded queue, so
 * write never blocks or refuses, and poll returns null when nothing is waiting.
 */
package com.ralviria.recordlib.service.streamer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A FIFO of microphone chunks between the audio thread and the audio encode thread.
 */
class AudioBuffer {
    /**
     * Keeps the caller's array itself, not a copy, together with how many of its samples are
     * valid, so the writer must not refill that array after write.
     */
    static class Chunk {
        final short[] samples;
        final int size;
        final long timestamp;

        Chunk(short[] samples, int size, long timestamp) {
            this.samples = samples;
            this.size = size;
            this.timestamp = timestamp;
        }
    }

    private final ConcurrentLinkedQueue<Chunk> chunks = new ConcurrentLinkedQueue<>();

    void write(short[] samples, int size, long timestamp) {
        chunks.add(new Chunk(samples, size, timestamp));
    }

    Chunk poll() {
        return chunks.poll();
    }

    /**
     * Drops every queued chunk; encode messages already posted for them then find an empty queue
     * and do nothing.
     */
    void reset() {
        chunks.clear();
    }
}
