/*
 * Handles the result callbacks for creating, joining, connecting to and leaving a Games real-time
 * room. A successful create or join stores the room and the local participant ID in Constant and
 * starts the pending timer, after showing the waiting room on create or, for the host, the client
 * screen on join. A non-OK status shows a game error and returns before any state is changed.
 * Leaving the room hands off to leaveRoom whatever the status code.
 */
package com.zalvotra.modealcards.util.listener;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.zalvotra.modealcards.util.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternetRoomUpdateListener implements RoomUpdateListener{
	
	private static Logger log =  LoggerFactory.getLogger(InternetRoomUpdateListener.class);
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		log.debug("onRoomCreated("+statusCode +", "+room +")");
        // Returning early leaves mRoom and mMyId as they were.
        if (statusCode != GamesStatusCodes.STATUS_OK) {
        	log.error("*** Error: onRoomCreated, status " + statusCode);
        	Constant.gameMethod.showGameError();
            return;
        }

        // save the room and our participant ID
        Constant.mRoom  = room;
        Constant.mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient));
        log.debug("Room ID: " + Constant.mRoom.getRoomId());
        log.debug("My ID " + Constant.mMyId);
        // show the waiting room UI
        Constant.gameMethod.showWaitingRoom(room);
        // The timer starts only after the room is saved and the waiting room shown.
        Constant.gameMethod.startPendingTimer();
        log.debug("onRoomCreated END");
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		log.debug("onRoomConnected("+statusCode +", "+room +")");
        if (statusCode != GamesStatusCodes.STATUS_OK) {
        	log.error("*** Error: onRoomConnected, status " + statusCode);
        	Constant.gameMethod.customToast(null, null, null, "*** Error: onRoomConnected, status " + statusCode, false);
           
        	Constant.gameMethod.showGameError();
            return;
        }
        log.debug("onRoomConnected END");
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		log.debug("onJoinedRoom("+statusCode +", "+room +") Constant.mPlaying "+Constant.mPlaying);
		// While mPlaying is true the callback does nothing, not even checking the status or
		// replacing the saved room.
		if(!Constant.mPlaying)
		{
		        if (statusCode != GamesStatusCodes.STATUS_OK) {
		        	log.error("*** Error: onRoomConnected, status " + statusCode);
		        	Constant.gameMethod.customToast(null, null, null, " Error: onRoomConnected", false);
		        	Constant.gameMethod.showGameError();
		            return;
		        }else{
		        	// save the room and our participant ID
		              Constant.mRoom  = room;
		              Constant.mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient));
		              log.debug("Room ID: " + Constant.mRoom.getRoomId());
		              log.debug("My ID " + Constant.mMyId);
		              log.debug("<< CONNECTED TO ROOM>>");
		              log.debug("onConnectedToRoom END");
		              
		              // The status listener's onConnectedToRoom sets the same flags, but it skips
		              // that work once mRoom is set, as it now is.
		              Constant.isInternet = true;
		    		  Constant.isBluetooth = false; // Set Condition to Play via Bluetooth is false
		    		  
		    		  // Only the host switches to the client screen; every successful joiner
		    		  // starts the pending timer.
		    		  if(Constant.isInternetHost )
		    		  {
			        	  Constant.gameMethod.displayClientScreen();
		    		  }
		    		  
		    		  Constant.gameMethod.startPendingTimer();
		              log.debug("onJoinedRoom END");
		        }
		}
	}
	
	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		// we have left the room
		log.debug("onLeftRoom, code " + statusCode);

		// leaveRoom is called whatever statusCode says.
		Constant.gameMethod.leaveRoom();
		log.debug("onLeftRoom END");
	}
}
