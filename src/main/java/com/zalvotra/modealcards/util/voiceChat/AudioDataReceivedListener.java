/*
 * Callback that receives each block of recorded 16-bit samples.
 */
package com.zalvotra.modealcards.util.voiceChat;

public interface AudioDataReceivedListener {
	void onAudioDataReceived(short[] data);
}
