/*
 * All three methods are synchronized on the player, so play from the audio thread and stop or
 * release from another thread never overlap. The track can be stopped and restarted; after
 * release, a later play builds a fresh one.
 */
package com.ralviria.recordlib.service.util.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The ear monitor: plays 16-bit mono PCM at the capture rate through an AudioTrack in stream mode,
 * made on the first play.
 */
public class PcmPlayer {
    private AudioTrack audioTrack;

    public synchronized void play(short[] samples) {
        if (audioTrack == null) {
            // Rate and format are fixed constants here, so samples recorded at another rate or
            // channel count would play at the wrong speed.
            int bufferSize = AudioTrack.getMinBufferSize(RecorderConstants.DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RecorderConstants.DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
        }
        // Starts the track on its first use and again after stop, which leaves it in the stopped
        // state.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }
        // Each short becomes two little-endian bytes, so 3 samples fill 6 bytes, and a sample of
        // 0x0102 is written as 02 then 01.
        byte[] bytes = new byte[samples.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        // In stream mode this write blocks until the data fits in the track's buffer, so the
        // calling thread waits for playback to catch up.
        audioTrack.write(bytes, 0, bytes.length);
    }

    /**
     * A later play() starts the track again.
     */
    public synchronized void stop() {
        if (audioTrack != null) {
            // Flush after stop discards audio that was written but not yet played, so a restart
            // does not replay it.
            audioTrack.stop();
            audioTrack.flush();
        }
    }

    public synchronized void release() {
        if (audioTrack != null) {
            audioTrack.release();
            // Clearing the field lets a later play build a new track instead of writing to a
            // released one.
            audioTrack = null;
        }
    }
}
