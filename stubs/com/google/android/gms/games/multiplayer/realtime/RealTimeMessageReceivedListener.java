/*
 * Stand-in for Google Play Games services: receives a participant's messages, on the main thread.
 * Not the real SDK; written from this project's calls.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {

	void onRealTimeMessageReceived(RealTimeMessage message);
}
