/*
 * Drives CameraStreamer's audio path, from microphone reads through volume, listeners, reverb and
 * the monitor player, to whatever object sits in its streamer field. It uses the base class's
 * start, await and microphone controls. Most tests swap in a RecordingStreamer after start and
 * assert on the buffers and calls it collects from then on. The last tests reach into the capture
 * fields directly, and one replaces Robolectric's AudioRecord natives so that initialisation fails
 * on demand.
 */
package com.ralviria.recordlib.service.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioStreamingTest extends StreamerTestBase {

    @Test
    public void microphoneAudioReachesTheStreamer() throws InterruptedException {
        // The threshold is two reads' worth, so the check passes only once a second buffer has
        // gone through.
        start();
        // The stand-in counts 2 bytes a sample: 22050 samples a read make about 43 KB.
        await(() -> cameraStreamer.getUploadedKBytes() >= 86);
    }

    /** Starts, puts a recorder in place of the native streamer and waits for its first buffers. */
    private RecordingStreamer startRecording(int buffers) throws InterruptedException {
        start();
        RecordingStreamer recorder = new RecordingStreamer();
        // Set after start, so buffers sent before this went to the previous streamer; the encode
        // handler reads this field on every message, so later buffers come here.
        cameraStreamer.streamer = recorder;
        await(() -> recorder.audio.size() >= buffers);
        return recorder;
    }

    @Test
    public void buffersArriveInOrderWithTimestampsFromTheStart() throws InterruptedException {
        RecordingStreamer recorder = startRecording(3);
        List<Long> timestamps = recorder.audioTimestamps;
        // Timestamps count from the stream's start, and the first one must fall within 2000 of it.
        assertTrue(timestamps.get(0) >= 0 && timestamps.get(0) < 2000);
        assertTrue(timestamps.get(1) >= timestamps.get(0) && timestamps.get(2) >= timestamps.get(1));
        // Every buffer sent holds exactly audioBufferSize samples.
        assertEquals(cameraStreamer.audioBufferSize, recorder.audio.get(0).length);
        // With default volume and no effects, the microphone's LEVEL passes through unchanged.
        assertEquals(LEVEL, recorder.audio.get(0)[0]);
    }

    @Test
    public void volumeScalesTheSamples() throws InterruptedException {
        // Set before start, so the check does not depend on when the change takes effect; with a
        // factor of 0.5, the second buffer's first sample is LEVEL / 2.
        cameraStreamer.setVolume(0.5f);
        RecordingStreamer recorder = startRecording(2);
        assertEquals(LEVEL / 2, recorder.audio.get(1)[0]);
    }

    @Test
    public void listenersAreCalledInOrderAndTheirResultsGoOn() throws InterruptedException {
        List<String> order = new CopyOnWriteArrayList<>();
        cameraStreamer.setAudioRawDataListener((data, size) -> {
            order.add("raw " + data[0]);
            return filled(size, 1);
        });
        cameraStreamer.setBgmMixerListener((data, size) -> {
            order.add("bgm " + data[0]);
            return filled(size, 2);
        });
        cameraStreamer.setPipMixerListener((data, size) -> {
            order.add("pip " + data[0]);
            return filled(size, 3);
        });
        RecordingStreamer recorder = startRecording(1);
        // Each listener sees the previous one's result: raw gets LEVEL and returns 1s, bgm gets 1
        // and returns 2s, pip gets 2 and returns 3s, and 3 is what gets sent.
        assertEquals(Arrays.asList("raw " + LEVEL, "bgm 1", "pip 2"), order.subList(0, 3));
        assertEquals(3, recorder.audio.get(0)[0]);
    }

    /**
     * Returns a fresh array of size copies of value.
     */
    private static short[] filled(int size, int value) {
        short[] samples = new short[size];
        Arrays.fill(samples, (short) value);
        return samples;
    }

    @Test
    public void reverbIsAddedToEveryBuffer() throws InterruptedException {
        cameraStreamer.setReverbEnabled(true);
        // At level 50 with empty delay lines the mix is (LEVEL x 50 + 0 x 50) / 100, half the dry
        // level.
        cameraStreamer.setReverbLevel(50);
        RecordingStreamer recorder = startRecording(3);
        // The reverb's delay lines start empty, so each buffer begins with half the dry level.
        for (short[] samples : recorder.audio.subList(0, 3)) {
            assertEquals(LEVEL / 2, samples[0]);
        }

        cameraStreamer.setReverbLevel(0);
        // Buffers already processed at level 50 may still arrive, so it waits for one processed at
        // level 0.
        await(() -> recorder.audio.get(recorder.audio.size() - 1)[0] == LEVEL);
        short[] dry = recorder.audio.get(recorder.audio.size() - 1);
        // Level 0 gives the wet part no weight, so even the last sample, where the lines hold
        // echoes, equals the dry level.
        assertEquals(LEVEL, dry[dry.length - 1]);
    }

    @Test
    public void monitorPlaysEachBufferUnlessMuted() throws InterruptedException {
        AtomicInteger playedBytes = new AtomicInteger();
        // Counts the bytes written to any AudioTrack, which in this test is only the monitor
        // player's.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> playedBytes.addAndGet(data.length));
        cameraStreamer.setMonitorEnabled(true);
        RecordingStreamer recorder = startRecording(2);
        // Two buffers of audioBufferSize samples at 2 bytes a sample.
        await(() -> playedBytes.get() >= 2 * 2 * cameraStreamer.audioBufferSize);

        cameraStreamer.setMuted(true);
        // Muting forwards exactly one call to the streamer.
        assertEquals(Arrays.asList("mute true"), recorder.calls);
        // A buffer is played before it is sent, so once one written after the mute arrives, every
        // buffer played before the mute has been counted.
        long mutedAt = System.currentTimeMillis() - cameraStreamer.startTime + 1;
        // Timestamps are milliseconds since startTime, so this waits for a buffer captured after
        // the mute.
        await(() -> recorder.audioTimestamps.get(recorder.audioTimestamps.size() - 1) >= mutedAt);
        int played = playedBytes.get();
        int sent = recorder.audio.size();
        await(() -> recorder.audio.size() >= sent + 2);
        // Two more buffers were sent while muted, but the played byte count did not move.
        assertEquals(played, playedBytes.get());
    }

    @Test
    public void stopStopsThePlayerAndReleaseQuitsTheAudioThread() throws InterruptedException {
        cameraStreamer.setMonitorEnabled(true);
        startRecording(1);
        // Once a read has begun after the microphone went silent, no buffer is on its way to the player.
        microphoneSilent = true;
        // Records the read count, so the wait below ends only once a fresh read has started.
        int reads = microphoneReads.get();
        await(() -> microphoneReads.get() > reads);
        // stop takes effect asynchronously; stopped turns true once it has been handled.
        cameraStreamer.stop();
        await(() -> cameraStreamer.stopped);
        AudioTrack track = playerTrack();
        // stop leaves the monitor's track stopped but not released.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

        cameraStreamer.release();
        // release frees the track, which then reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // The audio thread must have ended; join waits up to 5 s for it.
        cameraStreamer.audioThread.join(5000);
        assertFalse(cameraStreamer.audioThread.isAlive());
    }

    private AudioTrack playerTrack() {
        try {
            // Reads PcmPlayer's private audioTrack field by name, so renaming that field breaks
            // this test.
            java.lang.reflect.Field field = cameraStreamer.pcmPlayer.getClass().getDeclaredField("audioTrack");
            field.setAccessible(true);
            return (AudioTrack) field.get(cameraStreamer.pcmPlayer);
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void stopAudioEndsCaptureAndASecondTaskStartsNothingWhileCapturing() throws InterruptedException {
        start();
        android.media.AudioRecord first = cameraStreamer.audioRecord;
        // Running a second capture task while one is recording must keep the same AudioRecord
        // instance.
        new AudioRecordTask(cameraStreamer).run();
        assertTrue(first == cameraStreamer.audioRecord);

        cameraStreamer.stopAudio();
        // stopAudio clears the recorder at once, while the recording flag drops only later, hence
        // the await.
        assertEquals(null, cameraStreamer.audioRecord);
        await(() -> !cameraStreamer.audioRecording);
    }

    /** A microphone that another app holds: no recorder initialises until busy is cleared. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * Volatile because the test thread writes it while native_setup may be called from the
         * audio thread.
         */
        static volatile boolean busy;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Returns a fixed minimum buffer size so an AudioRecord can be built without a real
            // device.
            return 4096;
        }

        /**
         * The parameter list must match the framework's native_setup for Robolectric to route the
         * call here.
         */
        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attributionSource,
                long nativeRecorder, int maxSharedAudioHistoryMs, int halInputFlags) {
            // Returning ERROR leaves the AudioRecord uninitialised.
            return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecorderThatFailsToInitialiseIsReleasedAndTheNextStartRecords() throws InterruptedException {
        BusyMicrophone.busy = true;
        cameraStreamer.startAudio();
        CountDownLatch taskDone = new CountDownLatch(1);
        // The handler runs its tasks in order, so this one runs only after the capture task posted
        // by startAudio has finished.
        cameraStreamer.audioHandler.post(taskDone::countDown);
        assertTrue(taskDone.await(5, TimeUnit.SECONDS));
        // The failed recorder is not kept, and no recording is flagged.
        assertFalse(cameraStreamer.audioRecording);
        assertEquals(null, cameraStreamer.audioRecord);

        BusyMicrophone.busy = false;
        // With the microphone free, a second start must create and start a new recorder; both
        // conditions are checked in one expression because another thread sets the field.
        cameraStreamer.startAudio();
        await(() -> cameraStreamer.audioRecord != null
                && cameraStreamer.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
    }
}
