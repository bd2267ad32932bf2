package com.ralviria.recordlib.service.streamer;

/**
 * One camera preview frame on its way from the copy thread to the native streamer.
 */
public class VideoFrame {
    public long timestamp;
    public int imgWidth;
    public int imgHeight;
    public int imgDegree;
    public int mType;
    public int mOrientation;
    public byte[] mData;

    /**
     * Loads the native streamer.
     */
    public static void loadLibrary() {
        // Call this before the native streamer is used. A missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("ffstreamer");
    }
}
