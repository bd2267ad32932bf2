/*
 * Feeds camera preview frames and microphone audio to a native streamer. init starts one audio
 * handler thread, creates the shared video and audio buffers and probes the minimum AudioRecord
 * buffer size. start computes the target size and encode orientation from the camera data,
 * restarts the copy, audio-encode and video-encode handler threads, builds and starts FFStreamer,
 * then records startTime and sets started. While started, frames go through PreviewFrameTask on
 * the copy thread and audio through AudioRecordTask on the audio thread, each stamped with
 * milliseconds since startTime. Several setters also forward to an existing native streamer;
 * others are only read when start builds it or by the audio task.
 */
package com.ralviria.recordlib.service.streamer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.BaseFilter;
import com.ralviria.recordlib.service.stats.info.StreamInfo;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.audio.PcmPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraStreamer extends BaseFilter implements Camera.PreviewCallback {
    static final String TAG = CameraStreamer.class.getSimpleName();
    /**
     * Cleared by startStreamer once a native streamer has been created, even when its start then
     * fails.
     */
    public volatile boolean stopped;
    public String url;
    /**
     * Null until startStreamer succeeds, and again after its start throws; the getters below
     * return 0 or null while it is null.
     */
    public FFStreamer streamer;

    Handler encodeHandler;
    Handler audioEncodeHandler;
    HandlerThread encodeThread;
    HandlerThread audioEncodeThread;

    private String logoPath;
    private float logoX;
    private float logoY;
    private float logoWidth;
    private float logoHeight;
    private float logoAlpha;

    private int captureWidth;
    private int captureHeight;

    Handler audioHandler;
    HandlerThread audioThread;

    AudioRecord audioRecord;

    private Object weakRef;

    /**
     * Both flags are volatile because the audio task reads them on its own thread while stopAudio,
     * releaseAudioRecord and the task itself write them.
     */
    volatile boolean audioStopped = false;
    volatile boolean audioRecording = false;
    int audioEncoding;
    int audioChannelConfig;
    int audioSampleRate;
    /**
     * Minimum size reported by AudioRecord.getMinBufferSize; the audio task uses it both when
     * building the AudioRecord and as the length of each sample array.
     */
    int audioBufferSize;
    /**
     * Zero until start(); audio and video timestamps are milliseconds since this value.
     */
    long startTime;

    private volatile boolean releasing = false;

    /**
     * Encode rotation in degrees, set by start and setFrontCamera; startStreamer swaps width and
     * height when it is 0 or 180.
     */
    int orientation = 0;

    HandlerThread copyYuvThread;
    Handler copyYuvHandler;
    ExecutorService executor;
    PcmPlayer pcmPlayer;

    VideoFrameBuffer videoBuffer;
    AudioBuffer audioBuffer;

    /**
     * Set by start to 270 when the config defaults to landscape, otherwise 0.
     */
    private int landscapeRotation = 0;

    private boolean nativeLogEnabled = false;

    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Reset by start and added to the native count in getDroppedFrameCount.
     */
    int droppedFrames = 0;

    /**
     * Handle from ReverbUtils.create, replaced for each buffer while reverb is enabled;
     * appliedReverbLevel is the level read for the current buffer and decides whether processing
     * runs.
     */
    long reverbHandle = 0l;
    int reverbLevel = 0;
    int appliedReverbLevel = 0;

    private boolean beautyEnabled = false;
    boolean reverbEnabled = false;
    /**
     * Passed to the native streamer at start, and again whenever setLogInterval runs afterwards.
     */
    private int logInterval = 9999;
    boolean muted = false;
    float volume = 1.0f;

    boolean monitorEnabled = false;

    OnAudioRawDataListener audioRawListener;
    OnBgmMixerListener bgmMixerListener;
    OnPipMixerListener pipMixerListener;

    /**
     * Set last in start() and cleared in stop(); the camera callback and the audio task drop data
     * while it is false.
     */
    volatile boolean started = false;
    private boolean frontCamera;

    CameraSharedData cameraData;
    private KSYStreamerConfig config;

    public CameraStreamer(CameraSharedData data, KSYStreamerConfig ksyConfig) {
        super();
        cameraData = data;
        config = ksyConfig;
        init();
        frontCamera = ksyConfig.getDefaultFront();
    }

    private void postAudioRecord() {
        // Tasks run one at a time on audioThread, so a task posted while a capture loop is running
        // waits until that loop exits.
        audioHandler.post(new AudioRecordTask(this));
    }


    /**
     * Fixes 16-bit mono PCM at 44100 Hz and returns false when AudioRecord reports this
     * combination as unsupported, leaving audioBufferSize unchanged.
     */
    private boolean initAudioRecord() {


        audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioSampleRate = 44100;
        int ret = AudioRecord.getMinBufferSize(audioSampleRate, audioChannelConfig, audioEncoding);

        boolean initSuc = true;
        if (ret == AudioRecord.ERROR_BAD_VALUE || ret == AudioRecord.ERROR) {
            initSuc = false;
        } else {
            audioBufferSize = ret;
        }
        return initSuc;
    }

    private void startAudioEncodeThread() {
        // quit drops messages still queued on the old thread; the handler is replaced so later
        // messages go to the new thread.
        if (audioEncodeThread != null)
            audioEncodeThread.quit();
        audioEncodeThread = new HandlerThread("audio_encode_thread");
        audioEncodeThread.start();
        audioEncodeHandler = new AudioEncodeHandler(this, audioEncodeThread.getLooper());
    }

    private void startEncodeThread() {
        if (encodeThread != null)
            encodeThread.quit();
        encodeThread = new HandlerThread("encode_thread");
        encodeThread.start();
        encodeHandler = new VideoEncodeHandler(this, encodeThread.getLooper());
    }

    /**
     * Must run after orientation and the CameraSharedData target sizes are set, since both feed
     * the output size.
     */
    private void startStreamer() {
        url = config.getUrl();
        switch (config.getVideoResolution()) {
            case RecorderConstants.VIDEO_RESOLUTION_360P:
                videoWidth = 360;
                videoHeight = 640;
                break;

            case RecorderConstants.VIDEO_RESOLUTION_480P:
                videoWidth = 480;
                videoHeight = 856;
                break;

            case RecorderConstants.VIDEO_RESOLUTION_540P:
                videoWidth = 540;
                videoHeight = 960;
                break;

            case RecorderConstants.VIDEO_RESOLUTION_720P:
                videoWidth = 720;
                videoHeight = 1280;
                break;

            default:
                videoWidth = CameraSharedData.targetWidth;
                videoHeight = CameraSharedData.targetHeight;
                break;
        }
        // The sizes above are portrait; orientation 0 or 180 swaps them, so 540P becomes 960x540,
        // while 90 or 270 keeps 540x960.
        if (orientation % 180 == 0) {
            int tmp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tmp;
        }
        try {
            streamer = new FFStreamer(url, videoWidth, videoHeight,
                    captureWidth, captureHeight, config.getAudioChannels(), StreamInfo.getStreamId());
        } catch (ExceptionInInitializerError e) {
            streamer = null;
            Log.e(TAG, "init recorder fails, load ffmpeg library exception", e);
        }
        if (streamer != null) {
            setAutoAdjustBitrate(config.isAutoAdjustBitrate());
            streamer.setNativeLog(nativeLogEnabled);
            streamer.setFrameRate(config.getFrameRate());
            streamer.setIFrameInterval(config.getIFrameInterval());
            streamer.setLogInterval(logInterval);
            // Config bitrates are multiplied by 1000 before being passed on, so 500 becomes
            // 500000.
            streamer.setInitVideoBitrate(config.getInitAverageVideoBitrate() * 1000);
            streamer.setMinVideoBitrate(config.getMinAverageVideoBitrate() * 1000);
            streamer.setMaxVideoBitrate(config.getMaxAverageVideoBitrate() * 1000);
            streamer.setAudioBitrate(config.getAudioBitrate() * 1000);

            if (config.isEncodeWith265()) {
                streamer.setVideoCodec(0x48323635);
            } else {
                streamer.setVideoCodec(0x1c);
            }
            streamer.setAudioChannels(config.getAudioChannels());
            streamer.setAudioCodec(0x15002);
            streamer.setSampleRate(audioSampleRate, config.getSampleAudioRateInHz());
            streamer.setWeakReference(weakRef);
            streamer.setOrientation(orientation);
            streamer.setIsFrontCamera(frontCamera);
            streamer.setIsBeauty(beautyEnabled);
            streamer.setMuteAudio(muted);
            streamer.setFrontCameraMirror(config.isFrontCameraMirror());
            // Applied here because the logo is scaled to videoWidth and videoHeight, which are
            // only known now.
            if (!TextUtils.isEmpty(logoPath)) { // update watermark logo
                updateWatermarkLogo();
            }
            try {
                streamer.start();
            } catch (StreamerException e) {
                streamer.release();
                streamer = null;
                Log.e(TAG, "push fails, ffmpeg recorder start exception", e);
            }
            stopped = false;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setLogInterval(int interval) {
        this.logInterval = interval;
        if (streamer != null) {
            streamer.setLogInterval(interval);
        }
    }

    /**
     * Turns fractions of the output size into pixels. With videoWidth 540, logoX 0.05 gives posX
     * 27, logoWidth 0.25 gives 135, rounded down to the even 134, and logoAlpha 0.5 gives alpha
     * 128. A missing path or an unreadable file clears the logo instead.
     */
    private void updateWatermarkLogo() {
        if (TextUtils.isEmpty(logoPath)) { // disable watermark logo
            streamer.setWmiLogo(null, 0, 0, 0, 0, 0);
            return;
        }
        Bitmap wmiLogo = BitmapFactory.decodeFile(logoPath);
        if (wmiLogo == null) { // disable watermark logo
            streamer.setWmiLogo(null, 0, 0, 0, 0, 0);
            return;
        }
        final int alpha = (int) (255 * logoAlpha + 0.5f);
        final int posX = (int) (logoX * videoWidth);
        final int posY = (int) (logoY * videoHeight);
        final int wmiWidth = (int) (logoWidth * videoWidth) / 2 * 2;
        final int wmiHeight = (int) (logoHeight * videoHeight) / 2 * 2;
        Log.d(TAG, "setWaterMarkLogo " + posX + "," + posY + " " + wmiWidth + "x" + wmiHeight + " " + alpha);
        Bitmap scaledWatermark = Bitmap.createScaledBitmap(wmiLogo, wmiWidth, wmiHeight, true);
        wmiLogo.recycle();
        int[] wmiColors = new int[wmiWidth * wmiHeight];
        scaledWatermark.getPixels(wmiColors, 0, wmiWidth, 0, 0, wmiWidth, wmiHeight);
        streamer.setWmiLogo(wmiColors, posX, posY, wmiWidth, wmiHeight, alpha);
        scaledWatermark.recycle();
    }

    public void setCaptureSize(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    /**
     * Does nothing until startStreamer has created the streamer and set the video size, so it must
     * be called after start; a null bitmap clears the time watermark. Height follows the bitmap's
     * aspect ratio: videoWidth 540, rWidth 0.4 and a 200x50 bitmap give 216x54.
     */
    public void setWatermarkTime(Bitmap bm, float rX, float rY, float rWidth, float rA) {
        if (streamer == null)
            return;
        if (bm == null) {
            streamer.setWmiTime(null, 0, 0, 0, 0, 0);
            return;
        }
        if (videoWidth == 0 || videoHeight == 0) {
            return; // video size is not init
        }
        final int wmiWidth = (int) (videoWidth * rWidth);
        final int wmiHeight = (int) (((float) wmiWidth / bm.getWidth()) * bm.getHeight());
        final int dstWidth = wmiWidth / 2 * 2;
        final int dstHeight = wmiHeight / 2 * 2;
        Bitmap scaledWatermark = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, true);
        int[] wmiColors = new int[dstWidth * dstHeight];
        scaledWatermark.getPixels(wmiColors, 0, dstWidth, 0, 0, dstWidth, dstHeight);

        final int posX = (int) (videoWidth * rX);
        final int posY = (int) (videoHeight * rY);
        final int alpha = (int) (255 * rA + 0.5f);
        streamer.setWmiTime(wmiColors, posX, posY, dstWidth, dstHeight, alpha);
        scaledWatermark.recycle();
    }

    public void setAudioRawDataListener(OnAudioRawDataListener listener) {
        audioRawListener = listener;
    }

    public void setBgmMixerListener(OnBgmMixerListener listener) {
        bgmMixerListener = listener;
    }

    public void setPipMixerListener(OnPipMixerListener listener) {
        pipMixerListener = listener;
    }

    public void setWeakReference(Object ref) {
        this.weakRef = ref;
    }

    /**
     * Stores the logo settings so that startStreamer can apply them later, and applies them at
     * once when a streamer already exists.
     */
    public void setWatermarkLogo(String logoPath, float rX, float rY, float rWidth, float rHeight, float rA) {
        this.logoPath = logoPath;
        logoX = rX;
        logoY = rY;
        logoWidth = rWidth;
        logoHeight = rHeight;
        logoAlpha = rA;
        if (streamer != null) { // update watermark logo
            updateWatermarkLogo();
        }
    }

    /**
     * Recomputes orientation from cameraData.previewDegrees; a front camera in landscape config at
     * 90 degrees gives 270, and a front camera in portrait config with a nonzero landscapeRotation
     * keeps the old value. Only the front flag reaches an existing streamer; the new orientation
     * is used at the next startStreamer.
     */
    public void setFrontCamera(final boolean front) {
        if (front) {
            if (!config.getDefaultLandscape()) {
                if (landscapeRotation == 0) {
                    orientation = cameraData.previewDegrees;
                }
            } else {
                orientation = (cameraData.previewDegrees + 180) % 360;
            }
            frontCamera = true;
        } else {
            if (!config.getDefaultLandscape()) {
                if (landscapeRotation != 0) {
                    orientation = (landscapeRotation + cameraData.previewDegrees) % 360;
                } else {
                    orientation = cameraData.previewDegrees;
                }
            } else {
                orientation = cameraData.previewDegrees;
            }
            frontCamera = false;
        }
        if (streamer != null) {
            streamer.setIsFrontCamera(frontCamera);
        }
    }

    /**
     * Creates the executor, a fresh audio handler thread whose messages go to AudioThreadCallback,
     * and new buffers. It then returns whether the buffer-size probe succeeded; the constructor
     * calls it.
     */
    public boolean init() {
        executor = Executors.newCachedThreadPool();

        if (audioThread != null)
            audioThread.quit();
        audioThread = new HandlerThread("streamer_audio_thread");
        audioThread.start();
        audioHandler = new Handler(audioThread.getLooper(), new AudioThreadCallback(this));

        videoBuffer = new VideoFrameBuffer();
        audioBuffer = new AudioBuffer();

        startTime = 0l;

        pcmPlayer = new PcmPlayer();

        return initAudioRecord();
    }

    public long getEncodedFrames() {
        return streamer != null ? streamer.getEncodedFrames() : 0l;
    }

    public void setReverbLevel(int level) {
        this.reverbLevel = level;
    }

    public void setAutoAdjustBitrate(boolean bAuto) {
        if (streamer != null) {
            streamer.setAutoAdjustBitrate(bAuto);
        }
    }



    public String getRtmpHostIP() {
        return streamer != null ? streamer.getRtmpHostIP() : null;
    }

    public void setNativeLog(boolean enabled) {
        nativeLogEnabled = enabled;
    }

    public void startAudio() {
        postAudioRecord();
    }

    public void setBeauty(boolean beauty) {
        beautyEnabled = beauty;
        if (streamer != null) {
            streamer.setIsBeauty(beautyEnabled);
        }
    }

    /**
     * Release comes first; the capture loop exits at its next check of audioStopped.
     */
    public void stopAudio() {
        releaseAudioRecord();
        audioStopped = true;
    }

    public void setMuted(boolean m) {
        muted = m;
        if (streamer != null) {
            streamer.setMuteAudio(m);
        }
    }

    /**
     * The releasing flag makes a re-entrant call on the same thread return at once. An
     * IllegalStateException from stop or release is swallowed so the record is still released and
     * nulled; audioStopped is set only when a record existed.
     */
    public synchronized void releaseAudioRecord() {
        if (releasing)
            return;
        releasing = true;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
            }
            try {
                audioRecord.release();
            } catch (IllegalStateException e) {
            }
            audioRecord.setRecordPositionUpdateListener(null);
            audioRecord = null;
            audioStopped = true;
        } else {
            Log.v(TAG, "audio record has been released");
        }
        releasing = false;
    }

    public void setMonitorEnabled(boolean enabled) {
        monitorEnabled = enabled;
    }

    /**
     * Repeated calls while started return at once. The audio task is posted first and discards
     * what it reads until started is set at the end.
     */
    public void start() {
        if (started)
            return;
        postAudioRecord();

        if (config.getDefaultLandscape()) {
            landscapeRotation = 270;
        } else {
            landscapeRotation = 0;
        }
        // In portrait the target size is the preview with its sides swapped, so a 1280x720 preview
        // gives 720x1280, while landscapeRotation 270 keeps 1280x720.
        if (CameraSharedData.previewWidth > 0) {
            if (landscapeRotation % 180 == 0) {
                CameraSharedData.targetWidth = cameraData.previewHeight;
                CameraSharedData.targetHeight = cameraData.previewWidth;
            } else {
                CameraSharedData.targetWidth = cameraData.previewWidth;
                CameraSharedData.targetHeight = cameraData.previewHeight;
            }
        }
        // With previewDegrees 90 in landscape config, the front camera gives (270+90+270)%360 =
        // 270 and the back camera (270+90+90)%360 = 90; in portrait config both use previewDegrees
        // as is.
        if (frontCamera) {
            if (landscapeRotation != 0) {
                if (!config.getDefaultLandscape()) {
                    orientation = (landscapeRotation + cameraData.previewDegrees + 180) % 360;
                } else {
                    orientation = (landscapeRotation + cameraData.previewDegrees + 270) % 360;
                }
            } else {
                orientation = cameraData.previewDegrees;
            }
        } else {
            if (landscapeRotation != 0) {
                if (!config.getDefaultLandscape()) {
                    orientation = (landscapeRotation + cameraData.previewDegrees) % 360;
                } else {
                    orientation = (landscapeRotation + cameraData.previewDegrees + 90) % 360;
                }
            } else {
                orientation = cameraData.previewDegrees;
            }
        }
        // Pending preview copies from the previous session are removed before the old thread
        // quits.
        if (copyYuvThread != null) {
            copyYuvHandler.removeCallbacksAndMessages(null);
            copyYuvThread.quit();
        }
        copyYuvThread = new HandlerThread("copyyuv_thread");
        copyYuvThread.start();
        copyYuvHandler = new Handler(copyYuvThread.getLooper(), new CopyYuvCallback(this));

        videoBuffer.reset();
        audioBuffer.reset();

        startAudioEncodeThread();
        startEncodeThread();
        startStreamer();

        // Taken after the streamer has started, so the first timestamps are near zero; started is
        // set last so that nothing is queued before the threads and buffers are ready.
        startTime = System.currentTimeMillis();
        droppedFrames = 0;

        started = true;
    }

    public void setFrontCameraState(boolean front) {
        frontCamera = front;
    }

    /**
     * Release comes first so the capture loop ends; message 2 is then queued on the video encode
     * thread.
     */
    public void stop() {
        releaseAudioRecord();
        started = false;
        encodeHandler.obtainMessage(2).sendToTarget();
        pcmPlayer.stop();
    }

    public void setReverbEnabled(boolean enabled) {
        reverbEnabled = enabled;
    }

    /**
     * audioThread.quit drops any queued capture task; executor.shutdown lets running tasks finish
     * but accepts no new ones.
     */
    public void release() {
        videoBuffer.reset();
        audioBuffer.reset();
        pcmPlayer.release();
        if (audioThread != null) {
            audioThread.quit();
        }
        // The encode threads finish what is already queued, such as the stop message from stop().
        if (encodeThread != null) {
            encodeThread.quitSafely();
            audioEncodeThread.quitSafely();
            copyYuvThread.quit();
        }
        executor.shutdown();
    }

    public int getUploadedKBytes() {
        return streamer != null ? streamer.getUploadedKBytes() : 0;
    }

    public int getDroppedFrameCount() {
        // Adds frames counted locally to those the native streamer reports.
        return streamer != null ? (streamer.getDroppedFrameCount() + droppedFrames) : 0;
    }

    public int getDnsParseTime() {
        return streamer != null ? streamer.getDnsParseTime() : 0;
    }

    public int getConnectTime() {
        return streamer != null ? streamer.getConnectTime() : 0;
    }

    public float getCurrentBitrate() {
        return streamer != null ? streamer.getCurrentBitrate() : 0f;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!started)
            return;
        long timestamp = System.currentTimeMillis() - startTime;
        copyYuvHandler.post(new PreviewFrameTask(this, data, timestamp));
    }

    public int getActualWidth() {
        return streamer != null ? streamer.getActualWidth() : 0;
    }

    public int getActualHeight() {
        return streamer != null ? streamer.getActualHeight() : 0;
    }
}
