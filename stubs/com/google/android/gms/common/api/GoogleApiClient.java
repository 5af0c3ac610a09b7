/*
 * Stand-in for Google Play Games services: the API client. Not the real SDK; written from this
 * project's calls. connect() signs the client's player in at once in this process and answers on
 * the main looper. Each client has a player id and display name: the app's own client gets
 * DEFAULT_PLAYER_ID / DEFAULT_DISPLAY_NAME, a test's second client sets its own with
 * Builder.setPlayer. failNextConnect makes the next connect() fail.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.multiplayer.realtime.Room;

public class GoogleApiClient {

	/** Player of a client built without Builder.setPlayer. Ids hold no '_' (save keys split on it). */
	public static final String DEFAULT_PLAYER_ID = "g10000000001";
	public static final String DEFAULT_DISPLAY_NAME = "Local Player";

	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final String playerId;
	private final String displayName;
	private volatile boolean connected;
	private ConnectionResult nextFailure;

	private GoogleApiClient(Builder builder) {
		connectionCallbacks = builder.connectionCallbacks;
		connectionFailedListener = builder.connectionFailedListener;
		playerId = builder.playerId;
		displayName = builder.displayName;
	}

	/**
	 * Signs the player in at once and posts onConnected(null) to the main looper; after
	 * failNextConnect it posts onConnectionFailed instead and stays signed out.
	 */
	public void connect() {
		if (connected) {
			return;
		}
		final ConnectionResult failure = nextFailure;
		nextFailure = null;
		if (failure == null) {
			connected = true;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failure != null) {
					if (connectionFailedListener != null) {
						connectionFailedListener.onConnectionFailed(failure);
					}
				} else if (connected && connectionCallbacks != null) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	/** Signs out; the player leaves every room it is in (its peers hear it left). */
	public void disconnect() {
		connected = false;
		Room.dropClient(this);
	}

	public boolean isConnected() {
		return connected;
	}

	/** Stand-in only: the next connect() fails with this result (once). */
	public void failNextConnect(ConnectionResult result) {
		nextFailure = result;
	}

	/** Stand-in only: the signed-in player's id (Games.Players reads it). */
	public String getPlayerId() {
		return playerId;
	}

	/** Stand-in only: the signed-in player's display name (Games.Players reads it). */
	public String getDisplayName() {
		return displayName;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private ConnectionCallbacks connectionCallbacks;
		private OnConnectionFailedListener connectionFailedListener;
		private String playerId = DEFAULT_PLAYER_ID;
		private String displayName = DEFAULT_DISPLAY_NAME;

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			connectionFailedListener = listener;
			return this;
		}

		/** Stand-in only: the player this client signs in as (e.g. a second player in a test). */
		public Builder setPlayer(String playerId, String displayName) {
			this.playerId = playerId;
			this.displayName = displayName;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
