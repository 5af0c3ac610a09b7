/*
 * Stand-in for Google Play Games services: answers to create, join and leave. Not the real SDK;
 * written from this project's calls.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener {

	void onRoomCreated(int statusCode, Room room);

	void onJoinedRoom(int statusCode, Room room);

	void onLeftRoom(int statusCode, String roomId);

	/** Every invited player has joined. */
	void onRoomConnected(int statusCode, Room room);
}
