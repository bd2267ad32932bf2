package com.ralviria.recordlib.service.util.audio;

/**
 * Gets each microphone buffer first; the stream goes on with the samples it returns.
 */
public interface OnAudioRawDataListener {
    /**
     * Called first of the three audio listeners. What it returns goes on to the bgm mixer.
     */
    short[] OnAudioRawData(short[] data, int size);
}
