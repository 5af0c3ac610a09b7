/*
 * Stand-in for Google Play Games services: activity result codes of the game screens (a test
 * delivers them). Not the real SDK; written from this project's calls. Differs from RESULT_OK (-1)
 * and RESULT_CANCELED (0).
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

	public static final int RESULT_LEFT_ROOM = 10005;

	private GamesActivityResultCodes() {
	}
}
