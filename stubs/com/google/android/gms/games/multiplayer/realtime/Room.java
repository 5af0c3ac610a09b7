/*
 * Stand-in for Google Play Games services: a real-time room living in this process. Not the real
 * SDK; written from this project's calls. Games.RealTimeMultiplayer and Games.Invitations forward
 * to the static methods below. Every callback is posted to the main looper and reaches a
 * participant only while it is still joined (onLeftRoom excepted).
 *
 * create: the creator joins; each invited player id becomes an INVITED participant and gets an
 * Invitation through the OnInvitationReceivedListener its signed-in client registered here (the
 * latest registration per player id). The creator hears onRoomCreated(STATUS_OK, room).
 * join (RoomConfig.setInvitationIdToAccept): the invited player joins and hears onJoinedRoom, then
 * onPeerJoined / onConnectedToRoom / onPeersConnected for the peers already there; each peer hears
 * onPeerJoined and onPeersConnected for it (and onConnectedToRoom if it was alone). Once nobody is
 * left INVITED, every joined participant hears onRoomConnected(STATUS_OK, room).
 * leave, or the client's disconnect: the participant is LEFT; the joined peers hear onPeerLeft and
 * onPeersDisconnected; the leave listener hears onLeftRoom. A room with nobody joined closes and its
 * pending invitations are withdrawn (onInvitationRemoved).
 * send: the bytes, copied, reach the message listener of the participant with that id.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every room, invitation and invitation listener in static maps guarded by the Room class
 * lock, so all clients in one process share them and reach each other directly. The real Room is
 * an interface describing a room held by the game service; this stub is a final class that holds
 * that shared state itself. create, join, leave, dropClient and send change members under the lock
 * and queue their callbacks on the main looper.
 */
public final class Room {

	/** Status of an onJoinedRoom whose invitation is unknown, withdrawn or already used. */
	private static final int STATUS_JOIN_FAILED = 1;

	private static final Map<String, Room> ROOMS = new HashMap<>();
	private static final Map<String, Invite> INVITES = new HashMap<>();
	private static final Map<String, GoogleApiClient> INVITATION_CLIENTS = new HashMap<>();
	private static final Map<String, OnInvitationReceivedListener> INVITATION_LISTENERS = new HashMap<>();
	private static int lastId;

	private final String roomId;
	private final List<Member> members = new ArrayList<>();

	private Room(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomId() {
		return roomId;
	}

	public List<Participant> getParticipants() {
		synchronized (Room.class) {
			return new ArrayList<Participant>(members);
		}
	}

	/** The participant id of that player in this room, or null. */
	public String getParticipantId(String playerId) {
		synchronized (Room.class) {
			Member m = byPlayer(playerId);
			return m != null ? m.participantId : null;
		}
	}

	@Override
	public String toString() {
		synchronized (Room.class) {
			return "Room{" + roomId + ", " + members + "}";
		}
	}

	public static void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		synchronized (Room.class) {
			INVITATION_CLIENTS.put(client.getPlayerId(), client);
			INVITATION_LISTENERS.put(client.getPlayerId(), listener);
		}
	}

	public static void create(GoogleApiClient client, RoomConfig config) {
		synchronized (Room.class) {
			final Room room = new Room("room" + (++lastId));
			Member creator = room.add(client.getPlayerId(), client.getDisplayName());
			creator.join(client, config);
			ROOMS.put(room.roomId, room);
			update(creator, new UpdateCall() {
				@Override
				public void to(RoomUpdateListener l) {
					l.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
				}
			});
			for (String playerId : config.playersToInvite) {
				GoogleApiClient invitee = INVITATION_CLIENTS.get(playerId);
				room.add(playerId, invitee != null ? invitee.getDisplayName() : playerId);
				final Invite invite = new Invite("inv" + (++lastId), room, creator, playerId);
				INVITES.put(invite.invitationId, invite);
				final OnInvitationReceivedListener listener = INVITATION_LISTENERS.get(playerId);
				if (invitee != null && invitee.isConnected() && listener != null) {
					post(new Runnable() {
						@Override
						public void run() {
							listener.onInvitationReceived(invite);
						}
					});
				}
			}
		}
	}

