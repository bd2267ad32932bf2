/*
 * A Robolectric base for CameraStreamer tests that stands in for an app. Before each test it
 * installs a fake microphone that fills every read with LEVEL and sleeps 10 ms, sets the
 * class-wide preview size, and builds a config, a CameraStreamer and a camera whose preview
 * callback is that streamer. Tests call start(), push frames with sendFrame() and poll results
 * with await(). After each test the streamer and camera are stopped and released.
 * RecordingStreamer can replace the native streamer to log, as text, what it is handed.
 */
package com.ralviria.recordlib.service.streamer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Sets up what an app does: a camera whose preview callback is the CameraStreamer, a config and a
 * microphone that reads a constant level, paced like a real one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StreamerTestBase {
    /**
     * Class-wide preview size, used for CameraSharedData and for the byte length of each fake
     * frame.
     */
    static final int PREVIEW_WIDTH = 640;
    static final int PREVIEW_HEIGHT = 480;
    /**
     * The value written into every sample the fake microphone returns.
     */
    static final short LEVEL = 1000;

    KSYStreamerConfig config;
    CameraSharedData cameraData;
    CameraStreamer cameraStreamer;
    Camera camera;
    /** A silent microphone reads nothing, so nothing of it reaches the streamer. */
    volatile boolean microphoneSilent;
    /**
     * Counts every read, silent ones included, because the increment runs before the silence
     * check.
     */
    final AtomicInteger microphoneReads = new AtomicInteger();

    @Before
    public void setUpStreamer() {
        // Fills the buffer even when silent, but then reports 0 samples read; an interrupt during
        // the sleep also returns 0 instead of throwing.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                microphoneReads.incrementAndGet();
                java.util.Arrays.fill(data, offset, offset + size, LEVEL);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return microphoneSilent ? 0 : size;
            }
        });
        // These are static fields, so they are reset before each test's CameraSharedData and
        // CameraStreamer are built.
        CameraSharedData.previewWidth = PREVIEW_WIDTH;
        CameraSharedData.previewHeight = PREVIEW_HEIGHT;
        cameraData = new CameraSharedData();
        cameraData.previewDegrees = 90;
        config = new KSYStreamerConfig();
        config.setUrl("rtmp://localhost/live/test");
        // Tests may still change config after this and before start(), and those changes take
        // effect.
        cameraStreamer = new CameraStreamer(cameraData, config);
        camera = Camera.open();
        // Registering the streamer as the callback is what lets sendFrame() reach it through the
        // shadow camera.
        camera.setPreviewCallback(cameraStreamer);
    }

    @After
    public void tearDownStreamer() throws InterruptedException {
        cameraStreamer.stopAudio();
        // stop() and the wait for stopped run only when an encode handler exists.
        if (cameraStreamer.encodeHandler != null) {
            cameraStreamer.stop();
            await(() -> cameraStreamer.stopped);
        }
        cameraStreamer.release();
        camera.release();
    }

    /** Starts as an app does, and waits until the microphone is open, so that stop() ends it. */
    void start() throws InterruptedException {
        cameraStreamer.start();
        await(() -> cameraStreamer.audioRecord != null);
    }

    void sendFrame() {
        // A frame of 1.5 bytes per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2]);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails with "timed out" if the condition is still false once 5000 ms
        // have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Put into cameraStreamer.streamer to see what CameraStreamer hands the native streamer. */
    static class RecordingStreamer extends FFStreamer {
        /**
         * These lists can be read by the test thread while another thread appends to them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<short[]> audio = new CopyOnWriteArrayList<>();
        final List<Long> audioTimestamps = new CopyOnWriteArrayList<>();

        RecordingStreamer() {
            super("rtmp://localhost/live/test", 360, 640, 0, 0, 1, "test");
        }

        @Override
        public boolean sendAudio(java.nio.Buffer samples, int offset, int numSamples, long timeStamp) {
            // Takes numSamples shorts from the buffer's current position into a new array, so
            // later writes to the buffer leave the recorded samples unchanged; a buffer that is
            // not a ShortBuffer fails the cast.
            short[] copy = new short[numSamples];
            ((java.nio.ShortBuffer) samples).get(copy);
            audio.add(copy);
            audioTimestamps.add(timeStamp);
            return true;
        }

        @Override
        public void setMuteAudio(boolean mute) {
            calls.add("mute " + mute);
        }

        @Override
        public void setIsBeauty(boolean beauty) {
            calls.add("beauty " + beauty);
        }

        @Override
        public void setIsFrontCamera(boolean front) {
            calls.add("front " + front);
        }

        @Override
        public void setAutoAdjustBitrate(boolean auto) {
            calls.add("auto " + auto);
        }

        @Override
        public void setLogInterval(int interval) {
            calls.add("log " + interval);
        }

        @Override
        public void setWmiLogo(int[] colors, int x, int y, int width, int height, int alpha) {
            calls.add(watermark("logo", colors, x, y, width, height, alpha));
        }

        @Override
        public void setWmiTime(int[] colors, int x, int y, int width, int height, int alpha) {
            calls.add(watermark("time", colors, x, y, width, height, alpha));
        }

        /**
         * A null colour array means the watermark is off; for example, 4 colours at 10,20 sized
         * 2x2 with alpha 255 give "logo 4 pixels at 10,20 2x2 alpha 255".
         */
        private static String watermark(String kind, int[] colors, int x, int y, int width, int height, int alpha) {
            if (colors == null) {
                return kind + " off";
            }
            return kind + " " + colors.length + " pixels at " + x + "," + y + " " + width + "x" + height + " alpha " + alpha;
        }
    }
}
