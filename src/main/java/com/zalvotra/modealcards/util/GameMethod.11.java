package com.zalvotra.modealcards.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.listener.InternetRoomUpdateListener;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {
	private static Logger log = LoggerFactory.getLogger(GameMethod.class);
	private AppCompatActivity activity;
	private Context context;
	private ActionBar actionBar;
	/**
	 * Top-level layouts that mainScreen and updateRoom toggle, leaving one visible (or switching
	 * to screen_game) and setting the rest to GONE.
	 */
	private int[] MAIN_SCREENS = { R.id.playVia_layout, R.id.bluetooth_layout, R.id.internet_layout, R.id.screen_how_to_play, R.id.screen_game };

	
	/**
	 * Expects Constant.mRoom and Constant.invitation to be set, since the log lines dereference
	 * both.
	 */
	public void displayClientScreen() {
		log.debug("displayClientScreen Participants size " + Constant.mRoom.getParticipants().size());
		log.debug("Inviter " + Constant.invitation.getInviter().getDisplayName());
		Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
		List<Player> player = PlayerService.findAllActivePlayers();
		// Sorting by point view ascending lists Player 1 first, e.g. views 3, 1, 2 are shown as 1,
		// 2, 3.
		Collections.sort(player, new Comparator<Player>() {
		    public int compare(Player p1, Player p2) {
		    	return p1.getPlayerPointView() - p2.getPlayerPointView(); 
		    }
		}); 
		for(Player p: player){
			// The player at point view 1 is named as the one who starts the game.
			if(p.getPlayerPointView() == 1){
				getTvWaitingInternet().setText("Waiting " + p.get_name() + " to start the game!");
			}
			Constant.gameMethod.addmInternetPlayerListArrayAdapter("Player " + p.getPlayerPointView() + ": " + p.get_name());
		}
		
		
		log.debug("R.id.screen_client " + R.id.screen_client);
		switchToScreen(R.id.screen_client);
		
	}
	
	public void showHideToolBar(boolean show){
		if(show){
			actionBar.show();
		}else{
			actionBar.hide();
		}
	}
	
	
	/**
	 * Returns to the screen for the current mode. Flags are checked in a fixed priority: mPlaying,
	 * then isBluetooth, isInternet, isHowPlay, and otherwise the play-via chooser.
	 */
	public void mainScreen(){
		if(Constant.gameMethod.getShowcaseView() != null){
			// A visible showcase view is hidden and dropped, and the views for the current mode
			// are restored to full alpha.
			if(Constant.gameMethod.getShowcaseView().isShowing()){
				log.info("showcaseView.isShowing() " + Constant.gameMethod.getShowcaseView().isShowing());
				Constant.gameMethod.getShowcaseView().hide();
				if(Constant.isInternet){
					Constant.setAlpha(1.0f, Constant.gameMethod.getTvPlayerName());
				}else if(Constant.isBluetooth){
					Constant.setAlpha(1.0f, Constant.gameMethod.getInvite(),
							Constant.gameMethod.getPlay(),
							Constant.gameMethod.getDiscoverable(),
							Constant.gameMethod.getTvPlayerName());
				}
				
				Constant.gameMethod.getShowcaseView().destroyDrawingCache();
				Constant.gameMethod.setShowcaseView(null);
			}
		}
		
		Constant.gameMethod.dismissChangeNameDialog();
		if(Constant.mPlaying)
			Constant.gameMethod.cancelTimer();
		// View visibility changes are posted to the UI thread, so this method can be called from
		// any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int id: MAIN_SCREENS){
					// While playing, the toolbar is hidden and only screen_game is switched to;
					// all other layouts are hidden.
					if(Constant.mPlaying){
						log.info("switchToScreen screen_game");
						showHideToolBar(false);
						if(id==R.id.screen_game){
							switchToScreen(R.id.screen_game);
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					} else if(Constant.isBluetooth){
						// resetMain runs once per layout id here; it only sets flags and shows the
						// toolbar, so repeating it has the same result.
						resetMain();
						if(id==R.id.bluetooth_layout){
							activity.findViewById(id).setVisibility(View.VISIBLE);
							
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					} else if(Constant.isInternet){
						resetMain();
						if(id==R.id.internet_layout){
							activity.findViewById(id).setVisibility(View.VISIBLE);
							switchToMainScreen();
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					} else if(Constant.isHowPlay){
						resetMain();
						if(id==R.id.screen_how_to_play){
							activity.findViewById(id).setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					} else {
						resetMain();
						if(id==R.id.playVia_layout){
							// Only the chooser branch clears all state and cancels the pending
							// timer.
							resetAll(false);
							cancelPendingTimer();
							activity.findViewById(id).setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}
	
	
	/**
	 * Leaves non-playing defaults: this device is treated as the internet host again until
	 * updateRoom learns otherwise.
	 */
	private void resetMain(){
		Constant.isInternetHost = true;
		Constant.mPlaying = false;
		Constant.bWaitRoomDismissedFromCode = false;
		showHideToolBar(true);
	}
	
	private void startGame() {
		log.debug("start Game.");
		List<Player> mPlayerList = PlayerService.findAllActivePlayers();
		@SuppressWarnings("unchecked")
		List<ActionOptionBean> saveRecord = (List<ActionOptionBean>) Constant.gameMethod.getActionOption(170, mPlayerList.size());
		if ((saveRecord != null) && (saveRecord.size() > 0)) {
			log.info("SaveRecord " + saveRecord.get(saveRecord.size()-1).getActionValue());
			String[] splitKey = saveRecord.get(saveRecord.size()-1).getActionValue().split(";");
			log.info("SaveRecordByKey " + splitKey[0]);
			SaveRecordBean saveRecordBean = SaveRecordService.findSaveRecordByKey(splitKey[0]);
			// Resume is offered only when the saved game had the same number of active players;
			// otherwise a new game starts.
			if((saveRecordBean != null) && (saveRecordBean.getSaveTotalActivePlayer() == mPlayerList.size())) {
				String[] split = saveRecord.get(saveRecord.size()-1).getActionValue().split("_");
				CustomAlertDialog alert = new CustomAlertDialog();
		        alert.showDialog(activity, "Resume Game", "There is uncompleted game on " + split[1]+ " " + split[2], 8, null);
		        // Not cancelable, so the player must choose resume or new game.
		        alert.dialog.setCancelable(false);
		        alert.yesButton.setText(context.getResources().getString(R.string.resume_game));
		        alert.noButton.setText(context.getResources().getString(R.string.new_game));
			}else{
				beforeStartGame(null,false);		
			}
		}else{
			beforeStartGame(null,false);
		}
	}
	
	/**
	 * Does nothing when there are no players. Without a player at point view 1, it only logs an
	 * error and sends nothing.
	 */
	void beforeStartGame(String saveKey, boolean isResume) {
		List<Player> mPlayerList = PlayerService.findAllPlayersOrderByPointView();
		if (mPlayerList.size() > 0) {
			Player hostPlayer = null;
			// the host is the player at point view 1
			ConcurrentHashMap<String,Integer> mapPlayer = new ConcurrentHashMap<String,Integer>();
			for(Player p: mPlayerList){
				if(p.getPlayerPointView() == 1){
					hostPlayer = (Player) p.clone();
				}
				log.info("Ditribute point view name: " + p.get_name() + " point view: " + p.getPlayerPointView());
				// Maps each player's address to their point view; Gson serializes this map into
				// sync_players.
				mapPlayer.put(p.get_address(), p.getPlayerPointView());
			}
			if(hostPlayer != null) {
				// Option 163 is deleted before it is set, so only one host entry exists.
				Constant.gameMethod.deleteActionOption(163);
				ActionOptionBean actionOptionBean = new ActionOptionBean(163, hostPlayer.get_address(), 0);
				Constant.gameMethod.setActionOption((ActionOptionBean) actionOptionBean.clone());
					
				try {
					GsonBuilder gbuilder = new GsonBuilder().setLenient();
					gbuilder.setPrettyPrinting().disableHtmlEscaping();
					gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
					Gson gson = gbuilder.create();
					
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(new JSONObject().put(String.valueOf(120), String.valueOf(120)));
					jsonArray.put(new JSONObject().put("sync_who", hostPlayer.get_address()));
					jsonArray.put(new JSONObject().put("sync_players", gson.toJson(mapPlayer)));
					jsonArray.put(new JSONObject().put("sync_resume", isResume));
					if(saveKey != null){
						jsonArray.put(new JSONObject().put("sync_sr", saveKey));
					}
					
					String hostID;
					// Play via 2 uses the Games player id and otherwise the local Bluetooth
					// adapter address; the new save key is generated from this id.
					if(hostPlayer.getPlayVia() == 2){
						hostID = Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient);
					}else{
						hostID = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();
					}
					
					String newKey = Constant.gameMethod.generateSaveRecordKey(hostID);
					jsonArray.put(new JSONObject().put("sync_nsr", newKey));
					SaveSharedPreference.setPrefNewSaveKey(context, newKey);
					// A new game deletes the old save record; a resume keeps the key in
					// preferences so it can be reused.
					if(!isResume){
						//from new game, reset
						if(saveKey != null){
							//delete from SaveRecord as it is a full NEW game
							SaveRecordService.deleteSaveRecord(saveKey);
						}
					}else{
						//from resume game, update
						if(saveKey != null){
							//save the resume key to be reused
							SaveSharedPreference.setPrefResumeSaveKey(context, saveKey);
						}
					}
					// The tag has the form "PLAYERS_<host point view>", e.g. "PLAYERS_1".
					StringBuilder sb = new StringBuilder().append("PLAYERS").append("_").append(hostPlayer.getPlayerPointView());
					Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
					sb.delete(0, sb.length());
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
			}else{
				log.error("Failed to start the game host is null");
			}
		}
	}
	
	public void checkSaveRecord(){
		log.info("checkSaveRecord");
		// Only the host runs this, and only outside a game. It expects an active local player.
		if(!Constant.mPlaying && Constant.isHost()){
			Player hostPlayer = getLocalPlayer();
			// Option 171 is replaced, not added, so only one pending save-record check exists.
			Constant.gameMethod.deleteActionOption(171);
			
			String hostID;
			if(hostPlayer.getPlayVia() == 2){
				hostID = Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient);
			}else{
				hostID = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();
			}
			ActionOptionBean actionOptionBean = new ActionOptionBean(171, hostPlayer.get_address(), 0);
			Constant.gameMethod.setActionOption((ActionOptionBean) actionOptionBean.clone());
			try {	
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(new JSONObject().put("sync_csr", "sync_csr"));
				jsonArray.put(new JSONObject().put("sync_who", hostPlayer.get_address()));
				jsonArray.put(new JSONObject().put("sync_host", hostID));
				StringBuilder sb = new StringBuilder().append("SAVE_RECORD").append("_").append(hostPlayer.get_address());
				Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
				sb.delete(0, sb.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}

	/**
	 * Sends to every other participant that has joined. It uses the same application-context lock
	 * as sync2, and the lock is re-entrant, so sync2 can call it while holding the lock.
	 */
	private void broadcastData(String sendData){
		log.debug("broadcastData");
		synchronized (activity.getApplicationContext()) {
			byte[] mMsgBuf = sendData.getBytes();
			if (Constant.mRoom != null) {
				for (Participant p : Constant.mRoom.getParticipants()) {
					if (p.getParticipantId().equals(Constant.mMyId)) {
						continue;
					}
					
					if (p.getStatus() != Participant.STATUS_JOINED) {
						continue;
					}
					
					log.debug("send to: "+ p.getParticipantId() + " p.getStatus() " + p.getStatus());
					Games.RealTimeMultiplayer.sendUnreliableMessage(
							Constant.mGoogleApiClient, mMsgBuf, Constant.mRoom.getRoomId(),
							p.getParticipantId());
				}
			} else {
				log.error("Constant.mRoomId is null");
			}
		}
	}
	
	private void broadcastDataTo(String sendData, String sendTo){
		synchronized (activity.getApplicationContext()) {
			byte[] mMsgBuf = sendData.getBytes();
			if (Constant.mRoom != null) {
				for (Participant p : Constant.mRoom.getParticipants()) {
					if (p.getParticipantId().equals(Constant.mMyId)) {
						continue;
					}
					
					if (p.getStatus() != Participant.STATUS_JOINED) {
						continue;
					}
					
					// Sends to the single participant whose id equals sendTo, then stops. Nothing
					// is sent if that participant has not joined.
					if (!p.getParticipantId().equals(sendTo)) {
						continue;
					}else{
						Games.RealTimeMultiplayer.sendUnreliableMessage(
								Constant.mGoogleApiClient, mMsgBuf, Constant.mRoom.getRoomId(),
								p.getParticipantId());
						break;
					}
					
					
				}
			} else {
				log.error("Constant.mRoomId is null");
			}
		}
	}
	
	/**
	 * Unlike broadcastData, this ignores participant status and sends to every other participant.
	 */
	private void broadcastDataAll(String sendData){
		log.debug("broadcastDataAll");
		synchronized (activity.getApplicationContext()) {
			byte[] mMsgBuf = sendData.getBytes();
			if (Constant.mRoom != null) {
				for (Participant p : Constant.mRoom.getParticipants()) {
					if (p.getParticipantId().equals(Constant.mMyId)) {
						continue;
					}
					
					log.debug("send to: "+ p.getParticipantId() + " p.getStatus() " + p.getStatus());
					Games.RealTimeMultiplayer.sendUnreliableMessage(
							Constant.mGoogleApiClient, mMsgBuf, Constant.mRoom.getRoomId(),
							p.getParticipantId());
					
				}
			} else {
				log.error("Constant.mRoom is null");
			}
		}
	}
	
	public void leaveRoom() {
		log.debug("Leaving room.");
		if (Constant.mRoom != null) {
			log.debug("Constant.mRoomId != null");
			// resetAll and mainScreen run even when there is no room to leave.
			Games.RealTimeMultiplayer.leave(Constant.mGoogleApiClient, new InternetRoomUpdateListener(), Constant.mRoom.getRoomId());
		}
		Constant.gameMethod.resetAll(true);
		Constant.gameMethod.mainScreen();
	}
	
	 
	public void showWaitingRoom(Room room) {
	    // minimum number of players required for our game
	    final int MIN_PLAYERS = 2;
	    log.debug("MIN_PLAYERS " + MIN_PLAYERS);
	    // The waiting room result comes back in onActivityResult with request code 10002.
	    Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(Constant.mGoogleApiClient, room, MIN_PLAYERS);

	    // show waiting room UI
	    activity.startActivityForResult(i, 10002);
	}
	
	public void invitationToPlay(Invitation invitation) {
		log.debug("invitationToPlay");
		// Stored before anything else, since displayClientScreen reads the inviter from
		// Constant.invitation.
		Constant.invitation = invitation;
		Toast.makeText(context, "invitationToPlay by " + invitation.getInviter().getDisplayName(), Toast.LENGTH_SHORT).show();
		Constant.mIncomingInvitationId = invitation.getInvitationId();       
        ((TextView)activity.findViewById(R.id.incoming_invitation_text))
        	.setText(invitation.getInviter().getDisplayName() + " "
                        + context.getString(R.string.is_inviting_you));
		
		// The screen is refreshed only when the main screen is current.
		if(Constant.mCurScreen == R.id.screen_main) {
			switchToScreen(Constant.mCurScreen);
		}
	}
	
	public void showGameError() {
	    BaseGameUtils.makeSimpleDialog(activity, activity.getString(R.string.game_problem));
	    switchToMainScreen();
	}
	
	// Updates the room and its players; a client that is not yet playing is shown the client screen.
	public void updateRoom(Room room, boolean isSetIndexPosition) {
		// A null room keeps the room that was stored before.
		if(room != null){
			Constant.mRoom = room;
	    }
		if (Constant.mRoom != null) {
			List<Player> playerList = setInternetPlayerList(room);
			// Players are reassigned only before the game starts, so positions stay fixed during
			// play.
			if(!Constant.mPlaying){
				SetPlayer(playerList, isSetIndexPosition);
			}
			log.debug("Constant.mPlaying " + Constant.mPlaying + " Constant.isInternet " + Constant.isInternet
					+ " Constant.isInternetHost " + Constant.isInternetHost);
			
		    // A client that is not playing is forced into internet mode, so only internet_layout
		    // is made visible before the client screen is shown.
		    if (!Constant.mPlaying && !Constant.isInternetHost) {
				Constant.isInternet = true;
				Constant.isBluetooth = false;
				showHideToolBar(true);
				for(int id: MAIN_SCREENS){
					if(Constant.isBluetooth){
						if(id == R.id.bluetooth_layout){
							activity.findViewById(id).setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					} else if(Constant.isInternet){
						if(id==R.id.internet_layout){
							activity.findViewById(id).setVisibility(View.VISIBLE);
							switchToMainScreen();
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					} else {
						if(id==R.id.playVia_layout){
							activity.findViewById(id).setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(id).setVisibility(View.GONE);
						}
					}
				}
				
				displayClientScreen();
			}
		}
	}
	
	public Player getLocalPlayer(){
		return PlayerService.findActivePlayer(1);
	}
	
	public String getLocalAddress(){
		Player player = PlayerService.findActivePlayer(1);
		return player != null? player.get_address() : null;
	}
	
	public String getLocalName(){
		Player player = PlayerService.findActivePlayer(1);
		return player != null? player.get_name() : null;
	}
	
	/**
	 * Type 0 is always stored and broadcast to every player. Type 1 is stored only when its
	 * seqCode is new, and is sent per player.
	 */
	private void sync2(JSONArray jsonArray, String seqCode, int type){
		synchronized (activity.getApplicationContext()) {
			log.info("<<<***sync SeqCode***>>>: " + seqCode); 

			SequenceCodeBean isExist = SequenceCodeService.findSequence(seqCode);
			// && binds tighter than ||, so this reads (isExist == null && type == 1) || type == 0.
			if(isExist == null && type == 1 || (type == 0)){
				SequenceCodeBean sequenceBean = new SequenceCodeBean();
				sequenceBean.setSeqCode(seqCode);
				sequenceBean.setMessage(jsonArray.toString());
				sequenceBean.setType(type);
				SequenceCodeService.insertSequence((SequenceCodeBean) sequenceBean.clone());
				// The stored row is read back so the message carries the stored type in seq_type.
				SequenceCodeBean bean = SequenceCodeService.findSequence(seqCode);
				if(bean != null){
					Player localPlayer = getLocalPlayer();
					if(localPlayer != null){
						JSONArray jsonArrayFinal = new JSONArray();
						try {
							jsonArrayFinal.put(new JSONObject().put("seq", seqCode));
							jsonArrayFinal.put(new JSONObject().put("seq_cont", jsonArray.toString()));
							jsonArrayFinal.put(new JSONObject().put("seq_type", bean.getType()));
							jsonArrayFinal.put(new JSONObject().put("seq_frm", localPlayer.get_address()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						List<Player> activePlayer = PlayerService.findAllActivePlayersExceptLocalPlayer();
						if(activePlayer != null){
							String toSend = jsonArrayFinal.toString();
							log.info("sync Content: " + toSend); 
							log.info("sync length: " + toSend.length()); 
							for(Player p: activePlayer){
								log.info("<<<***sync send to: " + p.get_name() + "***>>>");
								PendingSequenceCodeBean b = new PendingSequenceCodeBean();
								b.setSeqCode(seqCode);
								b.setPlayerAddress(p.get_address());
								// Each recipient gets a pending entry for this seqCode before
								// anything is sent.
								PendingSequenceCodeService.insertPendingSequence((PendingSequenceCodeBean) b.clone());

								List<PendingSequenceCodeBean> pendinglist = PendingSequenceCodeService.findPendingSequence(p.get_address());
								// A type 1 message is sent at once only if it is that player's
								// sole pending entry; otherwise it stays queued behind earlier
								// ones.
								if(pendinglist.size() == 1 && type == 1){
									// Play via 1 sends over the Bluetooth chat service and play
									// via 2 over the real-time room.
									if(localPlayer.getPlayVia() == 1){
										Constant.bluetoothChatService.sendMessage(toSend, p.get_address());
									}else if(localPlayer.getPlayVia() == 2){
										broadcastDataTo(toSend, p.get_address());
									}		
								}
							}
							if(type == 0){
								if(localPlayer.getPlayVia() == 1){
									Constant.bluetoothChatService.sendMessage(toSend, "ALL");
								}else if(localPlayer.getPlayVia() == 2){
									broadcastData(toSend);
								}	
							}
						}
					}
				}
			}else{
				log.error("<<<***sync already exist SeqCode***>>>: " + seqCode); 
			}
		}
	}
	
	
}
