package com.ralviria.recordlib.service.util.audio;

/**
 * Mixes background music into each microphone buffer; the stream goes on with what it returns.
 */
public interface OnBgmMixerListener {
    /**
     * Called after the raw data listener, with that listener's result. What it returns goes on to
     * the pip mixer.
     */
    short[] onBgmMixer(short[] data, int size);
}
