/*
 * Stand-in for Google Play Games services: the signed-in player of a client. Not the real SDK;
 * written from this project's calls.
 */
package com.google.android.gms.games;

public class Player {

	private final String playerId;
	private final String displayName;

	Player(String playerId, String displayName) {
		this.playerId = playerId;
		this.displayName = displayName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return displayName;
	}
}
