/*
 * Reacts to room status events from the Games real-time multiplayer API by logging them and
 * pushing room changes into the shared game methods in Constant. Peer disconnects, declines and
 * joins call updateRoom with true, leaving peers do so only before play starts, and losing the
 * room connection calls it with false. Connecting to the room sets the Internet transport flags
 * and the local participant ID, but only while Constant.mRoom is still null. The connecting,
 * auto-matching and invited callbacks only log, and the P2P callbacks are empty.
 */
package com.zalvotra.modealcards.util.listener;

import android.annotation.SuppressLint;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.zalvotra.modealcards.util.Constant;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternetRoomStatusUpdateListener implements RoomStatusUpdateListener{
	
	private static Logger log =  LoggerFactory.getLogger(InternetRoomStatusUpdateListener.class);
	
	@Override
	public void onRoomConnecting(Room room) {
		log.debug("<< onRoomConnecting >>");
        log.debug("onRoomConnecting END");
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		log.debug("<< onRoomAutoMatching >>");
        log.debug("onRoomAutoMatching END");
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peersInvited) {
		log.debug("<< onPeerInvitedToRoom >>");
        log.debug("onPeerInvitedToRoom END");
	}

	@Override
	public void onPeersConnected(Room room, List<String> peers) {
	    for (String s : peers) {
	        log.debug("<< onPeerJoined WHO >> "+s);
	    }
	    // Before a game starts the new peers are told the names chosen so far and the local user
	    // name is refreshed; peers connecting mid-game leave names as they are.
	    if(Constant.mPlaying == false)
	    {
	    	for (String s : peers) {
	    		Constant.gameMethod.syncNames(s);
	    	}
	    	// Runs once, after every new peer has been sent the names.
	    	Constant.gameMethod.setChangeLocalUserName();
	    }
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
        log.debug("<< onPeersDisconnected >> Constant.mPlaying "+Constant.mPlaying);
        Constant.gameMethod.updateRoom(room, true);
        log.debug("onPeersDisconnected END");
	}

	@Override
	public void onPeerDeclined(Room room, List<String> peersWhoDeclined) {
		log.debug("<< onPeerDeclined >> (" + room + ")");
		// The null and size check only guards the logging; updateRoom below runs whatever the list
		// holds.
		if (peersWhoDeclined != null && peersWhoDeclined.size() > 0) {
            log.debug("peersWhoDeclined " + peersWhoDeclined.size());
            for(String s: peersWhoDeclined)
            {
         	   log.debug("s: "+s);
            }
        }
		Constant.gameMethod.updateRoom(room, true);
        log.debug("onPeerDeclined END");
	}

	@Override
	public void onPeerJoined(Room room, List<String> peersJoined) {
		log.debug("<< onPeerJoined >>");
        Constant.gameMethod.updateRoom(room, true);
		log.debug("onPeerJoined END");
	}

	@Override
	@SuppressLint("ShowToast")
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
		log.debug("<< onPeerLeft >> Constant.mPlaying "+Constant.mPlaying);
       for (String s : peersWhoLeft) {
           log.debug("<< onPeerLeft >> who: "+s);
       }
       // Once mPlaying is true, a departing peer is only logged here and the room is not updated
       // by this callback.
       if(Constant.mPlaying == false)
       {
    	   Constant.gameMethod.updateRoom(room, true);
       }
       log.debug("onPeerLeft END");
	}
	
	@Override
	public void onConnectedToRoom(Room room) {
		log.debug("onConnectedToRoom.");			
    		 // onRoomCreated and onJoinedRoom in this package store mRoom; until one of them has,
    		 // this block sets the transport flags and ID itself, but it does not store the room.
    		 if(Constant.mRoom == null)
    		 {
    			 Constant.isInternet = true;
        		 Constant.isBluetooth = false; // Set Condition to Play via Bluetooth is false
    			 // The player ID is account-wide; getParticipantId converts it to this room's
    			 // participant ID, which needs a connected Google API client.
    			 Constant.mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient));
	             log.debug("Room ID: " + room.getRoomId());
	             log.debug("My ID " + Constant.mMyId);
	             log.debug("<< CONNECTED TO ROOM>>");
    		 }
		log.debug("onConnectedToRoom END");
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		log.debug("onDisconnectedFromRoom");
        // This is the only callback here that passes false to updateRoom; the peer callbacks pass
        // true.
        Constant.gameMethod.updateRoom(room, false);
        log.debug("onDisconnectedFromRoom END");
	}

	@Override
	public void onP2PConnected(String participant) {
	}

	@Override
	public void onP2PDisconnected(String participant) {
	}
}