	public static void join(GoogleApiClient client, RoomConfig config) {
		synchronized (Room.class) {
			Invite invite = INVITES.get(config.invitationId);
			final Member joiner = invite != null && invite.pending ? invite.room.byPlayer(client.getPlayerId()) : null;
			if (joiner == null || joiner.status != Participant.STATUS_INVITED) {
				final RoomUpdateListener listener = config.roomUpdateListener;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onJoinedRoom(STATUS_JOIN_FAILED, null);
					}
				});
				return;
			}
			invite.pending = false;
			final Room room = invite.room;
			List<Member> peers = room.joined();
			joiner.displayName = client.getDisplayName();
			joiner.join(client, config);
			update(joiner, new UpdateCall() {
				@Override
				public void to(RoomUpdateListener l) {
					l.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
				}
			});
			final List<String> joinerId = Collections.singletonList(joiner.participantId);
			final List<String> peerIds = new ArrayList<>();
			for (Member peer : peers) {
				peerIds.add(peer.participantId);
				status(peer, new StatusCall() {
					@Override
					public void to(RoomStatusUpdateListener l) {
						l.onPeerJoined(room, joinerId);
					}
				});
				if (peers.size() == 1) {
					status(peer, new StatusCall() {
						@Override
						public void to(RoomStatusUpdateListener l) {
							l.onConnectedToRoom(room);
						}
					});
				}
				status(peer, new StatusCall() {
					@Override
					public void to(RoomStatusUpdateListener l) {
						l.onPeersConnected(room, joinerId);
					}
				});
			}
			if (!peers.isEmpty()) {
				status(joiner, new StatusCall() {
					@Override
					public void to(RoomStatusUpdateListener l) {
						l.onPeerJoined(room, peerIds);
					}
				});
				status(joiner, new StatusCall() {
					@Override
					public void to(RoomStatusUpdateListener l) {
						l.onConnectedToRoom(room);
					}
				});
				status(joiner, new StatusCall() {
					@Override
					public void to(RoomStatusUpdateListener l) {
						l.onPeersConnected(room, peerIds);
					}
				});
			}
			for (Member m : room.members) {
				if (m.status == Participant.STATUS_INVITED) {
					return;
				}
			}
			for (Member m : room.joined()) {
				update(m, new UpdateCall() {
					@Override
					public void to(RoomUpdateListener l) {
						l.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
					}
				});
			}
		}
	}

	public static void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
		synchronized (Room.class) {
			Room room = ROOMS.get(roomId);
			Member m = room != null ? room.byPlayer(client.getPlayerId()) : null;
			if (m != null && m.status == Participant.STATUS_JOINED) {
				room.depart(m);
			}
		}
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
				}
			});
		}
	}

	/** The client signed out: its participants leave their rooms. */
	public static void dropClient(GoogleApiClient client) {
		synchronized (Room.class) {
			for (Room room : new ArrayList<>(ROOMS.values())) {
				for (Member m : new ArrayList<>(room.members)) {
					if (m.client == client && m.status == Participant.STATUS_JOINED) {
						room.depart(m);
					}
				}
			}
		}
	}

	public static int send(GoogleApiClient client, byte[] messageData, String roomId, String participantId) {
		final Member to;
		synchronized (Room.class) {
			Room room = ROOMS.get(roomId);
			to = room != null ? room.byParticipant(participantId) : null;
		}
		if (to == null || to.status != Participant.STATUS_JOINED || to.messages == null) {
			return -1;
		}
		// The message carries only the copied bytes and no sender, unlike the real
		// RealTimeMessage, which also reports the sender's participant id through
		// getSenderParticipantId.
		final RealTimeMessage message = new RealTimeMessage(messageData.clone());
		post(new Runnable() {
			@Override
			public void run() {
				if (to.status == Participant.STATUS_JOINED) {
					to.messages.onRealTimeMessageReceived(message);
				}
			}
		});
		return 0;
	}

	private Member add(String playerId, String displayName) {
		Member m = new Member("p" + (++lastId), playerId, displayName);
		members.add(m);
		return m;
	}

	private Member byPlayer(String playerId) {
		for (Member m : members) {
			if (m.playerId.equals(playerId)) {
				return m;
			}
		}
		return null;
	}

	private Member byParticipant(String participantId) {
		for (Member m : members) {
			if (m.participantId.equals(participantId)) {
				return m;
			}
		}
		return null;
	}

	private List<Member> joined() {
		List<Member> list = new ArrayList<>();
		for (Member m : members) {
			if (m.status == Participant.STATUS_JOINED) {
				list.add(m);
			}
		}
		return list;
	}

	private void depart(Member m) {
		m.status = Participant.STATUS_LEFT;
		final Room room = this;
		final List<String> who = Collections.singletonList(m.participantId);
		List<Member> rest = joined();
		for (Member peer : rest) {
			status(peer, new StatusCall() {
				@Override
				public void to(RoomStatusUpdateListener l) {
					l.onPeerLeft(room, who);
				}
			});
			status(peer, new StatusCall() {
				@Override
				public void to(RoomStatusUpdateListener l) {
					l.onPeersDisconnected(room, who);
				}
			});
		}
		if (rest.isEmpty()) {
			ROOMS.remove(roomId);
			for (final Invite invite : INVITES.values()) {
				final OnInvitationReceivedListener listener = INVITATION_LISTENERS.get(invite.inviteePlayerId);
				if (invite.room == this && invite.pending) {
					invite.pending = false;
					if (listener != null) {
						post(new Runnable() {
							@Override
							public void run() {
								listener.onInvitationRemoved(invite.invitationId);
							}
						});
					}
				}
			}
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private interface StatusCall {
		void to(RoomStatusUpdateListener l);
	}

	private interface UpdateCall {
		void to(RoomUpdateListener l);
	}

	private static void status(final Member m, final StatusCall call) {
		post(new Runnable() {
			@Override
			public void run() {
				if (m.status == Participant.STATUS_JOINED && m.statusUpdates != null) {
					call.to(m.statusUpdates);
				}
			}
		});
	}

	private static void update(final Member m, final UpdateCall call) {
		post(new Runnable() {
			@Override
			public void run() {
				if (m.status == Participant.STATUS_JOINED && m.updates != null) {
					call.to(m.updates);
				}
			}
		});
	}

	private static final class Member implements Participant {

		final String participantId;
		final String playerId;
		volatile String displayName;
		volatile int status = STATUS_INVITED;
		volatile GoogleApiClient client;
		volatile RoomUpdateListener updates;
		volatile RoomStatusUpdateListener statusUpdates;
		volatile RealTimeMessageReceivedListener messages;

		Member(String participantId, String playerId, String displayName) {
			this.participantId = participantId;
			this.playerId = playerId;
			this.displayName = displayName;
		}

		void join(GoogleApiClient client, RoomConfig config) {
			this.client = client;
			updates = config.roomUpdateListener;
			statusUpdates = config.roomStatusUpdateListener;
			messages = config.messageReceivedListener;
			status = STATUS_JOINED;
		}

		@Override
		public String getParticipantId() {
			return participantId;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public int getStatus() {
			return status;
		}

		@Override
		public boolean isConnectedToRoom() {
			return status == STATUS_JOINED;
		}

		@Override
		public String toString() {
			return participantId + "(" + playerId + ", " + displayName + ", status " + status + ")";
		}
	}

	/** Public only so that Parcel can find CREATOR; it reads back the same invitation in this process. */
	public static final class Invite implements Invitation {

		private final String invitationId;
		private final Room room;
		private final Member inviter;
		private final String inviteePlayerId;
		private boolean pending = true;

		private Invite(String invitationId, Room room, Member inviter, String inviteePlayerId) {
			this.invitationId = invitationId;
			this.room = room;
			this.inviter = inviter;
			this.inviteePlayerId = inviteePlayerId;
		}

		@Override
		public String getInvitationId() {
			return invitationId;
		}

		@Override
		public Participant getInviter() {
			return inviter;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(invitationId);
		}

		public static final Creator<Invite> CREATOR = new Creator<Invite>() {
			@Override
			public Invite createFromParcel(Parcel source) {
				synchronized (Room.class) {
					// Only the invitation id is written to the parcel, so an id missing from
					// INVITES, such as one from another process, reads back as null. The real
					// invitation's parcel carries its data and does not depend on a map in the
					// reading process.
					return INVITES.get(source.readString());
				}
			}

			@Override
			public Invite[] newArray(int size) {
				return new Invite[size];
			}
		};

		@Override
		public String toString() {
			return "Invitation{" + invitationId + " from " + inviter + "}";
		}
	}
}
