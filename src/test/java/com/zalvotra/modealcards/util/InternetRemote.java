/*
 * Plays a second signed-in player inside the test process, beside the app's own client. The
 * constructor connects its own GoogleApiClient, listens for invitations and points its
 * RemoteDevice's link at sendUnreliableMessage, so the device's outgoing text becomes real-time
 * messages. Incoming messages go to RemoteDevice.receive. The created, joined, connected and
 * peer-joined room callbacks all pass through enter, which stores the room and works out the
 * device's own and the app's participant ids. The link, participantsButMe and leave read that
 * stored room, so a room callback must have run before any of them is used; acceptInvitation
 * likewise needs onInvitationReceived to have run first.
 */
package com.zalvotra.modealcards.util;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * A remote device on the Play Games stand-in: its own signed-in client in this process, in the same
 * rooms as the app, its messages passing through sendUnreliableMessage both ways.
 */
public class InternetRemote implements RoomUpdateListener, RoomStatusUpdateListener,
        RealTimeMessageReceivedListener, OnInvitationReceivedListener {

    public final RemoteDevice device;
    public final GoogleApiClient client;
    public Room room;
    public Invitation invitation;

    public InternetRemote(String playerId, String name) {
        device = new RemoteDevice(name);
        client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .setPlayer(playerId, name).build();
        client.connect();
        Games.Invitations.registerInvitationListener(client, this);
        // The target "ALL" fans out to every participant except this device, and any other target
        // gets one message. Text is sent as getBytes with the default charset, matching the
        // decoding in onRealTimeMessageReceived.
        device.link = (text, to) -> {
            for (String id : "ALL".equals(to) ? participantsButMe() : single(to)) {
                Games.RealTimeMultiplayer.sendUnreliableMessage(client, text.getBytes(), room.getRoomId(), id);
            }
        };
    }

    private List<String> single(String id) {
        List<String> list = new ArrayList<>();
        list.add(id);
        return list;
    }

    private List<String> participantsButMe() {
        List<String> list = new ArrayList<>();
        for (com.google.android.gms.games.multiplayer.Participant p : room.getParticipants()) {
            // Compares against the address set by enter, so this device never sends to itself.
            if (!p.getParticipantId().equals(device.address)) {
                list.add(p.getParticipantId());
            }
        }
        return list;
    }

    /** Accepts the invitation this device received. */
    public void acceptInvitation() {
        // Registering this object for messages and room status lets the join's callbacks reach
        // enter and receive.
        Games.RealTimeMultiplayer.join(client, RoomConfig.builder(this)
                .setInvitationIdToAccept(invitation.getInvitationId())
                .setMessageReceivedListener(this).setRoomStatusUpdateListener(this).build());
    }

    /** Creates a room that invites the given players, as a host's opponent picker would. */
    public void createRoom(String... playerIds) {
        RoomConfig.Builder builder = RoomConfig.builder(this);
        ArrayList<String> ids = new ArrayList<>();
        for (String id : playerIds) {
            ids.add(id);
        }
        builder.addPlayersToInvite(ids);
        builder.setMessageReceivedListener(this).setRoomStatusUpdateListener(this);
        Games.RealTimeMultiplayer.create(client, builder.build());
    }

    public void leave() {
        Games.RealTimeMultiplayer.leave(client, this, room.getRoomId());
    }

    /**
     * A null room clears the stored room but keeps the previous addresses.
     */
    private void enter(Room r) {
        room = r;
        if (r != null) {
            device.address = r.getParticipantId(client.getPlayerId());
            // The app's client is built without setPlayer, so it always signs in as
            // DEFAULT_PLAYER_ID; that is how the app's participant id is found.
            device.appAddress = r.getParticipantId(GoogleApiClient.DEFAULT_PLAYER_ID);
        }
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
        device.receive(new String(message.getMessageData()));
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        // Only the latest invitation is kept, and acceptInvitation accepts that one.
        this.invitation = invitation;
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
        enter(room);
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        enter(room);
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        enter(room);
    }

    @Override
    public void onRoomConnecting(Room room) {
    }

    @Override
    public void onRoomAutoMatching(Room room) {
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> peers) {
    }

    @Override
    public void onPeerDeclined(Room room, List<String> peers) {
    }

    @Override
    public void onPeerJoined(Room room, List<String> peers) {
        // Storing the room again here picks up the newly joined participants, for example when the
        // app joins a room this device created. Without it, participantsButMe would miss them.
        enter(room);
    }

    @Override
    public void onPeerLeft(Room room, List<String> peers) {
    }

    @Override
    public void onConnectedToRoom(Room room) {
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
    }

    @Override
    public void onPeersConnected(Room room, List<String> peers) {
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
    }

    @Override
    public void onP2PConnected(String participantId) {
    }

    @Override
    public void onP2PDisconnected(String participantId) {
    }
}
