/*
 * Wraps a native streaming engine. The constructor allocates the native state with the output and
 * preview sizes, channel count and stream id; configuration, statistics and sending then go
 * through native methods, and release frees that state. The static block loads the native library
 * through VideoFrame before any native method can run, so a load failure shows up when the class
 * is first used. Native code calls postEventFromNative with events, which are reported to
 * StatsReporter and then passed to an optional status listener.
 */
package com.ralviria.recordlib.service.streamer;

import android.util.Log;

import com.ralviria.recordlib.service.stats.StatsReporter;

import java.lang.ref.WeakReference;
import java.nio.Buffer;

public class FFStreamer {
    /**
     * Optional; events are still reported to StatsReporter while it is null.
     */
    private OnStatusListener mStatusListener;

    static {
        VideoFrame.loadLibrary();
    }

    /**
     * CameraStreamer passes the output video size as img_width and img_height, and the capture
     * size as preview_width and preview_height.
     */
    public FFStreamer(String url, int img_width, int img_height, int preview_width, int preview_height, int channels, String streamId) {
        nativeAllocate(url, img_width, img_height, preview_width, preview_height, channels, streamId);
    }

    // Called by native code to post streamer events
    private void postEventFromNative(Object weak_ref, int what, int arg1, int arg2, String msg) {
        // The cast requires native code to pass a WeakReference; an event whose referent has been
        // collected is logged and dropped before any reporting.
        if (((WeakReference) weak_ref).get() == null) {
            Log.e("QYRecordClient", "Weak Ref is null.");
            return;
        }
        StatsReporter.getInstance().report(what, arg1, arg2, msg);
        if (mStatusListener != null) mStatusListener.onStatus(what, arg1, arg2, msg);
    }

    private native boolean nativeAllocate(String url, int img_width, int img_height, int preview_width, int preview_height, int channels, String streamId);

    private native boolean nativeDeallocate();

    /**
     * Private, so frames reach it only through sendImgNoException.
     */
    private native void sendVideo(long timestamp, int width, int height, int degree, int type, int orientation, byte[] data) throws StreamerException;

    public native boolean sendAudio(Buffer audio, int offset, int numSamples, long timeStamp);


    public native void setAutoAdjustBitrate(boolean bAuto);


    public native void setIFrameInterval(int intervals);

    public native float getCurrentBitrate();


    public native void setInitVideoBitrate(int bps);


    public native void setMinVideoBitrate(int bps);


    public native void setMaxVideoBitrate(int bps);


    public native int getUploadedKBytes();

    public native int getDnsParseTime();

    public native int getConnectTime();

    public native int getDroppedFrameCount();


    public native void setOrientation(int value);


    public native void setSampleRate(int inRate, int outRate);

    public native void setFrameRate(double rate);


    public native void setVideoQuality(double quality);


    public native void setFrameNumber(int value);


    public native void setImageWidth(int width);


    public native void setImageHeight(int height);


    public native void setSampleFormat(int value);


    public native void setVideoCodec(int value);


    public native void setAudioCodec(int value);


    public native void setAudioChannels(int channels);


    public native void setAudioBitrate(int bps);


    public native int getFrameNumber();


    public native long getEncodedFrames();


    public native double getFrameRate();


    public native int getImageWidth();


    public native int getImageHeight();


    public native int getSampleFormat();


    public native int getVideoCodec();


    public native int getAudioCodec();


    public native int getAudioChannels();


    public native int getAudioBitrate();

    public native int getSampleRate();


    public native int getInitVideoBitrate();


    public native double getVideoQuality();


    public native void setLogInterval(int value);


    public native String getRtmpHostIP();

    public native void setNativeLog(boolean flag);


    public native void setTimestamp(long timestamp);

    /**
     * CameraStreamer passes the object given to its own setWeakReference.
     */
    public native void setWeakReference(Object mediaRecorder_weak);


    public native void setWmiTime(int[] colors, int posX, int posY, int width, int height, int alpha);


    public native void setWmiLogo(int[] colors, int posX, int posY, int width, int height, int alpha);


    public native void setIsBeauty(boolean beautyEnable);

    public native void setIsFrontCamera(boolean front);

    public native void setMuteAudio(boolean mute);

    /**
     * Throws StreamerException on failure; CameraStreamer then calls release and drops the
     * instance.
     */
    public native void start() throws StreamerException;

    public native void stop();

    public native int getActualWidth();

    public native int getActualHeight();

    public native void setFrontCameraMirror(boolean mirror);

    public void setStatusListener(OnStatusListener listener) {
        this.mStatusListener = listener;
    }

    /**
     * Frees the state made by nativeAllocate in the constructor.
     */
    public void release() {
        nativeDeallocate();
    }

    /**
     * Sends the frame's timestamp, size, rotation, type, orientation and data; a StreamerException
     * is printed and swallowed, so that frame is lost but the caller keeps running.
     */
    public void sendImgNoException(VideoFrame vf) {
        try {
            sendVideo(vf.timestamp, vf.imgWidth, vf.imgHeight, vf.imgDegree, vf.mType, vf.mOrientation, vf.mData);
        } catch (StreamerException e) {
            e.printStackTrace();
        }
    }
}
