/*
 * Stand-in for Google Play Games services: a message handed from one room participant to another
 * in this process. Not the real SDK; written from this project's calls.
 */
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {

	private final byte[] messageData;

	RealTimeMessage(byte[] messageData) {
		this.messageData = messageData;
	}

	public byte[] getMessageData() {
		return messageData;
	}
}
