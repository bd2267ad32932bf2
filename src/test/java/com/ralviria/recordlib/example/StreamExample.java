/*
 * Walks through the steps an app takes, under Robolectric. It opens the shadow camera, copies its
 * preview size into CameraSharedData, builds a config and a CameraStreamer, and registers the
 * streamer as the preview callback. A generated tone serves as the microphone, and 30 blank frames
 * are pushed at the default frame rate. After a pause it prints the streamer's statistics, then
 * shuts down in the order stop, release, camera release.
 */
package com.ralviria.recordlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.streamer.CameraStreamer;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.ref.WeakReference;

/**
 * What an app does to go live: run with mvn -B test -Dtest=StreamExample [-Durl=rtmp://host/app/stream].
 */
@RunWith(RobolectricTestRunner.class)
public class StreamExample {

    @Test
    public void stream() throws InterruptedException {
        Camera camera = Camera.open();
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // Must be set before the first frame, because frames read these static fields and would
        // otherwise carry a 0x0 size.
        CameraSharedData.previewWidth = previewSize.width;
        CameraSharedData.previewHeight = previewSize.height;
        CameraSharedData cameraData = new CameraSharedData();
        // The rotation that each frame is tagged with; 90 is fixed here rather than taken from the
        // camera.
        cameraData.previewDegrees = 90;

        KSYStreamerConfig config = new KSYStreamerConfig();
        // Falls back to a local address when -Durl is not given.
        config.setUrl(System.getProperty("url", "rtmp://localhost/live/example"));
        config.setVideoResolution(RecorderConstants.VIDEO_RESOLUTION_480P);

        CameraStreamer cameraStreamer = new CameraStreamer(cameraData, config);
        // Events from the native streamer are passed on only while this reference still points at
        // an object, as the status test checks by clearing it.
        cameraStreamer.setWeakReference(new WeakReference<>(this));
        camera.setPreviewCallback(cameraStreamer);

        // The microphone: a 440 Hz tone, read as fast as a real one delivers it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // One sample of a 440 Hz sine at 44100 Hz with a peak of 8000; sample keeps
                    // counting across reads, so the wave stays continuous.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                }
                try {
                    // Sleeps as long as the samples would last: 4410 samples wait 4410 x 1000 /
                    // 44100 = 100 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupted sleep makes the read report 0 samples.
                    return 0;
                }
                return size;
            }
        });

        cameraStreamer.start();
        // An NV21 frame holds width x height luma bytes plus half that again for chroma, so a
        // 640x480 preview needs 460800 bytes.
        byte[] frame = new byte[previewSize.width * previewSize.height * 3 / 2];
        for (int i = 0; i < 30; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            // Integer division, so a frame rate of 15 gives a pause of 1000 / 15 = 66 ms.
            Thread.sleep(1000 / RecorderConstants.DEFAULT_FRAME_RATE);
        }
        // Gives the copy and encode threads time to drain the queued frames before the statistics
        // are read.
        Thread.sleep(1000);

        System.out.println("url:            " + config.getUrl());
        System.out.println("host:           " + cameraStreamer.getRtmpHostIP());
        System.out.println("actual size:    " + cameraStreamer.getActualWidth() + "x" + cameraStreamer.getActualHeight());
        System.out.println("encoded frames: " + cameraStreamer.getEncodedFrames());
        System.out.println("uploaded KB:    " + cameraStreamer.getUploadedKBytes());
        System.out.println("dropped frames: " + cameraStreamer.getDroppedFrameCount());
        System.out.println("bitrate kbps:   " + cameraStreamer.getCurrentBitrate());

        // The streamer is stopped and released before the camera it listens to.
        cameraStreamer.stop();
        cameraStreamer.release();
        camera.release();
    }
}
