/*
 * Stand-in for Google Play Games services: the Games entry points. Not the real SDK; written from
 * this project's calls. Players read the client's own player; rooms and invitations live in this
 * process (see Room); the screens are plain Intents whose results the host (a test) delivers;
 * achievements unlocked and scores submitted are kept per player id, readable through
 * Achievements.getUnlocked and Leaderboards.getScores.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {

	public static final Api API = new Api("games");
	public static final Scope SCOPE_GAMES = new Scope("games");
	/** Extra of the select-opponents result: ArrayList<String> of invited player ids. */
	public static final String EXTRA_PLAYER_IDS = "player_ids";

	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final InvitationsApi Invitations = new InvitationsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final PlayersApi Players = new PlayersApi();
	public static final RealTimeMultiplayerApi RealTimeMultiplayer = new RealTimeMultiplayerApi();

	private Games() {
	}

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	public static final class AchievementsApi {

		private final Map<String, Set<String>> unlocked = new HashMap<>();

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		public synchronized void unlock(GoogleApiClient client, String achievementId) {
			if (!unlocked.containsKey(client.getPlayerId())) {
				unlocked.put(client.getPlayerId(), new LinkedHashSet<String>());
			}
			unlocked.get(client.getPlayerId()).add(achievementId);
		}

		/** Stand-in only: the achievement ids this player has unlocked, in unlock order. */
		public synchronized Set<String> getUnlocked(String playerId) {
			return unlocked.containsKey(playerId) ? new LinkedHashSet<>(unlocked.get(playerId)) : new LinkedHashSet<String>();
		}
	}

	public static final class InvitationsApi {

		public Intent getInvitationInboxIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
		}

		public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
			Room.registerInvitationListener(client, listener);
		}
	}

	public static final class LeaderboardsApi {

		private final Map<String, List<Long>> scores = new HashMap<>();

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
		}

		public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			String key = client.getPlayerId() + "/" + leaderboardId;
			if (!scores.containsKey(key)) {
				scores.put(key, new ArrayList<Long>());
			}
			scores.get(key).add(score);
		}

		/** Stand-in only: the scores this player submitted to the leaderboard, in order. */
		public synchronized List<Long> getScores(String playerId, String leaderboardId) {
			List<Long> list = scores.get(playerId + "/" + leaderboardId);
			return list != null ? new ArrayList<>(list) : new ArrayList<Long>();
		}
	}

	public static final class PlayersApi {

		public Player getCurrentPlayer(GoogleApiClient client) {
			return new Player(client.getPlayerId(), client.getDisplayName());
		}

		public String getCurrentPlayerId(GoogleApiClient client) {
			return client.getPlayerId();
		}
	}

	public static final class RealTimeMultiplayerApi {

		/** Extras: "min_players" and "max_players". The result carries EXTRA_PLAYER_IDS. */
		public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
			return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS")
					.putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
		}

		/** Extras: "room_id" and "min_participants". */
		public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
			return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
					.putExtra("room_id", room.getRoomId()).putExtra("min_participants", minParticipantsToStart);
		}

		public void create(GoogleApiClient client, RoomConfig config) {
			Room.create(client, config);
		}

		public void join(GoogleApiClient client, RoomConfig config) {
			Room.join(client, config);
		}

		public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
			Room.leave(client, listener, roomId);
		}

		/** Returns 0 when the message was handed on, -1 when that participant cannot receive it. */
		public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
			return Room.send(client, messageData, roomId, recipientParticipantId);
		}
	}
}
