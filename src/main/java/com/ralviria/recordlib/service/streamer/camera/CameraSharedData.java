package com.ralviria.recordlib.service.streamer.camera;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

/**
 * What the app's camera code shares with the streamer. The preview size stays 0 until the app sets
 * it from its camera.
 */
public class CameraSharedData {
    /**
     * Static, so every streamer and task sees one preview size. While it is 0, frames carry a 0
     * width and height.
     */
    public static int previewWidth = 0;
    public static int previewHeight = 0;
    public static int targetWidth = RecorderConstants.TARGET_VIDEO_WIDTH;
    public static int targetHeight = RecorderConstants.TARGET_VIDEO_HEIGHT;

    /**
     * Per instance, unlike the sizes. PreviewFrameTask copies it into each frame's imgDegree.
     */
    public int previewDegrees;
}
