/*
 * Each handle from create names one Reverb whose delay lines and read positions persist across
 * process calls, so consecutive buffers form one continuous signal. Handles are never reused.
 * setLevel and process on an unknown or deleted handle get null from the map and throw
 * NullPointerException, while delete on such a handle does nothing.
 */
package com.ralviria.recordlib.service.util.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A plain reverb: four feedback comb filters whose delays scale with the sample rate, mixed into
 * the dry signal by level. Instances are kept by handle.
 */
public class ReverbUtils {
    private static final float[] COMB_DELAYS_SECONDS = {0.0297f, 0.0371f, 0.0411f, 0.0437f};
    /**
     * Each pass through a line keeps 0.7 of the stored value, so an echo fades by that factor on
     * every round trip.
     */
    private static final float FEEDBACK = 0.7f;
    private static final Map<Long, Reverb> reverbs = new ConcurrentHashMap<>();
    /**
     * Handles start at 1, so 0 never names a reverb.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private static class Reverb {
        final short[][] combs = new short[COMB_DELAYS_SECONDS.length][];
        final int[] positions = new int[COMB_DELAYS_SECONDS.length];
        int level;

        Reverb(int sampleRate) {
            for (int i = 0; i < combs.length; i++) {
                // At 44100 Hz the first line holds 0.0297 x 44100 = 1309.77 samples, which the
                // cast cuts to 1309; Math.max keeps every length at least 1, so the modulo in
                // process never divides by zero.
                combs[i] = new short[Math.max(1, (int) (COMB_DELAYS_SECONDS[i] * sampleRate))];
            }
        }
    }

    public static long create(int sampleRate) {
        long handle = nextHandle.getAndIncrement();
        reverbs.put(handle, new Reverb(sampleRate));
        return handle;
    }

    /**
     * 0 turns the reverb off, 100 gives only reverb: the level is its share of the output.
     */
    public static void setLevel(long handle, int level) {
        // Clamps to the range 0..100, so 150 becomes 100 and -5 becomes 0.
        reverbs.get(handle).level = Math.max(0, Math.min(100, level));
    }

    /**
     * size must not exceed samples.length; the result is a new array holding exactly size samples.
     */
    public static short[] process(long handle, short[] samples, int size) {
        Reverb reverb = reverbs.get(handle);
        short[] out = new short[size];
        for (int n = 0; n < size; n++) {
            float wet = 0;
            for (int i = 0; i < reverb.combs.length; i++) {
                short[] comb = reverb.combs[i];
                int pos = reverb.positions[i];
                // Reads the sample stored one full delay ago, stores the input plus 0.7 of it in
                // the same slot, then advances the position, wrapping at the line's length.
                float delayed = comb[pos];
                comb[pos] = clip(samples[n] + FEEDBACK * delayed);
                reverb.positions[i] = (pos + 1) % comb.length;
                wet += delayed;
            }
            // Averaging the four lines keeps the wet signal in the range of a single line.
            wet /= reverb.combs.length;
            // A linear mix by level: with level 50, a dry sample of 1000 and empty lines (wet 0),
            // the output is (1000 x 50 + 0 x 50) / 100 = 500.
            out[n] = clip((samples[n] * (100 - reverb.level) + wet * reverb.level) / 100f);
        }
        return out;
    }

    public static void delete(long handle) {
        reverbs.remove(handle);
    }

    /**
     * Saturates instead of wrapping, so 40000 becomes 32767 rather than a negative value.
     */
    private static short clip(float sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }
}
