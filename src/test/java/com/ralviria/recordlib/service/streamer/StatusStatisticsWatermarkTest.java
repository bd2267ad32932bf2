/*
 * Checks how events, statistics and watermarks pass between CameraStreamer, its native streamer
 * and the app. Events reach a status listener only while the weak reference is alive, and
 * StatsReporter logs them as well. Statistics come from the live streamer and read zero or null
 * before start and after stop. Watermark calls are turned into pixel sizes and positions from the
 * video size, which the RecordingStreamer records as strings.
 */
package com.ralviria.recordlib.service.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralviria.recordlib.service.stats.StatsReporter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatusStatisticsWatermarkTest extends StreamerTestBase {

    @Test
    public void openEventReachesTheListener() throws InterruptedException {
        // The reference must point at a live object for events to be passed on.
        cameraStreamer.setWeakReference(new WeakReference<>(this));
        List<String> events = new CopyOnWriteArrayList<>();
        start();
        // The listener goes on the streamer that start creates, so it has to be set after start.
        cameraStreamer.streamer.setStatusListener((what, arg1, arg2, msg) -> events.add(what + " " + msg));
        sendFrame();
        await(() -> !events.isEmpty());
        // The first event after a frame is the open-success code with the message stream opened.
        assertEquals(RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC + " stream opened", events.get(0));
        // StatsReporter logs codes of zero and above at INFO, so this holds only while the open
        // code is not negative.
        assertTrue(ShadowLog.getLogsForTag(StatsReporter.class.getSimpleName()).stream()
                .anyMatch(log -> log.type == android.util.Log.INFO && log.msg.contains("stream opened")));
    }

    @Test
    public void eventWithAClearedReferenceIsDropped() throws InterruptedException {
        WeakReference<Object> ref = new WeakReference<>(this);
        cameraStreamer.setWeakReference(ref);
        List<String> events = new CopyOnWriteArrayList<>();
        start();
        cameraStreamer.streamer.setStatusListener((what, arg1, arg2, msg) -> events.add(msg));
        // Clearing the reference before the first frame makes every later event hit the null
        // check.
        ref.clear();
        sendFrame();
        // Waits for the log line written when an event is dropped, since there is no listener call
        // to wait for.
        await(() -> ShadowLog.getLogsForTag("QYRecordClient").stream()
                .anyMatch(log -> log.msg.equals("Weak Ref is null.")));
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void statisticsComeFromTheStreamerAndAreZeroWithout() throws InterruptedException {
        // Before start there is no streamer, so the counters read 0 and the host reads null.
        assertEquals(0, cameraStreamer.getEncodedFrames());
        assertNull(cameraStreamer.getRtmpHostIP());
        // Only video is counted.
        microphoneSilent = true;
        start();
        sendFrame();
        Thread.sleep(20);
        sendFrame();
        await(() -> cameraStreamer.getEncodedFrames() == 2);
        // Two NV21 frames: with a 640x480 preview each is 460800 bytes, and 2 x 460800 / 1024 =
        // 900 KB by integer division.
        int frameBytes = PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2;
        assertEquals(2 * frameBytes / 1024, cameraStreamer.getUploadedKBytes());
        assertTrue(cameraStreamer.getCurrentBitrate() > 0);
        assertEquals("localhost", cameraStreamer.getRtmpHostIP());
        // No frame was refused by the 4-slot buffer, and the DNS and connect times read 0.
        assertEquals(0, cameraStreamer.getDroppedFrameCount());
        assertEquals(0, cameraStreamer.getDnsParseTime());
        assertEquals(0, cameraStreamer.getConnectTime());

        cameraStreamer.stop();
        await(() -> cameraStreamer.stopped);
        // After stop the streamer is gone, so the statistics read 0 and the host null again.
        assertEquals(0, cameraStreamer.getUploadedKBytes());
        assertEquals(0, cameraStreamer.getCurrentBitrate(), 0);
        assertEquals(0, cameraStreamer.getActualHeight());
        assertNull(cameraStreamer.getRtmpHostIP());
    }

    @Test
    public void watermarkLogoIsScaledToEvenSizes() throws InterruptedException, IOException {
        Bitmap logo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        // Swapped in after start, so the watermark calls are recorded with the video size known.
        RecordingStreamer recorder = new RecordingStreamer();
        cameraStreamer.streamer = recorder;
        // 360x640 video: 0.205 x 360 = 73.8 and 0.102 x 640 = 65.28 round down to 72x64.
        cameraStreamer.setWatermarkLogo(file.getPath(), 0.1f, 0.2f, 0.205f, 0.102f, 0.5f);
        // An empty path turns the logo off.
        cameraStreamer.setWatermarkLogo("", 0, 0, 0, 0, 0);
        // The position is 0.1 x 360 = 36 and 0.2 x 640 = 128; 72 x 64 = 4608 pixels; the alpha is
        // 0.5 x 255 = 127.5, rounded to 128.
        assertEquals(Arrays.asList("logo 4608 pixels at 36,128 72x64 alpha 128", "logo off"), recorder.calls);
        // Removes the temporary PNG, which stays behind if an assertion fails first.
        file.delete();
    }

    @Test
    public void watermarkTimeKeepsTheAspectAndNeedsTheVideoSize() throws InterruptedException {
        Bitmap time = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
        RecordingStreamer early = new RecordingStreamer();
        cameraStreamer.streamer = early;
        // Before start no video size is known, so nothing reaches the streamer.
        cameraStreamer.setWatermarkTime(time, 0.1f, 0.2f, 0.5f, 1f);
        assertEquals(Collections.emptyList(), early.calls);

        start();
        RecordingStreamer recorder = new RecordingStreamer();
        cameraStreamer.streamer = recorder;
        // 0.5 x 360 = 180 wide; 180 / 200 x 50 = 45 high, rounded down to 44.
        cameraStreamer.setWatermarkTime(time, 0.1f, 0.2f, 0.5f, 1f);
        // A null bitmap turns the time watermark off.
        cameraStreamer.setWatermarkTime(null, 0, 0, 0, 0);
        // 180 x 44 = 7920 pixels, and an alpha of 1 gives 255.
        assertEquals(Arrays.asList("time 7920 pixels at 36,128 180x44 alpha 255", "time off"), recorder.calls);
    }
}
