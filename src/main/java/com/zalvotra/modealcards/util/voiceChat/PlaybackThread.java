/*
 * Plays 16-bit mono PCM at 44100 Hz through a streaming AudioTrack on a background thread. The
 * samples come from the array given to the constructor or, when that array is null, from the file
 * at Constant.monopolyTableScreen's playback path. startPlayback spawns the thread that runs play.
 * stopPlayback clears the volatile flag that the write loops check, drops the thread and deletes
 * the playback file. The AudioTrack position callbacks forward progress and completion to the
 * PlaybackListener.
 */
package com.zalvotra.modealcards.util.voiceChat;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalvotra.modealcards.util.Constant;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackThread {

	private static Logger log = LoggerFactory.getLogger(PlaybackThread.class);
	/**
	 * Set by the caller's thread and read by the write loops, so it is volatile; false ends
	 * streaming after the current write.
	 */
	private volatile boolean mShouldContinue;
	private ShortBuffer mSamples;
	private int mNumSamples;
	private Thread mThread;
	private PlaybackListener mListener;

	public PlaybackThread(short[] samples, PlaybackListener listener) {
		if (samples != null) {
			mSamples = ShortBuffer.wrap(samples);
			mNumSamples = samples.length;
		}
		mListener = listener;
	}

	public boolean playing() {
		return mThread != null;
	}

	public void startPlayback() {
		if (mThread == null) {
			mShouldContinue = true;
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					play();
				}
			});
			mThread.start();
		}
	}

	public void stopPlayback() {
		if (mThread != null) {
			mShouldContinue = false;
			mThread = null;
			// Delete the recording file.
			File mRecordingFile = new File(Constant.monopolyTableScreen.getPlaybackFilePath());
			boolean mIsDeleted = mRecordingFile.delete();
			if (!mIsDeleted) {
				log.error("failed to delete file");
			}
		}		
	}

	private void play() {

		log.info("play...");
		int mMinBufferSize = AudioTrack.getMinBufferSize(44100,
			AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT);

		// On either error code the size falls back to 88200, which later sizes both sample
		// buffers.
		if (mMinBufferSize == AudioTrack.ERROR || mMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
			mMinBufferSize = 88200;
		}

		AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
			44100,
			AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize,
			AudioTrack.MODE_STREAM);

		mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			public void onPeriodicNotification(AudioTrack track) {
				if (mListener != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					// The head position in frames becomes milliseconds: 22050 frames gives
					// 22050*1000/44100 = 500.
					mListener
						.onProgress((track.getPlaybackHeadPosition() * 1000) / 44100);
				}
			}

			public void onMarkerReached(AudioTrack track) {
				log.info("Audio file end reached");
				// The track is released here when the marker is reached; play releases it itself
				// only after an early stop.
				track.release();
				if (mListener != null) {
					mListener.onCompletion();
				}
			}
		});

		if (mSamples != null) {
			// At 44100 Hz, 1470 frames gives one progress callback every 1/30 second, about 33 ms;
			// the marker at the last sample triggers onMarkerReached.
			mAudioTrack.setPositionNotificationPeriod(1470);
			mAudioTrack.setNotificationMarkerPosition(mNumSamples);

			mAudioTrack.play();
			log.info("Audio streaming started");

			short[] buffer = new short[mMinBufferSize];
			((Buffer) mSamples).rewind();
			int limit = mNumSamples;
			int totalWritten = 0;

			while (mSamples.position() < limit && mShouldContinue) {
				int numSamplesLeft = limit - mSamples.position();
				int samplesToWrite;
				if (numSamplesLeft >= buffer.length) {
					mSamples.get(buffer);
					samplesToWrite = buffer.length;
				} else {
					// The unused tail of the last chunk is zeroed, but only numSamplesLeft samples
					// are written: with 5000 left and a 7056-short buffer, indices 5000 to 7055
					// are cleared and 5000 samples go out.
					for (int i = numSamplesLeft; i < buffer.length; i++) {
						buffer[i] = 0;
					}
					mSamples.get(buffer, 0, numSamplesLeft);
					samplesToWrite = numSamplesLeft;
				}
				totalWritten += samplesToWrite;
				mAudioTrack.write(buffer, 0, samplesToWrite);
			}

			// A run that completes leaves release to onMarkerReached once the track drains.
			if (!mShouldContinue) {
				mAudioTrack.release();
			}
			log.info("Audio streaming finished. Samples written: " + totalWritten);
		} else {
			// DataInputStream.readShort decodes each pair of file bytes as one big-endian short.
			short[] audiodata = new short[mMinBufferSize / 4];
			try {
				log.info("prepare get file..." + Constant.monopolyTableScreen.getPlaybackFilePath());
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(
					new File(Constant.monopolyTableScreen.getPlaybackFilePath()))));
				// As for samples, the marker at the file's last frame lets onMarkerReached release
				// the track and report the end.
				mAudioTrack.setNotificationMarkerPosition((int) (new File(Constant.monopolyTableScreen.getPlaybackFilePath()).length() / 2));
				mAudioTrack.play();
				// Each pass fills up to audiodata.length shorts and writes only the i shorts
				// actually read; available() reaching zero ends playback.
				while (mShouldContinue && dis.available() > 0) {
					int i = 0;
					while (dis.available() > 0 && i < audiodata.length) {
						audiodata[i] = dis.readShort();
						i++;
					}
					mAudioTrack.write(audiodata, 0, i);
				}
				dis.close();
			} catch (Throwable t) {
				log.error("AudioTrack: Playback Failed", t);
			}	
			if (!mShouldContinue) {
				log.info("mShouldContinue: " + mShouldContinue + " audioTrack.release");
				mAudioTrack.release();
			}
		}
	}
}
