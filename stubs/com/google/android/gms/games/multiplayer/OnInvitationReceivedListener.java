/*
 * Stand-in for Google Play Games services: hears invitations sent to the client's player. Not the
 * real SDK; written from this project's calls.
 */
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {

	void onInvitationReceived(Invitation invitation);

	/** The invitation was withdrawn: its room closed before this player joined. */
	void onInvitationRemoved(String invitationId);
}
