/*
 * Builds a VideoFrame from the preview bytes plus the current preview size, rotation and
 * orientation. It then queues the frame on the streamer's videoBuffer and posts message 1 to the
 * encode handler.
 */
package com.ralviria.recordlib.service.streamer;

import android.graphics.ImageFormat;

import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

/**
 * Runs on the copy thread: copies a preview frame, since the camera reuses its array, and hands it
 * to the encode thread.
 */
class PreviewFrameTask implements Runnable {
    private final CameraStreamer streamer;
    private final byte[] data;
    private final long timestamp;

    PreviewFrameTask(CameraStreamer streamer, byte[] data, long timestamp) {
        this.streamer = streamer;
        this.data = data;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        VideoFrame frame = new VideoFrame();
        frame.timestamp = timestamp;
        // The preview size comes from static fields that stay 0 until the app's camera code sets
        // them, so frames built before that report a 0x0 image.
        frame.imgWidth = CameraSharedData.previewWidth;
        frame.imgHeight = CameraSharedData.previewHeight;
        frame.imgDegree = streamer.cameraData.previewDegrees;
        frame.mType = ImageFormat.NV21;
        frame.mOrientation = streamer.orientation;
        // Each queued frame owns its bytes, so frames waiting in the buffer are not changed by
        // later previews.
        frame.mData = data.clone();
        // offer fails at once when VideoFrameBuffer already holds its 4 frames. The new frame is
        // then dropped and counted, and no message is posted, which keeps exactly one message per
        // queued frame.
        if (streamer.videoBuffer.offer(frame)) {
            streamer.encodeHandler.obtainMessage(1).sendToTarget();
        } else {
            streamer.droppedFrames++;
        }
    }
}
