/*
 * Stand-in for Google Play Games services: what create or join needs (listeners, invitees or the
 * invitation to accept). Not the real SDK; written from this project's calls. Auto-match criteria
 * are accepted but no auto-matching happens in this process.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Holds what Room.create and Room.join read from its package-private fields, copying the invitee
 * list when the config is built.
 */
public final class RoomConfig {

	final RoomUpdateListener roomUpdateListener;
	final RoomStatusUpdateListener roomStatusUpdateListener;
	final RealTimeMessageReceivedListener messageReceivedListener;
	final ArrayList<String> playersToInvite;
	final String invitationId;

	private RoomConfig(Builder builder) {
		roomUpdateListener = builder.roomUpdateListener;
		roomStatusUpdateListener = builder.roomStatusUpdateListener;
		messageReceivedListener = builder.messageReceivedListener;
		playersToInvite = new ArrayList<>(builder.playersToInvite);
		invitationId = builder.invitationId;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static final class Builder {

		private final RoomUpdateListener roomUpdateListener;
		private RoomStatusUpdateListener roomStatusUpdateListener;
		private RealTimeMessageReceivedListener messageReceivedListener;
		private final ArrayList<String> playersToInvite = new ArrayList<>();
		private String invitationId;

		private Builder(RoomUpdateListener listener) {
			roomUpdateListener = listener;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			playersToInvite.addAll(playerIds);
			return this;
		}

		/**
		 * The Bundle is dropped, unlike the real builder, whose built config returns it from
		 * getAutoMatchCriteria.
		 */
		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			this.invitationId = invitationId;
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			roomStatusUpdateListener = listener;
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
