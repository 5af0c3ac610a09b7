/*
 * Stand-in for Google Play Games services: a player's place in a room. Not the real SDK; written
 * from this project's calls. Status order: INVITED < JOINED < LEFT (the project compares with < and >).
 */
package com.google.android.gms.games.multiplayer;

public interface Participant {

	int STATUS_INVITED = 1;
	int STATUS_JOINED = 2;
	int STATUS_LEFT = 3;

	String getParticipantId();

	String getDisplayName();

	int getStatus();

	boolean isConnectedToRoom();
}
