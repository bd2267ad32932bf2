/*
 * Tests CameraStreamer's video path as an app drives it. The streamer is started, then preview
 * frames are pushed and the encoded or dropped counts are awaited. Other tests check the output
 * size chosen from a preset or from the preview, the config values handed to the native streamer,
 * a refused URL, and a full frame buffer. Stopping and restarting, orientation from front and
 * landscape settings, and setters forwarded to a RecordingStreamer swapped in after start are
 * covered too.
 */
package com.ralviria.recordlib.service.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

public class VideoStreamingTest extends StreamerTestBase {

    @Test
    public void previewFramesGoLive() throws InterruptedException {
        start();
        for (int i = 0; i < 3; i++) {
            sendFrame();
        }
        await(() -> cameraStreamer.getEncodedFrames() == 3);
        // With the default config and the preview at 90 degrees, the streamer reports 360x640.
        assertEquals(360, cameraStreamer.getActualWidth());
        assertEquals(640, cameraStreamer.getActualHeight());
    }

    @Test
    public void videoSizeComesFromThePresetOrThePreview() throws InterruptedException {
        // At 0 degrees, the 720P preset gives 1280x720, whatever the preview size.
        cameraData.previewDegrees = 0;
        config.setVideoResolution(RecorderConstants.VIDEO_RESOLUTION_720P);
        start();
        assertEquals(1280, cameraStreamer.getActualWidth());
        assertEquals(720, cameraStreamer.getActualHeight());
        // The streamer must be stopped, and stopped awaited, before start() can be called again.
        cameraStreamer.stop();
        await(() -> cameraStreamer.stopped);

        // Any other value takes the preview size, swapped to portrait.
        cameraData.previewDegrees = 90;
        config.setVideoResolution(-1);
        start();
        // The 640x480 preview at 90 degrees becomes 480 wide by 640 high.
        assertEquals(PREVIEW_HEIGHT, cameraStreamer.getActualWidth());
        assertEquals(PREVIEW_WIDTH, cameraStreamer.getActualHeight());
    }

    @Test
    public void bitratesAndCodecAreHandedOver() throws InterruptedException {
        config.setInitAverageVideoBitrate(600);
        config.setAudioBitrate(48);
        config.setSampleAudioRateInHz(22050);
        config.setFrameRate(25);
        start();
        FFStreamer streamer = cameraStreamer.streamer;
        // Config bitrates are multiplied by 1000 on the way to the streamer: 600 becomes 600000
        // and 48 becomes 48000.
        assertEquals(600000, streamer.getInitVideoBitrate());
        assertEquals(48000, streamer.getAudioBitrate());
        assertEquals(0x1c, streamer.getVideoCodec());
        assertEquals(0x15002, streamer.getAudioCodec());
        assertEquals(22050, streamer.getSampleRate());
        assertEquals(25.0, streamer.getFrameRate(), 0);
        cameraStreamer.stop();
        await(() -> cameraStreamer.stopped);

        // The codec switch is checked only after a fresh start, so it is read when the streamer is
        // opened.
        config.setEncodeWith265(true);
        start();
        assertEquals(0x48323635, cameraStreamer.streamer.getVideoCodec());
    }

    @Test
    public void refusedUrlKeepsNoStreamer() throws InterruptedException {
        // A non-rtmp URL makes start() log a StreamerException under the streamer's tag and leave
        // no native streamer; later frames are then not counted, the width stays 0 and there is no
        // host IP.
        config.setUrl("http://localhost/live/test");
        start();
        assertNull(cameraStreamer.streamer);
        assertTrue(ShadowLog.getLogsForTag(CameraStreamer.TAG).stream()
                .anyMatch(log -> log.throwable instanceof StreamerException));
        sendFrame();
        assertEquals(0, cameraStreamer.getEncodedFrames());
        assertEquals(0, cameraStreamer.getActualWidth());
        assertNull(cameraStreamer.getRtmpHostIP());
    }

