/*
 * Holds every setting as a private field that starts at a RecorderConstants default, with one
 * getter and one setter per field, so an untouched config already describes a complete stream.
 * Setters store what they are given as is. The class checks no range, no null and no relation
 * between values, such as the minimum bitrate staying under the maximum. Fields are neither
 * volatile nor locked, so values set on one thread are sure to be seen on another only after a
 * happens-before step, such as handing the object over.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

/**
 * Stream settings that an app fills before it makes a CameraStreamer. Bitrates are in kbps.
 */
public class KSYStreamerConfig {
    /**
     * The target stream address; setUrl accepts null or an empty string without complaint.
     */
    private String url = RecorderConstants.DEFAULT_LIVE_URL;
    /**
     * A RecorderConstants resolution code, not a pixel count; the example test passes
     * VIDEO_RESOLUTION_480P here.
     */
    private int videoResolution = RecorderConstants.VIDEO_RESOLUTION_360P;
    private int frameRate = RecorderConstants.DEFAULT_FRAME_RATE;
    private int iFrameInterval = RecorderConstants.DEFAULT_IFRAME_INTERVAL;
    /**
     * Init, min and max average video bitrates are three separate kbps values; nothing here ties
     * init to lie between the other two.
     */
    private int initAverageVideoBitrate = RecorderConstants.DEFAULT_INIT_VIDEO_BITRATE;
    private int minAverageVideoBitrate = RecorderConstants.DEFAULT_MIN_VIDEO_BITRATE;
    private int maxAverageVideoBitrate = RecorderConstants.DEFAULT_MAX_VIDEO_BITRATE;
    private int audioBitrate = RecorderConstants.DEFAULT_AUDIO_BITRATE;
    private int sampleAudioRateInHz = RecorderConstants.DEFAULT_SAMPLE_RATE;
    private int audioChannels = RecorderConstants.DEFAULT_AUDIO_CHANNELS;
    /**
     * All five flags start false, so each feature they name stays off unless its setter turns it
     * on.
     */
    private boolean autoAdjustBitrate = false;
    private boolean encodeWith265 = false;
    private boolean defaultFront = false;
    private boolean defaultLandscape = false;
    private boolean frontCameraMirror = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public int getInitAverageVideoBitrate() {
        return initAverageVideoBitrate;
    }

    public void setInitAverageVideoBitrate(int initAverageVideoBitrate) {
        this.initAverageVideoBitrate = initAverageVideoBitrate;
    }

    public int getMinAverageVideoBitrate() {
        return minAverageVideoBitrate;
    }

    public void setMinAverageVideoBitrate(int minAverageVideoBitrate) {
        this.minAverageVideoBitrate = minAverageVideoBitrate;
    }

    public int getMaxAverageVideoBitrate() {
        return maxAverageVideoBitrate;
    }

    public void setMaxAverageVideoBitrate(int maxAverageVideoBitrate) {
        this.maxAverageVideoBitrate = maxAverageVideoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getSampleAudioRateInHz() {
        return sampleAudioRateInHz;
    }

    public void setSampleAudioRateInHz(int sampleAudioRateInHz) {
        this.sampleAudioRateInHz = sampleAudioRateInHz;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public boolean isAutoAdjustBitrate() {
        return autoAdjustBitrate;
    }

    public void setAutoAdjustBitrate(boolean autoAdjustBitrate) {
        this.autoAdjustBitrate = autoAdjustBitrate;
    }

    public boolean isEncodeWith265() {
        return encodeWith265;
    }

    public void setEncodeWith265(boolean encodeWith265) {
        this.encodeWith265 = encodeWith265;
    }

    /**
     * The two default-camera flags are read with get rather than is, unlike the other boolean
     * getters; callers, and any lookup by bean property name, must use these exact names.
     */
    public boolean getDefaultFront() {
        return defaultFront;
    }

    public void setDefaultFront(boolean defaultFront) {
        this.defaultFront = defaultFront;
    }

    public boolean getDefaultLandscape() {
        return defaultLandscape;
    }

    public void setDefaultLandscape(boolean defaultLandscape) {
        this.defaultLandscape = defaultLandscape;
    }

    public boolean isFrontCameraMirror() {
        return frontCameraMirror;
    }

    public void setFrontCameraMirror(boolean frontCameraMirror) {
        this.frontCameraMirror = frontCameraMirror;
    }
}
