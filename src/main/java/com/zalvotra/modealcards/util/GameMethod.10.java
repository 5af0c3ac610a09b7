package com.zalvotra.modealcards.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.games.Games;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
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
	private CircleButton play;
	/*********************************** STATE MANAGEMENT **********************************/
	// Screens to display
	private int[] INTERNET_SCREENS = {
			R.id.screen_main, R.id.screen_sign_in,
			R.id.screen_wait, R.id.screen_client
	};
	
	private int[] MAIN_SCREENS = { R.id.playVia_layout, R.id.bluetooth_layout, R.id.internet_layout, R.id.screen_how_to_play,
			R.id.screen_game	};
	/**
	 * Element 0 of the array is never read, because the loop starts at 1. In the replies built
	 * here, element 0 is a marker ({"120":"120"} or {"sync_csr":"sync_csr"}). If a key appears
	 * more than once, the last element carrying it wins.
	 */
	private boolean processWaitSyncPlayerPointView(JSONArray jsonArray) {
		// Locking on the application context makes this handler, processWaitSyncSaveRecord and
		// processPlayAgain run one at a time.
		synchronized (activity.getApplicationContext()) {
			String senderAddress = null;
			ConcurrentHashMap<String, Integer> readyPlayerPointViews = null;
			JSONObject jo;
			boolean isResume = false;
			String saveKey = null;
			String newSaveKey = null;
			try {
				for (int i = 1; i < jsonArray.length(); i++) {
					jo = jsonArray.getJSONObject(i);
					if (jo.has("sync_who")) {
						senderAddress = handleUpdateAddress(jo);
					}
					if (jo.has("sync_players")) {
						readyPlayerPointViews = handleSyncPlayerPointView(jo);
					}
					if (jo.has("sync_resume")) {
						isResume = jo.getBoolean("sync_resume");
					}
					if (jo.has("sync_sr")) {
						saveKey = jo.getString("sync_sr");
					}
					if (jo.has("sync_nsr")) {
						newSaveKey = jo.getString("sync_nsr");
					}
				}
				if (senderAddress != null) {
					if (Constant.isHost()) {//get how many player is ready
						List<String> senderAddressList =null;
						// The host keeps the senders that have answered under action option 163.
						// It reads them back as a List<String>, adds this sender, then deletes and
						// rewrites every entry.
						Object objReady = Constant.gameMethod.getActionOption(163);
						if(objReady!=null) {//already receive response from other player(s)
							senderAddressList =  (List<String>) objReady;
						}
						if(senderAddressList==null) {//first time to sync
							senderAddressList = new ArrayList<String>();
						}
						// Every message adds one entry, so a sender that answers twice is counted
						// twice toward the player total.
						senderAddressList.add(senderAddress);
						
						/*****************************DELETE PREVIOUS ENTRY*************************/
						Constant.gameMethod.deleteActionOption(163);//delete all entries
						/*********************************************************************/
						for(String address : senderAddressList){
							ActionOptionBean actionOptionBean = new ActionOptionBean(
									163, address, 0);
							/*****************************INSERT THE NEW ENTRY*************************/
							Constant.gameMethod.setActionOption(actionOptionBean.clone());
						}	
						List<Player> playerList = PlayerService.findAllActivePlayers();
						log.info("WaitSyncPlayer TOTAL_PLAYERS "+playerList.size()+" list.size() "+senderAddressList.size());
						// The game view starts only when the count of answers equals the number of
						// active players and no game is running. Option 163 is cleared first, so
						// the next sync starts from zero.
						if (senderAddressList.size() == playerList.size()) {//host received from all player
							Constant.gameMethod.deleteActionOption(163);
							log.debug("Constant.mPlaying "+Constant.mPlaying);
							
							if(Constant.isHost()&&!Constant.mPlaying) {
								log.debug("startGameView.");
								Constant.monopolyTableScreen.startGameView();
							}
						}
						return true;
					}
						// The rest runs on a client only. Without a sync_players map nothing is
						// applied and false is returned.
						if (readyPlayerPointViews == null) {
							log.error("Failed to sync players point view map is null");
							return false;
						}
						// Addresses with no matching player are skipped. Each matched player gets
						// the host's point view and is saved as a clone.
						for (String address : readyPlayerPointViews.keySet()) {
							Player player = PlayerService.findPlayer(address);
							if (player == null) {
								continue;
							} else {
								player.setPlayerPointView(readyPlayerPointViews.get(address));
								log.info("Sync point view name: "
										+ player.get_name() + " point view: "
										+ player.getPlayerPointView());
								PlayerService.updatePlayer((Player) player.clone());
							}
						}
						// On a resume, saveKey becomes the resume key. Otherwise the record under
						// saveKey is deleted, and a null saveKey is left alone.
						if (isResume) {
							SaveSharedPreference.setPrefResumeSaveKey(
									context, saveKey);
						} else {//non resume will delete
							if(saveKey!=null)
								SaveRecordService.deleteSaveRecord(saveKey);
						}
						// This is stored even when sync_nsr was absent, so a missing key writes
						// null.
						SaveSharedPreference.setPrefNewSaveKey(context, newSaveKey);
						// The reply to the host is {"120":"120"}, then sync_who set to the local
						// address. It is tagged "PLAYERS_<local point view>" and addressed to the
						// sender.
						Player local = getLocalPlayer();
						JSONArray jarray = new JSONArray();
						jarray.put(new JSONObject().put(String.valueOf(120),
								String.valueOf(120)));
						jarray.put(new JSONObject().put("sync_who", local.get_address()));
						StringBuilder sb = new StringBuilder("PLAYERS");
						sb.append("_").append(local.getPlayerPointView());
						Constant.gameMethod.sendMessageTo(jarray,0, sb.toString(),
								senderAddress);
						sb.delete(0, sb.length());
						return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when no element carried sync_who, or when a JSONException was thrown while
			// reading the array.
			return false;
		}
	}

	/**
	 * Save-record handshake. The host gathers every client's save keys, and a client answers with
	 * the records it holds for the host's id.
	 */
	private boolean processWaitSyncSaveRecord(JSONArray jsonArray) {
		synchronized (activity.getApplicationContext()) {
			String senderAddress = null;
			List<String> saveKeyList = null;
			JSONObject jo;
			String hostId = null;
			try {
				for (int i = 1; i < jsonArray.length(); i++) {
					jo = jsonArray.getJSONObject(i);
					if (jo.has("sync_who")) {
						senderAddress = handleUpdateAddress(jo);
					}
					if (jo.has("sync_sk")) {
						saveKeyList = handleSyncSaveRecordKey(jo);
					}
					if (jo.has("sync_host")) {
						hostId = handleSyncHostID(jo);
					}
				}
				if (senderAddress != null) {
					if (Constant.isHost()) {//get how many player is ready
						List<String> senderAddressList =null;
						// Senders are tracked under option 171. Unlike option 163 above, the old
						// entries are not deleted before the list is rewritten.
						Object objReady = Constant.gameMethod.getActionOption(171);
						if(objReady!=null) {//already receive response from other player(s)
							senderAddressList =  (List<String>) objReady;
						}
						if(senderAddressList==null) {//first time to sync
							senderAddressList = new ArrayList<String>();
						}
						senderAddressList.add(senderAddress);
						
						/*****************************INSERT THE NEW ENTRY*************************/
						for(String address : senderAddressList){
							ActionOptionBean actionOptionBean = new ActionOptionBean(
									171, address, 0);
							Constant.gameMethod.setActionOption(actionOptionBean.clone());
						}
						/*****************************save game key and pointview*************************/
						if(saveKeyList!=null) {
							for(String saveKey : saveKeyList){
								if(saveKey==null)
									continue;
								// Each entry has the form "saveKey;pointView". For example "g1;2"
								// from sender "A" is stored as option 170 with text "g1;A" and
								// value 2. Only the text before the first ';' is kept as the key.
								String[] saveKeyArray = saveKey.split(";");
								// Entries with no ';' or with a point view that is not a number
								// are logged and skipped, and the other entries are still
								// processed.
								if(saveKeyArray.length<2) {
									log.error("Invalid save record entry "+saveKey);
									continue;
								}
								int savePointView;
								try {
									savePointView = Integer.parseInt(saveKeyArray[1]);
								} catch (NumberFormatException e) {
									log.error("Invalid save record entry "+saveKey);
									continue;
								}
								StringBuilder sb = new StringBuilder(saveKeyArray[0]);
								sb.append(";").append(senderAddress);
								
								Player player = PlayerService.findPlayer(senderAddress);
								if(player!=null) {
									log.info("save game key "+sb.toString() +" save pointview "+savePointView+" pointview "
											+ player.get_name()+" current pointview "+player.getPlayerPointView());
								}
								ActionOptionBean actionOptionBean = new ActionOptionBean(
										170, sb.toString(), savePointView);
								Constant.gameMethod.setActionOption(actionOptionBean.clone());
								sb.delete(0, sb.length());
							}
						}
						List<Player> playerList = PlayerService.findAllActivePlayers();
						log.info("WaitSyncSaveRecord TOTAL_PLAYERS "+playerList.size()+" list.size() "+senderAddressList.size());
						// Once every active player has answered, option 171 is cleared and the
						// game starts, but only if one is not already running.
						if (senderAddressList.size() == playerList.size()) {//host received from all player
							Constant.gameMethod.deleteActionOption(171);
							log.debug("Constant.mPlaying "+Constant.mPlaying);
							
							if(Constant.isHost()&&!Constant.mPlaying) {
									log.debug("startGameView.");
									Constant.gameMethod.startGame();
							}
						}
						return true;
					}
					// From here on the code runs on a client, and it returns false when no local
					// player is found.
					Player local = getLocalPlayer();
					if (local == null)
						return false;
					JSONArray jarray = new JSONArray();
					jarray.put(new JSONObject().put("sync_csr",
							"sync_csr"));
					jarray.put(new JSONObject().put("sync_who", local.get_address()));
					//add saverecord key and pointview
					log.info("collect saveRecord from hostId "+hostId);
					// Records are matched by a key similar to the host id, which is null if
					// sync_host was never sent.
					List<SaveRecordBean> saveRecordList =SaveRecordService.findSaveRecordByKeyLike(hostId);
					//send saveGameKey and pointview
					if(saveRecordList.size()>0) {
						log.info("collect saveRecord size "+ saveRecordList.size());
						StringBuilder sb = new StringBuilder();
						List<String> saveKeys = new ArrayList<String>();
						for(SaveRecordBean s : saveRecordList) {
							sb.append(s.getSaveKey()).append(";").append(s.getSavePointView());
							saveKeys.add(sb.toString());
							sb.delete(0, sb.length());
						}
						GsonBuilder gbuilder = new GsonBuilder().setLenient();
						gbuilder.setPrettyPrinting().disableHtmlEscaping();
						gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
						Gson gson = gbuilder.create();
						// The list is sent as a JSON string inside the JSON object, so
						// handleSyncSaveRecordKey has to parse it a second time with Gson.
						jarray.put(new JSONObject().put(
								"sync_sk",
								gson.toJson(saveKeys)));
					}
					StringBuilder sb = new StringBuilder("SAVE_RECORD");
					sb.append("_").append(local.get_address());
					Constant.gameMethod.sendMessageTo(jarray,0, sb.toString(),
							senderAddress);
					sb.delete(0, sb.length());
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Returns null when sync_who is missing or unreadable. If a resume mapping exists for the
	 * address, the resumed player's address is returned in its place.
	 */
	public String handleUpdateAddress(JSONObject jo) {
		String address = null;
		if (jo.has("sync_who")) {
			try {
				address = jo.getString("sync_who");
				String resumePlayer = Constant.monopolyTableScreen
						.getResumePlayerAddress(address);
				address = (address!=null&&resumePlayer!=null)?resumePlayer:address;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return address;
	}
	private String handleSyncHostID(JSONObject jo) {
		String iHostId = null;
		if (jo.has("sync_host")) {
			try {
				iHostId = jo.getString("sync_host");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return iHostId;
	}
	/**
	 * Returns null if the key is absent, unreadable or null. A malformed list inside the string
	 * makes Gson throw, and that error is not caught here.
	 */
	private List<String> handleSyncSaveRecordKey(JSONObject jo) {
		List<String> playerPointViews = null;
		if (jo.has("sync_sk")) {
			try {
				GsonBuilder gbuilder = new GsonBuilder().setLenient();
				gbuilder.setPrettyPrinting().disableHtmlEscaping();
				gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
				Gson gson = gbuilder.create();
				Type listString = new TypeToken<List<String>>() {
				}.getType();
				String hostPlayerPointViewStr = jo
						.getString("sync_sk");
				playerPointViews = hostPlayerPointViewStr != null ? (List<String>) gson
						.fromJson(hostPlayerPointViewStr, listString) : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return playerPointViews;
	}
	@SuppressWarnings("unchecked")
	private ConcurrentHashMap<String, Integer> handleSyncPlayerPointView(JSONObject jo) {
		ConcurrentHashMap<String, Integer> playerPointViews = null;
		if (jo.has("sync_players")) {
			try {
				GsonBuilder gbuilder = new GsonBuilder().setLenient();
				gbuilder.setPrettyPrinting().disableHtmlEscaping();
				gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
				Gson gson = gbuilder.create();
				Type setOfInteger = new TypeToken<ConcurrentHashMap<String, Integer>>() {
				}.getType();
				String hostPlayerPointViewStr = jo
						.getString("sync_players");
				playerPointViews = hostPlayerPointViewStr != null ? (ConcurrentHashMap<String, Integer>) gson
						.fromJson(hostPlayerPointViewStr, setOfInteger) : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return playerPointViews;
	}

	//get card count Action
	public String handleUpdateCountAction(JSONObject jo){
		String cAction = null;
		if(jo.has("sync_c_act")){
			try {
				cAction = jo.getString("sync_c_act");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cAction;
	}
	//playagain
	private boolean processPlayAgain(JSONArray jsonArray) {
		synchronized (activity.getApplicationContext()) {
			boolean isPlayAgain = false;
			JSONObject jo;
			String newSaveKey = null;
			try {
				for (int i = 1; i < jsonArray.length(); i++) {
					jo = jsonArray.getJSONObject(i);
					if (jo.has("sync_ply_agn")) {
						isPlayAgain = handleUpdatePlayAgain(jo);
					}
					if (jo.has("sync_nsr")) {
						newSaveKey = jo.getString("sync_nsr");
					}
				}
				// Unlike processWaitSyncPlayerPointView, this keeps the stored key when sync_nsr
				// is absent.
				if(newSaveKey!=null)
					SaveSharedPreference.setPrefNewSaveKey(context, newSaveKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return isPlayAgain;
		}
	}
	private boolean handleUpdatePlayAgain(JSONObject jo) {
		boolean isPlayAgain = false;
		if (jo.has("sync_ply_agn")) {
			try {
				isPlayAgain = jo.getBoolean("sync_ply_agn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isPlayAgain;
	}
	/**
	 * The handlers below return 0 when their key is missing or unreadable, so 0 cannot be told
	 * apart from a sent 0.
	 */
	public int handleCardKey(JSONObject jo) {
		int key = 0;
		if (jo.has("sync_key")) {
			try {
				key = jo.getInt("sync_key");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return key;
	}
	
	public int handleIndexNumber(JSONObject jo) {
		int idx = 0;
		if (jo.has("sync_idx")) {
			try {
				idx = jo.getInt("sync_idx");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return idx;
	}
	public int handleSelectedKey(JSONObject jo) {
		int key = 0;
		if (jo.has("sync_slct_key")) {
			try {
				key = jo.getInt("sync_slct_key");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return key;
	}
	/**
	 * Returns -1 when sync_turn is missing or unreadable.
	 */
	private int handlePlayerTurn(JSONObject jo) {
		int activeViewPlayer = -1;
		if (jo.has("sync_turn")) {
			try {
				activeViewPlayer = jo.getInt("sync_turn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return activeViewPlayer;
	}
	/**
	 * Returns -1 when sync_act_event is missing or unreadable.
	 */
	public int handleActionEvent(JSONObject jo) {
		int playerView = -1;
		if (jo.has("sync_act_event")) {
			try {
				playerView = jo.getInt("sync_act_event");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return playerView;
	}
	/**
	 * A cardView of 1 reads sync_c_to1 and 2 reads sync_c_to2. Any other value, or a missing key,
	 * returns null.
	 */
	public List<Integer> handleActionCardTo(JSONObject jo, int cardView) {
		List<Integer> select = null;
		String selectStr = null;
		switch (cardView) {
		case 1:
			if (jo.has("sync_c_to1")) {
				try {
					selectStr = jo.getString("sync_c_to1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 2:
			if (jo.has("sync_c_to2")) {
				try {
					selectStr = jo.getString("sync_c_to2");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		GsonBuilder gbuilder = new GsonBuilder().setLenient();
		gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
		Gson gson = gbuilder.create();
		if (selectStr != null) {
			// The lenient reader accepts a loosely formatted integer list in the string.
			JsonReader reader = new JsonReader(new StringReader(selectStr));
			reader.setLenient(true);
			Type setOfInteger = new TypeToken<List<Integer>>() {
			}.getType();
			select = (List<Integer>) gson.fromJson(reader, setOfInteger);
			}
		return select;
	}

	
	/*********************************** UI METHODS **********************************/
	/** Start keeping the screen on */
	public void keepScreenOn() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/** Stop keeping the screen on */
	public void stopKeepingScreenOn() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * The work is posted to the UI thread, so Constant.mCurScreen still holds the old screen when
	 * this method returns.
	 */
	public void switchToScreen(final int screenId) {
		// make the requested screen visible; hide all others.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int id : MAIN_SCREENS) {
					if(id==screenId){
						activity.findViewById(id).setVisibility(View.VISIBLE);
					} else if (Constant.isInternet&&screenId!=R.id.screen_game&&id==R.id.internet_layout){
						activity.findViewById(id).setVisibility(View.VISIBLE);
					}else if (Constant.isBluetooth&&screenId!=R.id.screen_game&&id==R.id.bluetooth_layout){
						activity.findViewById(id).setVisibility(View.VISIBLE);
					}else {
						activity.findViewById(id).setVisibility(View.GONE);
					}
				}
				for (int id : INTERNET_SCREENS) {
					// The wait and client screens are shown on top of screen_main, which is set
					// visible again on each pass so it stays up at the end.
					if(screenId==R.id.screen_wait||screenId==R.id.screen_client){
						activity.findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
						activity.findViewById(R.id.screen_main).setVisibility(View.VISIBLE);
					} else
					   activity.findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
				}
				Constant.mCurScreen = screenId;
				log.debug("Constant.mCurScreen "+Constant.mCurScreen+" R.id.screen_main "+R.id.screen_main);
				// The invitation popup appears only on screen_main while an invitation is pending.
				// This check runs after mCurScreen is updated.
				boolean showInvPopup = (Constant.mIncomingInvitationId != null && Constant.mCurScreen == R.id.screen_main);
				activity.findViewById(R.id.invitation_popup).setVisibility(showInvPopup ? View.VISIBLE : View.GONE);
			}
		});
	}
	@SuppressLint("PrivateResource")
	public void switchToMainScreen() {
		// These flags are reset before anything else, so a game left unfinished is treated as
		// ended even when the user is signed out.
		Constant.mPlaying = false;
		Constant.bWaitRoomDismissedFromCode = false;
		if (Constant.mGoogleApiClient != null && Constant.mGoogleApiClient.isConnected()) {
			log.debug("DisplayName "+Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getDisplayName());
			((TextView) activity.findViewById(R.id.play_name)).setText(
					Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getDisplayName());
			log.debug("PlayerId "+Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getPlayerId());
			// The Games player id is used as the key for the saved name and stats lookup.
			Constant.IMEI = Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getPlayerId();
			log.debug("Constant.IMEI "+Constant.IMEI);
			String playerName = null;
			String noPlay = null,noWin=null,lastPlayed=null;
			StringBuilder sb = new StringBuilder();
			playerName =sb.append("<u>").append(Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getDisplayName()).append("</u>").toString();
			sb.delete(0,sb.length());
			SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);
			// A saved name replaces the Games display name. Without a saved record the stats show
			// "0", "0" and an empty last-played date.
			if(savedNameBean!=null) {
				playerName = sb.append("<u>").append(savedNameBean.getName()).append("</u>").toString();
				sb.delete(0,sb.length());
				noPlay = String.valueOf(savedNameBean.getNoOfPlay());
				noWin = String.valueOf(savedNameBean.getNoOfWin());
				// A last-played value of 0 or less means never played and is shown as an empty
				// string.
				lastPlayed = savedNameBean.getLastPlayed()>0?Constant.dateformat.format(new Date(savedNameBean.getLastPlayed())):"";
			} else {
				noPlay = "0";
				noWin = "0";
				lastPlayed = "";
			}
			Constant.gameMethod.setTvPlayerName(((TextView) activity.findViewById(R.id.player_name)));
			Constant.gameMethod.getTvPlayerName().setText(Html.fromHtml(playerName.toUpperCase()));
			Constant.gameMethod.getTvPlayerName().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					log.debug("change name");
					new SaveNameDialog().showDialog(activity);
				}
			});
			//player info
			Constant.gameMethod.setTvNoPlay(((TextView) activity.findViewById(R.id.info_no_of_play)));
			Constant.gameMethod.getTvNoPlay().setText(noPlay);
			Constant.gameMethod.setTvNoWin(((TextView) activity.findViewById(R.id.info_no_of_win)));
			Constant.gameMethod.getTvNoWin().setText(noWin);
			Constant.gameMethod.setTvLastPlayed(((TextView)activity.findViewById(R.id.info_last_played)));
			Constant.gameMethod.getTvLastPlayed().setText(lastPlayed);
			// The name hint is shown only the first time, because the flag is cleared right after
			// it is built.
			if(SaveSharedPreference.getIsFirstInternet(context)){
				TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(activity.getResources().getDimension(R.dimen.abc_text_size_small_material));
				paint.setColor(activity.getResources().getColor(R.color.white));
				Constant.gameMethod.setShowcaseView(new ShowcaseView.Builder(activity)
						.setTarget(new ViewTarget(Constant.gameMethod.getTvPlayerName()))
						.setStyle(R.style.CustomShowcaseTheme)
						.setContentTitle("Change Display Name")
						.setContentText("Click this name to change")
						.setContentTextPaint(paint)
				        .hideOnTouchOutside()
						.build());
				SaveSharedPreference.setFirstInternet(context, false);
			}
			Player local =PlayerService.findActivePlayer(1);
			if(local!=null){
				log.debug("local name"+local.get_name()+" local address "+local.get_address() +" local flag "+local.getPlayFlag());
			}
			// When signed in, internet mode lands on screen_main and other modes fall back to
			// mainScreen().
			if(Constant.isInternet){
				switchToScreen(R.id.screen_main);
			}else{
			mainScreen();
			}
		} else {
			((TextView) activity.findViewById(R.id.player_name)).setText("");
			// When signed out, the name is cleared and internet mode shows the sign-in screen.
			if(Constant.isInternet){
				switchToScreen(R.id.screen_sign_in);
			}else{
				mainScreen();
			}
		}
	}
	
}