    @Test
    public void framesBeforeStartAreIgnored() throws InterruptedException {
        sendFrame();
        start();
        sendFrame();
        await(() -> cameraStreamer.getEncodedFrames() == 1);
        // The wait shows that no late count arrives for the frame sent before start().
        Thread.sleep(50);
        assertEquals(1, cameraStreamer.getEncodedFrames());
    }

    @Test
    public void framesThatAFullBufferRefusesAreCounted() throws InterruptedException {
        start();
        CountDownLatch encoderBusy = new CountDownLatch(1);
        // Blocks the encoder thread so nothing drains the buffer; of CAPACITY + 2 frames, CAPACITY
        // fit and 2 are dropped, and once released exactly CAPACITY get encoded.
        cameraStreamer.encodeHandler.post(() -> {
            try {
                encoderBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        for (int i = 0; i < VideoFrameBuffer.CAPACITY + 2; i++) {
            sendFrame();
        }
        await(() -> cameraStreamer.droppedFrames == 2);
        encoderBusy.countDown();
        await(() -> cameraStreamer.getEncodedFrames() == VideoFrameBuffer.CAPACITY);
        assertEquals(2, cameraStreamer.getDroppedFrameCount());
    }

    @Test
    public void stopReleasesTheStreamerAndStartOpensANewOne() throws InterruptedException {
        start();
        FFStreamer first = cameraStreamer.streamer;
        sendFrame();
        await(() -> cameraStreamer.getEncodedFrames() == 1);
        cameraStreamer.stop();
        await(() -> cameraStreamer.stopped);
        assertNull(cameraStreamer.streamer);
        // The released streamer reports 0 frames, even though one frame was counted before stop.
        assertEquals(0, first.getEncodedFrames());

        start();
        assertNotSame(first, cameraStreamer.streamer);
        sendFrame();
        sendFrame();
        await(() -> cameraStreamer.getEncodedFrames() == 2);
    }

    @Test
    public void startWorksOutTheOrientation() throws InterruptedException {
        // {front, landscape, expected orientation} with the preview at 90 degrees
        int[][] cases = {{0, 0, 90}, {1, 0, 90}, {0, 1, 90}, {1, 1, 270}};
        for (int[] c : cases) {
            config.setDefaultFront(c[0] == 1);
            config.setDefaultLandscape(c[1] == 1);
            // A fresh streamer per case makes start() work the orientation out from the current
            // config; each is stopped and released before the next.
            CameraStreamer streamer = new CameraStreamer(cameraData, config);
            streamer.start();
            assertEquals(c[2], streamer.orientation);
            await(() -> streamer.audioRecord != null);
            streamer.stop();
            await(() -> streamer.stopped);
            streamer.release();
        }
        // In landscape the target size is the preview's, in portrait it is swapped.
        assertEquals(PREVIEW_WIDTH, CameraSharedData.targetWidth);
    }

    @Test
    public void setFrontCameraTurnsTheOrientation() throws InterruptedException {
        config.setDefaultLandscape(true);
        // Before start, landscape with the front camera gives 270 and the back camera gives 90.
        cameraStreamer.setFrontCamera(true);
        assertTrue(cameraStreamer.isFrontCamera());
        assertEquals(270, cameraStreamer.orientation);
        cameraStreamer.setFrontCamera(false);
        assertEquals(90, cameraStreamer.orientation);

        // This sets the flag but leaves the orientation at the 90 from the previous call.
        cameraStreamer.setFrontCameraState(true);
        assertTrue(cameraStreamer.isFrontCamera());
        assertEquals(90, cameraStreamer.orientation);

        start();
        RecordingStreamer recorder = new RecordingStreamer();
        // Swapped in after start, so each setter below reaches the recorder, and the list keeps
        // the order of the calls.
        cameraStreamer.streamer = recorder;
        cameraStreamer.setFrontCamera(false);
        cameraStreamer.setBeauty(true);
        cameraStreamer.setMuted(true);
        cameraStreamer.setAutoAdjustBitrate(true);
        cameraStreamer.setLogInterval(5);
        assertEquals(java.util.Arrays.asList("front false", "beauty true", "mute true", "auto true", "log 5"),
                recorder.calls);
    }
}
