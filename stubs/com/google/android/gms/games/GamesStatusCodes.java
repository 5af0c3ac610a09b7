/*
 * Stand-in for Google Play Games services: status codes of room callbacks. Not the real SDK;
 * written from this project's calls.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {

	public static final int STATUS_OK = 0;

	private GamesStatusCodes() {
	}
}
