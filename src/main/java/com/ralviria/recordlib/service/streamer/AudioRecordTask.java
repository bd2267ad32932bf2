/*
 * Captures microphone PCM on the streamer's audio handler thread until audioStopped is set, using
 * the sample rate, channel, encoding and buffer size the streamer chose. Each buffer read while
 * the streamer is started goes through volume scaling, the raw-data listener, optional reverb, the
 * BGM and PiP mixers and optional monitor playback. It is then written to the shared audio buffer,
 * stamped with milliseconds since startTime, and a message is sent to the audio encode thread.
 */
package com.ralviria.recordlib.service.streamer;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralviria.recordlib.service.util.audio.ReverbUtils;

class AudioRecordTask implements Runnable {
	final CameraStreamer streamer;
	
	AudioRecordTask(CameraStreamer streamer) {
		this.streamer = streamer;
	}
	
	@Override
	public void run() {
		try {
			// Cleared before the guard so that a stop from an earlier session does not end this
			// loop at once; audioRecording keeps a second task from opening another record.
			streamer.audioStopped = false;
			if (!streamer.audioRecording) {
				streamer.audioRecording = true;
				streamer.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						streamer.audioSampleRate, streamer.audioChannelConfig, streamer.audioEncoding,
						streamer.audioBufferSize);
				if (streamer.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					streamer.audioRecord.startRecording();
					if (streamer.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						while (!streamer.audioStopped) {
							short[] samples = new short[streamer.audioBufferSize];
							try {
								int readSize = streamer.audioRecord.read(samples, 0, samples.length);
								// The compound assignment truncates toward zero, so 1001 at volume
								// 0.5 becomes 500; a volume of 1 or more leaves samples as read.
								if (streamer.volume < 1f) {
									for (int i = 0; i < readSize; i++) {
										samples[i] *= streamer.volume;
									}
								}
								// Negative error codes and empty reads are skipped, and buffers
								// read before start() are discarded.
								if (readSize > 0 && streamer.started) {
									if (streamer.audioRawListener != null) {
										samples = streamer.audioRawListener.OnAudioRawData(samples, readSize);
									}
									if (streamer.reverbEnabled) {
										// A reverb instance is created and deleted for each
										// buffer, with the same sample rate as capture, and gets
										// the current level.
										streamer.reverbHandle = ReverbUtils.create(streamer.audioSampleRate);
										streamer.appliedReverbLevel = streamer.reverbLevel;
										ReverbUtils.setLevel(streamer.reverbHandle, streamer.reverbLevel);
										if (streamer.appliedReverbLevel > 0) {
											samples = ReverbUtils.process(streamer.reverbHandle, samples, readSize);
										}
									}
									if (streamer.bgmMixerListener != null) {
										samples = streamer.bgmMixerListener.onBgmMixer(samples, readSize);
									}
									if (streamer.pipMixerListener != null) {
										samples = streamer.pipMixerListener.onPipMixer(samples, readSize);
									}
									if (streamer.monitorEnabled && !streamer.muted) {
										streamer.pcmPlayer.play(samples);
									}
									streamer.audioBuffer.write(samples, readSize, System.currentTimeMillis() - streamer.startTime);
									streamer.audioEncodeHandler.obtainMessage(1).sendToTarget();
									if (streamer.reverbEnabled) {
										ReverbUtils.delete(streamer.reverbHandle);
									}
								}
							} catch (Exception e) {
								Log.e(CameraStreamer.TAG, "------------Audio Record read failed ");
							}
						}
					} else {
						Log.e(CameraStreamer.TAG, "set callback fail");
					}
				} else {
					Log.e(CameraStreamer.TAG, "init audio record fail");
					streamer.releaseAudioRecord();
				}
				streamer.audioRecording = false;
			}
		} catch (IllegalStateException e) {
			Log.e(CameraStreamer.TAG, "illegal state", e);
		} catch(Exception e) {
			Log.e(CameraStreamer.TAG, "unknown exception", e);
		}
	}
}
