/*
 * Captures 16-bit mono PCM at 44100 Hz from the default audio source on a background thread. Every
 * sample is appended to a temporary .pcm file under the external-storage app folder, and each read
 * buffer is passed to an AudioDataReceivedListener. startRecording spawns the thread that runs
 * record. stopRecording clears the volatile flag, so the loop ends after its current read. The
 * recorder and stream are then closed and the file path is handed to SplitMergeFile.
 */
package com.zalvotra.modealcards.util.voiceChat;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingThread {

	private static Logger log = LoggerFactory.getLogger(RecordingThread.class);
	private volatile boolean mShouldContinue;
	private AudioDataReceivedListener mListener;
	private Thread mThread;
	private File recordingFile;

	public RecordingThread(AudioDataReceivedListener listener) {
		mListener = listener;
		// A failed mkdirs is only logged; if createTempFile then fails, its IOException is
		// rethrown as a RuntimeException.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.scandiumsc.cardsdeal/files/");
		if (!file.exists()) {
			boolean isSuccess = file.mkdirs();
			if (!isSuccess) {
				log.error("Failed to makedir");
			}
		}
		try{
			recordingFile = File.createTempFile("recording", ".pcm", file);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
	}

	public boolean recording() {
		return mThread != null;
	}

	public void startRecording() {
		if (mThread == null) {
			mShouldContinue = true;
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					record();
				}
			});
			mThread.start();
		}
	}

	public void stopRecording() {
		if (mThread != null) {
			mShouldContinue = false;
			// Clearing mThread lets startRecording begin a new thread at once, while the old one
			// may still be finishing.
			mThread = null;
		}
	}

	@SuppressLint("DefaultLocale")
	private void record() {
		log.info("Start");
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		try {
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(recordingFile)));

			int mMinBufferSize = AudioRecord.getMinBufferSize(
				44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT
				);

			if (mMinBufferSize == AudioTrack.ERROR || mMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
				mMinBufferSize = 88200;
			}

			// Half the minimum byte size, counted in shorts, gives the same byte size: 88200 bytes
			// become 44100 shorts.
			short[] mAudioBuffer = new short[mMinBufferSize / 2];

			AudioRecord mRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
				44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				mMinBufferSize);
			// On failed initialization the recorder and the still-empty stream are closed, and
			// nothing is split.
			if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				log.error("Audio Record can't initialize!");
				mRecord.release();
				dos.close();
				return;
			}
			mRecord.startRecording();

			log.info("Start recording");
			long shortsRead = 0;
			int numberOfShort;
			while (mShouldContinue) {
				synchronized (this) {
					numberOfShort = mRecord.read(mAudioBuffer, 0, mAudioBuffer.length);

					shortsRead += numberOfShort;

					for (int i = 0; i < numberOfShort; i++) {
						// writeShort stores each sample big-endian, high byte first.
						dos.writeShort(mAudioBuffer[i]);
					}
					// The listener gets the whole array, of which only the first numberOfShort
					// entries come from this read.
					mListener.onAudioDataReceived(mAudioBuffer); //recorded data are returned to the caller here
				}
			}
			mRecord.stop();
			mRecord.release();
			dos.close();

			// Splitting starts after dos.close, so the file holds every buffered sample.
			SplitMergeFile spliFile = new SplitMergeFile(recordingFile.getAbsolutePath());
			spliFile.startSplitFile();

			log.info(String.format("Recording stopped. Samples read: %d", shortsRead));

		} catch (Throwable t) {
			log.error("AudioRecord: Recording Failed", t);
		}
	}
}
