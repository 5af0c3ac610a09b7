/*
 * Callback for playback progress in milliseconds and for playback completion.
 */
package com.zalvotra.modealcards.util.voiceChat;

public interface PlaybackListener {
	void onProgress(int progress);
	void onCompletion();
}
