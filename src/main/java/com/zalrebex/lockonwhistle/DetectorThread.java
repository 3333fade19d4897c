package com.zalrebex.lockonwhistle;

import com.musicg.wave.WaveHeader;

// Checks each recorded frame for a whistle and tells the listener when whistle frames keep coming
public class DetectorThread extends Thread {

	// whistle frames in a row that make a whistle, so that one stray frame does not lock the phone
	private static final int WHISTLE_FRAMES_IN_A_ROW = 3;

	private final RecorderThread recorder;
	private final WhistleApi whistleApi;
	private volatile boolean isDetecting = true;
	private OnSignalsDetectedListener onSignalsDetectedListener;

	public DetectorThread(RecorderThread recorder) {
		this.recorder = recorder;
		WaveHeader waveHeader = new WaveHeader();
		waveHeader.setChannels(RecorderThread.CHANNELS);
		waveHeader.setBitsPerSample(RecorderThread.BITS_PER_SAMPLE);
		waveHeader.setSampleRate(RecorderThread.SAMPLE_RATE);
		whistleApi = new WhistleApi(waveHeader);
	}

	public void setOnSignalsDetectedListener(OnSignalsDetectedListener listener) {
		onSignalsDetectedListener = listener;
	}

	@Override
	public void run() {
		int whistleFrames = 0;
		try {
			while (isDetecting) {
				byte[] frame = recorder.nextFrame(100);
				if (frame == null) {
					continue;
				}
				whistleFrames = whistleApi.isWhistle(frame) ? whistleFrames + 1 : 0;
				if (whistleFrames >= WHISTLE_FRAMES_IN_A_ROW) {
					whistleFrames = 0;
					onSignalsDetectedListener.onWhistleDetected();
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	public void stopDetection() {
		isDetecting = false;
	}
}
