/*
 * Stand-in for Google Play Games services: an invitation to a room in this process. Not the real
 * SDK; written from this project's calls. Parcelable, because it travels in Intent extras.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {

	String getInvitationId();

	Participant getInviter();
}
