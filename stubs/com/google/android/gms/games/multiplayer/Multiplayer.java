/*
 * Stand-in for Google Play Games services: Intent extra keys of the multiplayer screens. Not the
 * real SDK; written from this project's calls.
 */
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {

	/** The Invitation (a Parcelable) chosen in the invitation inbox, or given in a connection hint. */
	public static final String EXTRA_INVITATION = "invitation";
	public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

	private Multiplayer() {
	}
}
