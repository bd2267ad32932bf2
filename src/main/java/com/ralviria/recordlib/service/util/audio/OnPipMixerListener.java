package com.ralviria.recordlib.service.util.audio;

/**
 * Mixes picture-in-picture audio into each microphone buffer; the stream goes on with what it
 * returns.
 */
public interface OnPipMixerListener {
    /**
     * Called last of the three audio listeners. What it returns is the audio that gets sent.
     */
    short[] onPipMixer(short[] data, int size);
}
