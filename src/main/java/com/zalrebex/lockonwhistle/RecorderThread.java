package com.zalrebex.lockonwhistle;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

// Records mono 16-bit PCM from the microphone and hands it to the detector frame by frame
public class RecorderThread extends Thread {

	public static final int SAMPLE_RATE = 44100;
	public static final int CHANNELS = 1;
	public static final int BITS_PER_SAMPLE = 16;
	// 1024 samples: the FFT of the detection wants a power of two
	private static final int FRAME_BYTE_SIZE = 2048;

	private final AudioRecord audioRecord;
	private final SynchronousQueue<byte[]> frames = new SynchronousQueue<byte[]>();
	private volatile boolean isRecording = true;

	public RecorderThread() {
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minBufferSize, FRAME_BYTE_SIZE));
	}

	@Override
	public void run() {
		try {
			audioRecord.startRecording();
			while (isRecording) {
				byte[] frame = new byte[FRAME_BYTE_SIZE];
				if (audioRecord.read(frame, 0, FRAME_BYTE_SIZE) < FRAME_BYTE_SIZE) {
					break; // stopped, or the microphone failed
				}
				frames.put(frame);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IllegalStateException e) {
			// no microphone
		}
	}

	// the next whole frame, or null when none came within the timeout
	public byte[] nextFrame(long timeoutMillis) throws InterruptedException {
		return frames.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void stopRecording() {
		isRecording = false;
		try {
			audioRecord.stop();
		} catch (IllegalStateException e) {
			// never started
		}
		audioRecord.release();
	}
}
