/*
 * Holds shared constants: event and error codes, default encoder settings, the resolution indices
 * that CameraStreamer.startStreamer switches on, filter ids, capture size presets, a refocus delay
 * and a target video size. Only the default live URL is not final, so it can be reassigned at run
 * time.
 */
package com.ralviria.recordlib.service.streamer;

public class RecorderConstants {
	/**
	 * Event codes fall into ranges: -1001 to -1008, -2001 and -2002, then 0, 100, 1000, 3001 to
	 * 3003, 4001, and the 5001 and 5002 pair below; each value is distinct.
	 */
	public static final int KSYVIDEO_AUTH_FAILED = -1001;
	public static final int KSYVIDEO_ENCODED_FRAMES_THRESHOLD = -1002;
	public static final int KSYVIDEO_ENCODED_FRAMES_FAILED = -1003;
	public static final int KSYVIDEO_CODEC_OPEN_FAILED = -1004;
	public static final int KSYVIDEO_CODEC_GUESS_FORMAT_FAILED = -1005;
	public static final int KSYVIDEO_CONNECT_FAILED = -1006;
	public static final int KSYVIDEO_CONNECT_BREAK = -1007;
	public static final int KSYVIDEO_AUDIO_INIT_FAILED = -1008;
	public static final int KSYVIDEO_CAMERA_DISABLED = -2002;
	public static final int KSYVIDEO_OPEN_CAMERA_FAIL = -2001;
	public static final int KSYVIDEO_OPEN_STREAM_SUCC = 0;
	public static final int KSYVIDEO_INIT_DONE = 1000;
	public static final int KSYVIDEO_ADJUST_BITRATE = 100;
	public static final int KSYVIDEO_FRAME_DATA_SEND_SLOW = 3001;
	public static final int KSYVIDEO_EST_BW_RAISE = 3002;
	public static final int KSYVIDEO_EST_BW_DROP = 3003;
	public static final int KSYVIDEO_WLD_UPLOAD = 4001;

	public static final int KSY_PIP_EXCEPTION = 5001;
	public static final int KSY_RENDER_EXCEPTION = 5002;

	/**
	 * DEFAULT_SAMPLE_RATE equals the capture rate that CameraStreamer.initAudioRecord hard-codes.
	 */
	public static final int DEFAULT_FRAME_RATE = 15;
	public static final int DEFAULT_MIN_VIDEO_BITRATE = 200;
	public static final int DEFAULT_MAX_VIDEO_BITRATE = 800;
	public static final int DEFAULT_INIT_VIDEO_BITRATE = 500;
	public static final int DEFAULT_SAMPLE_RATE = 44100;
	public static final int DEFAULT_AUDIO_BITRATE = 32;
	public static final int DEFAULT_IFRAME_INTERVAL = 3000;

	/**
	 * startStreamer maps 0 to 3 onto 360x640, 480x856, 540x960 and 720x1280 before any orientation
	 * swap; any other value uses the CameraSharedData target size.
	 */
	public static final int VIDEO_RESOLUTION_360P = 0;
	public static final int VIDEO_RESOLUTION_480P = 1;
	public static final int VIDEO_RESOLUTION_540P = 2;
	public static final int VIDEO_RESOLUTION_720P = 3;

	public static String DEFAULT_LIVE_URL = "rtmp://live.example/demo/test";

	public static final int DEFAULT_AUDIO_CHANNELS = 1;

	
	/**
	 * Filter ids: 0 disables, and the others run consecutively from 16 to 20.
	 */
	public static final int FILTER_BEAUTY_DISABLE = 0;
	public static final int FILTER_BEAUTY = 16;
	public static final int FILTER_SKINWHITEN = 17;
	public static final int FILTER_BEAUTY_PLUS = 18;
	public static final int FILTER_BEAUTY_DENOISE = 19;
	public static final int FILTER_ADD_BLEND = 20;
	
	//SDK版本号
	public static final int SDK_VERSION = 30;
	
	public static final int FILTER_USAGE_PREVIEW = 0;
	public static final int FILTER_USAGE_ENCODE = 1;
	
	/**
	 * Each preset is wider than it is tall.
	 */
	public static final int RESOLUTION_LOW_WIDTH = 640;
	public static final int RESOLUTION_LOW_HEIGHT = 480;
	public static final int RESOLUTION_MEDIUM_WIDTH = 864;
	public static final int RESOLUTION_MEDIUM_HEIGHT = 480;
	public static final int RESOLUTION_HIGH_WIDTH = 1280;
	public static final int RESOLUTION_HIGH_HEIGHT = 720;
	
	public static final int REFOCUS_DELAY = 8000;
    //目标分辨率
    public static final int TARGET_VIDEO_WIDTH = 480;
    public static final int TARGET_VIDEO_HEIGHT = 480;

}
