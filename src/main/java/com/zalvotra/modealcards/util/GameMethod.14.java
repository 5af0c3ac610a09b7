package com.zalvotra.modealcards.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.service.ActionOptionService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {
	private static Logger log = LoggerFactory.getLogger(GameMethod.class);
	private AppCompatActivity activity;

	public void dismisChatDialog() {
		if (Constant.monopolyTableScreen.getChatDialog() != null && Constant.monopolyTableScreen.getChatDialog().isShowing()) {
			Constant.monopolyTableScreen.getChatDialog().dismiss();
			// Unlike the other dismiss methods, this clears the reference only when the dialog was
			// showing.
			Constant.monopolyTableScreen.setChatDialog(null);
			// To hide keyboard when chat dialog dismissed.
            View v = activity.getCurrentFocus();
            if (v != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	/**
	 * To dismiss the General Alert Dialog
	 */
	public void dismissAlertDialog() {
		if (Constant.monopolyTableScreen.getAlertDialog() != null && Constant.monopolyTableScreen.getAlertDialog().isShowing()) {
			Constant.monopolyTableScreen.getAlertDialog().setCancelable(true);
			Constant.monopolyTableScreen.getAlertDialog().dismiss();
		}
		// The reference is cleared even when nothing was showing, so the slot is always null
		// afterwards.
		Constant.monopolyTableScreen.setAlertDialog(null);
	}

	/**
	 * To dismiss the General Popup Dialog
	 */
	public void dismissPopUpDialog() {
		if (Constant.monopolyTableScreen.getPopupDialog() != null && Constant.monopolyTableScreen.getPopupDialog().isShowing()) {
			Constant.monopolyTableScreen.getPopupDialog().setCancelable(true);
			Constant.monopolyTableScreen.getPopupDialog().dismiss();
		}
		Constant.monopolyTableScreen.setPopupDialog(null);
	}

	/**
	 * To dismiss the General Alert Response Dialog
	 */
	public void dismissAlertResponseDialog() {
		if (Constant.monopolyTableScreen.getAlertResponseDialog() != null && Constant.monopolyTableScreen.getAlertResponseDialog().isShowing()) {
			Constant.monopolyTableScreen.getAlertResponseDialog().setCancelable(true);
			Constant.monopolyTableScreen.getAlertResponseDialog().dismiss();
		}
		Constant.monopolyTableScreen.setAlertResponseDialog(null);
	}

	void dismissAlertWinDialog(){
		if (Constant.alertWin != null && Constant.alertWin.isShowing()) {
			Constant.alertWin.setCancelable(true);
			Constant.alertWin.dismiss();
		}
		Constant.alertWin = null;
	}

	public void dismissAlertChooseWildcardDialog(){
		if (Constant.alertChooseWildCard != null && Constant.alertChooseWildCard.isShowing()) {
			Constant.alertChooseWildCard.setCancelable(true);
			Constant.alertChooseWildCard.dismiss();
		}
		Constant.alertChooseWildCard = null;
	}

	void dismissChangeNameDialog() {
		log.info("dismissChangeNameDialog");
		if (Constant.changeNameDialog != null && Constant.changeNameDialog.isShowing()) {
			log.info("Constant.changeNameDialog.isShowing() " + Constant.changeNameDialog.isShowing());
			Constant.changeNameDialog.setCancelable(true);
			Constant.changeNameDialog.dismiss();
		}
		Constant.changeNameDialog = null;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	public boolean isConnected() {
		// When Constant.isInternet is false, no network check is made and true is returned.
		return Constant.isInternet ? isOnline() : true;
	}

	/**
	 * The last element returned by findAllSequences is taken as the newest. An empty table gives
	 * 1.
	 */
	private int getNewSeqId() {
		int latestSqeId = 1;
		List<SequenceCodeBean> allSeq = SequenceCodeService.findAllSequences();
		if (allSeq.size() > 0) {
			// Only the part after the first "-" is read, so codes must look like "PREFIX-<int>".
			// For example, "SYNC-41" gives 41, and this method returns 42. A code without "-"
			// throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
			// NumberFormatException.
			latestSqeId = Integer.parseInt(allSeq.get(allSeq.size() - 1).getSeqCode().split("-")[1]);
			log.info("latestSqeId: " + latestSqeId +
					" latestSqeCode : " + allSeq.get(allSeq.size() - 1).getSeqCode() +
					" latestSqeContent : " + allSeq.get(allSeq.size() - 1).getMessage() +
					" latestSqeType : " + allSeq.get(allSeq.size() - 1).getType());
			latestSqeId++;
		}
		return latestSqeId;
	}

	/**
	 * Type 0 sends under the caller's code unchanged. Type 1 builds "SYNC-<n>" from getNewSeqId,
	 * for example "SYNC-42". Any other type sends nothing and returns null. The type is also
	 * passed on to sync2.
	 */
	public String sendMessage(JSONArray jsonArray, int type, String seqCodeNoID) {
		String sqeCode = null;
		switch (type) {
			case 0:
				sqeCode = seqCodeNoID;
				Constant.gameMethod.sync2(jsonArray, sqeCode, 0);
				break;
			case 1:
				int newSqeId = Constant.gameMethod.getNewSeqId();
				log.info("NewSeqId: " + newSqeId);
				StringBuilder stringBuilderSqe = new StringBuilder("SYNC");
				sqeCode = stringBuilderSqe.append("-")
						.append(newSqeId).toString();
				Constant.gameMethod.sync2(jsonArray, sqeCode, 1);
				stringBuilderSqe.delete(0, stringBuilderSqe.length());
				break;

			default:
				break;
		}
		return sqeCode;
	}

	/**
	 * Send action message to specific player
	 * @param jsonArray command data
	 * @param type 0: send with the given code, 1: send with a new SYNC sequence code
	 * @param seqCodeNoID message Id without Seq
	 * @return the sequence code used, or null for any other type
	 */

	String sendMessageTo(JSONArray jsonArray, int type, String seqCodeNoID, String sendTo) {
		String sqeCode = null;
		switch (type) {
			case 0:
				sqeCode = seqCodeNoID;
				Constant.gameMethod.syncTo(jsonArray, sqeCode, 0, sendTo);
				break;
			case 1:
				int newSqeId = Constant.gameMethod.getNewSeqId();
				log.info("NewSeqId: " + newSqeId);
				StringBuilder stringBuilderSqe = new StringBuilder("SYNC");
				sqeCode = stringBuilderSqe.append("-")
						.append(newSqeId).toString();
				Constant.gameMethod.syncTo(jsonArray, sqeCode, 1, sendTo);
				stringBuilderSqe.delete(0, stringBuilderSqe.length());
				break;

			default:
				break;
		}
		return sqeCode;
	}

	/**
	 * Every code that getActionOption reads through get(0) is in the list below, so it holds at
	 * most one entry. Codes read as lists (106, 112, 125, 132, 135, 157, 158, 169 and others) are
	 * left out, so their entries accumulate. Keep both switches in step when adding a code. A null
	 * bean is ignored.
	 */
	public void setActionOption(ActionOptionBean actionOptionBean) {
		if (actionOptionBean != null) {
			// These codes keep only their latest entry
			switch (actionOptionBean.getActionCode()) {
				case 100:
				case 101:
				case 104:
				case 105:
				case 107:
				case 108:
				case 110:
				case 111:
				case 113:
				case 115:
				case 116:
				case 117:
				case 120:
				case 123:
				case 124:
				case 126:
				case 127:
				case 130:
				case 133:
				case 134:
				case 137:
				case 138:
				case 139:
				case 142:
				case 143:
				case 144:
				case 145:
				case 146:
				case 147:
				case 150:
				case 152:
				case 153:
				case 154:
				case 155:
				case 156:
				case 160:
				case 164:
				case 166:
				case 174:
				case 175:
				case 176:
					deleteActionOption(actionOptionBean.getActionCode());
					break;
			}
			ActionOptionService.insertActionOption(actionOptionBean);
		}
	}

	/**
	 * The result type depends on the code. It can be a cloned ActionOptionBean, a PlayerCardBean,
	 * an Integer, an int[], a List<Integer>, a String, a SparseArray, a List<String>, a
	 * List<JSONArray>, a List<PlayerCardBean>, the stored list, or a Boolean, so callers cast by
	 * code. Returns null when no entries exist or the code is not handled here.
	 */
	public Object getActionOption(int actionCode) {
		List<ActionOptionBean> actionOptionList = ActionOptionService.findActionOptionByCode(actionCode);
		switch (actionCode) {
			case 100:
			case 104:
				if (actionOptionList.size() > 0) {
					return actionOptionList.get(0).clone();
				}
				break;

			case 101:
			case 117:
			case 123:
			case 124:
			case 137:
			case 139:
			case 150:
				if (actionOptionList.size() > 0) {
					int actionKey = actionOptionList.get(0).getActionKey();
					return PlayerCardService.findPlayerCardByKey(actionKey);
				}
				break;

			case 107:
			case 108:
			case 110:
			case 113:
			case 115:
			case 116:
			case 120:
			case 126:
			case 127:
			case 130:
			case 138:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 152:
			case 153:
			case 156:
			case 160:
			case 175:
				if (actionOptionList.size() > 0) {
					return actionOptionList.get(0).getActionKey();
				}
				break;

			case 106:
			case 157:
				if (actionOptionList.size() > 0) {
					int[] actionKeys = new int[actionOptionList.size()];
					for (int i = 0; i < actionOptionList.size(); i++) {
						actionKeys[i] = actionOptionList.get(i).getActionKey();
					}
					return actionKeys;
				}
				break;

			case 135:
			case 136:
			case 140:
			case 167:
				if (actionOptionList.size() > 0) {
					List<Integer> key = new ArrayList<Integer>();
					for (ActionOptionBean actionOptionBean : actionOptionList) {
						key.add(actionOptionBean.getActionKey());
					}
					return key;
				}
				break;
			case 105:
			case 111:
			case 133:
			case 134:
			case 154:
			case 155:
			case 164:
			case 176:
				if (actionOptionList.size() > 0) {
					return actionOptionList.get(0).getActionValue();
				}
				break;
			case 125:
			case 141:
			case 151:
				if (actionOptionList.size() > 0) {
					// Group the keys by player position, entries of one player follow each other
					SparseArray<List<Integer>> playerPropPositionMap = new SparseArray<List<Integer>>();
					// Example: values "2", "2", "3" with keys 10, 11, 12 give {2: [10, 11], 3:
					// [12]}. A position that comes back after a different one starts a fresh list,
					// and that list replaces the earlier one in the map. Entries with an empty
					// value are dropped. A non-numeric value throws NumberFormatException.
					String position = "";
					List<Integer> playerPropPositions = null;
					for (ActionOptionBean actionOptionBean : actionOptionList) {
						if (!position.equals(actionOptionBean.getActionValue())) {
							if (!position.equals("")) {
								playerPropPositionMap.put(Integer.parseInt(position), playerPropPositions);
							}
							position = actionOptionBean.getActionValue();
							playerPropPositions = new ArrayList<Integer>();
							playerPropPositions.add(actionOptionBean.getActionKey());
						} else {
							if (playerPropPositions != null) {
								playerPropPositions.add(actionOptionBean.getActionKey());
							}
						}
					}
					if (!position.equals("")) {
						playerPropPositionMap.put(Integer.parseInt(position), playerPropPositions);
					}
					return playerPropPositionMap;
				}
				break;
			case 158:
			case 161:
			case 162:
			case 163:
			case 165:
			case 171:
				if (actionOptionList.size() > 0) {
					List<String> seqCodeList = new ArrayList<String>();
					for (ActionOptionBean actionOptionBean : actionOptionList) {
						seqCodeList.add(actionOptionBean.getActionValue());
					}
					return seqCodeList;
				}
				break;
			case 112:
				if (actionOptionList.size() > 0) {
					List<JSONArray> cardPatches = new ArrayList<JSONArray>();
					// One malformed value makes the whole call return null rather than a partial
					// list.
					try {
						for (ActionOptionBean actionOptionBean : actionOptionList) {
							JSONArray array = new JSONArray(actionOptionBean.getActionValue());
							cardPatches.add(array);
						}
						return cardPatches;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case 132:
				if (actionOptionList.size() > 0) {
					// Keys with no matching card are skipped, so this list can be empty but is not
					// null.
					List<PlayerCardBean> handCards = new ArrayList<PlayerCardBean>();
					for (ActionOptionBean actionOptionBean : actionOptionList) {
						PlayerCardBean handCard = PlayerCardService.findPlayerCardByKey(actionOptionBean.getActionKey());
						if (handCard != null) {
							handCards.add((PlayerCardBean) handCard.clone());
						}
					}
					return handCards;
				}
				break;
            case 169:
			case 170:
			case 172:
				if (actionOptionList.size() > 0) {
					// The stored beans are returned as they are, not cloned, so caller changes are
					// applied to those objects.
					return actionOptionList;
				}
				break;
			case 174:
				if (actionOptionList.size() > 0) {
					// Only "true", in any letter case, reads as true. Any other value gives false.
					return Boolean.parseBoolean(actionOptionList.get(0).getActionValue());
				}
				break;
		}
		return null;
	}

	/**
	 * Only code 166 is answered here. Other codes return null even when entries match.
	 */
	public Object getActionOption(int actionCode, String key) {
		List<ActionOptionBean> actionOptionList = ActionOptionService.findActionOptionByCode(actionCode, key);
		switch (actionCode) {
			case 166:
				if (actionOptionList.size() > 0) {
					return actionOptionList.get(0).clone();
				}
				break;
		}
		return null;
	}

	/**
	 * Only codes 170 and 172 are answered here. Other codes return null.
	 */
	public Object getActionOption(int actionCode, int actionKey) {
		List<ActionOptionBean> actionOptionList = ActionOptionService.findActionOptionByCode(actionCode, actionKey);
		switch (actionCode) {
			case 170:
				if (actionOptionList.size() > 0) {
					return actionOptionList;
				}
				break;
			case 172:
				if (actionOptionList.size() > 0) {
					return actionOptionList.get(0).getActionValue();
				}
				break;
		}

		return null;
	}

	/**
	 * Matching uses findActionOptionByCodeLike, and only code 170 is answered.
	 */
	Object getActionOptionLike(int actionCode, String key) {
		List<ActionOptionBean> actionOptionList = ActionOptionService.findActionOptionByCodeLike(actionCode, key);
		switch (actionCode) {
			case 170:
				if (actionOptionList.size() > 0)
					return actionOptionList;
				break;
		}
		return null;
	}

	/**
	 * Removes every stored entry for the code. Nothing happens when none exist.
	 */
	public void deleteActionOption(int actionCode) {
		List<ActionOptionBean> removeActionOptionList = ActionOptionService.findActionOptionByCode(actionCode);
		if (removeActionOptionList.size() > 0) {
			for (ActionOptionBean actionOptionBean : removeActionOptionList) {
				ActionOptionService.deleteActionOption(actionOptionBean);
			}
		}
	}

	public void deleteActionOption(int actionCode, String key) {
		List<ActionOptionBean> removeActionOptionList = ActionOptionService.findActionOptionByCode(actionCode, key);
		if (removeActionOptionList.size() > 0) {
			for (ActionOptionBean actionOptionBean : removeActionOptionList) {
				ActionOptionService.deleteActionOption(actionOptionBean);
			}
		}
	}

	public void deleteActionOption(int actionCode, int actionKey) {
		List<ActionOptionBean> removeActionOptionList = ActionOptionService.findActionOptionByCode(actionCode, actionKey);
		if (removeActionOptionList.size() > 0) {
			for (ActionOptionBean actionOptionBean : removeActionOptionList) {
				ActionOptionService.deleteActionOption(actionOptionBean);
			}
		}
	}

	public void deleteAllActionOption(){
		ActionOptionService.deleteAllActionOption();
	}

	/**
	 * Sounds map to four slots: chat, click, turn and general. Starting a sound first releases
	 * whatever plays in its slot, so sounds in one slot cut each other off while the other slots
	 * keep playing. An id outside these cases plays nothing.
	 */
	public void startPlayingMediaPlayer(final int playId, final boolean isLooping) {
        resetPlayingMediaPlayer(playId);
		switch (playId) {
			case R.raw.beep:
			case R.raw.click_off:
				Constant.chatMediaPlayer = MediaPlayer.create(activity, playId);
				// A looping sound gets no completion listener. It holds its slot until
				// stopPlayingMediaPlayer or the next start in the same slot.
				if (isLooping) {
					Constant.chatMediaPlayer.setLooping(true);
				} else {
                    Constant.chatMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                            stopPlayingMediaPlayer(playId);
                        }
                    });
				}
                Constant.chatMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.reset();
                        mp.release();
                        stopPlayingMediaPlayer(playId);
                        return false;
                    }
                });
				Constant.chatMediaPlayer.start();
				break;

			case R.raw.tiny_button_click:
			case R.raw.slide_click:
				Constant.clickMediaPlayer = MediaPlayer.create(activity, playId);
				if (isLooping) {
					Constant.clickMediaPlayer.setLooping(true);
				} else {
                    Constant.clickMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                            stopPlayingMediaPlayer(playId);
                        }
                    });
				}
				Constant.clickMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.reset();
						mp.release();
						stopPlayingMediaPlayer(playId);
						return false;
					}
				});
				Constant.clickMediaPlayer.start();
				break;

			case R.raw.clinking_teaspoon:
				Constant.turnMediaPlayer = MediaPlayer.create(activity, playId);
				if (isLooping) {
					Constant.turnMediaPlayer.setLooping(true);
				} else {
                    Constant.turnMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                            stopPlayingMediaPlayer(playId);
                        }
                    });
				}
				Constant.turnMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.reset();
						mp.release();
						stopPlayingMediaPlayer(playId);
						return false;
					}
				});
				Constant.turnMediaPlayer.start();
				break;
			case R.raw.ta_da:
			case R.raw.shuffling_cards:
			case R.raw.b_day:
			case R.raw.store_door_chime:
				Constant.mediaPlayer = MediaPlayer.create(activity, playId);
				if (isLooping) {
					Constant.mediaPlayer.setLooping(true);
				} else {
                    Constant.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                            stopPlayingMediaPlayer(playId);
                        }
                    });
				}

				Constant.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.reset();
						mp.release();
						stopPlayingMediaPlayer(playId);
						return false;
					}
				});
				Constant.mediaPlayer.start();
				break;
		}
	}

	public void stopPlayingMediaPlayer(int playId) {
		try {
			switch (playId) {
				case R.raw.beep:
				case R.raw.click_off:
					if (Constant.chatMediaPlayer != null) {
						Constant.chatMediaPlayer.release();
						Constant.chatMediaPlayer = null;
					}
					break;
				case R.raw.tiny_button_click:
				case R.raw.slide_click:
					if (Constant.clickMediaPlayer != null) {
						Constant.clickMediaPlayer.release();
						Constant.clickMediaPlayer = null;
					}
					break;
				case R.raw.clinking_teaspoon:
					if (Constant.turnMediaPlayer != null) {
						Constant.turnMediaPlayer.release();
						Constant.turnMediaPlayer = null;
					}
					break;
				case R.raw.ta_da:
				case R.raw.shuffling_cards:
				case R.raw.b_day:
				case R.raw.store_door_chime:
					if (Constant.mediaPlayer != null) {
						Constant.mediaPlayer.release();
						Constant.mediaPlayer = null;
					}
					break;
				// Any id not listed above, for example 0, releases all four slots.
				default:
					if (Constant.mediaPlayer != null) {
						Constant.mediaPlayer.release();
						Constant.mediaPlayer = null;
					}
					if (Constant.clickMediaPlayer != null) {
						Constant.clickMediaPlayer.release();
						Constant.clickMediaPlayer = null;
					}
					if (Constant.turnMediaPlayer != null) {
						Constant.turnMediaPlayer.release();
						Constant.turnMediaPlayer = null;
					}
					if (Constant.chatMediaPlayer != null) {
						Constant.chatMediaPlayer.release();
						Constant.chatMediaPlayer = null;
					}
					break;
			}
		} catch (Exception e) {
			log.error("Exception", e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * This uses the same slots as startPlayingMediaPlayer. Unknown ids leave every slot alone,
     * unlike stopPlayingMediaPlayer.
     */
    private void resetPlayingMediaPlayer(int playId) {
        try {
            switch (playId) {
                case R.raw.beep:
                case R.raw.click_off:
                    if (Constant.chatMediaPlayer != null) {
                        Constant.chatMediaPlayer.reset();
                        Constant.chatMediaPlayer.release();
                        Constant.chatMediaPlayer = null;
                    }
                    break;
                case R.raw.tiny_button_click:
                case R.raw.slide_click:
                    if (Constant.clickMediaPlayer != null) {
                        Constant.clickMediaPlayer.reset();
                        Constant.clickMediaPlayer.release();
                        Constant.clickMediaPlayer = null;
                    }
                    break;
                case R.raw.clinking_teaspoon:
                    if (Constant.turnMediaPlayer != null) {
                        Constant.turnMediaPlayer.reset();
                        Constant.turnMediaPlayer.release();
                        Constant.turnMediaPlayer = null;
                    }
                    break;
                case R.raw.ta_da:
                case R.raw.shuffling_cards:
                case R.raw.b_day:
                case R.raw.store_door_chime:
                    if (Constant.mediaPlayer != null) {
                        Constant.mediaPlayer.reset();
                        Constant.mediaPlayer.release();
                        Constant.mediaPlayer = null;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("Exception", e.getMessage());
            e.printStackTrace();
        }
    }

	void sendChatMessage(ChatBean chatBean) {
		// Locks on the application context, so chat sends from threads holding that same lock run
		// one at a time.
		synchronized (activity.getApplicationContext()) {
			// A null bean or a missing local player sends nothing.
			if (chatBean != null) {
				StringBuilder stringBuilderSeq = new StringBuilder();
				Player player = Constant.gameMethod.getLocalPlayer();
				if (player != null) {
					Calendar cal = Calendar.getInstance();
					Date currentLocalTime = cal.getTime();
					DateFormat date = new SimpleDateFormat("HH:mm:ss");
					String localTime = date.format(currentLocalTime);
					JSONArray jsonArray = new JSONArray();
					try {
						jsonArray.put(new JSONObject().put(String.valueOf("ch"), Constant.monopolyTableScreen.getGson().toJson(chatBean)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The code reads like "CHAT_14:05:09_<point view>", to the second, so two
					// messages from one player in the same second share a code. It is sent with
					// type 0, so no SYNC number is used up.
					stringBuilderSeq.append("CHAT").append("_").append(localTime).append("_").append(player.getPlayerPointView());
					String seqCode = stringBuilderSeq.toString();
					stringBuilderSeq.delete(0, stringBuilderSeq.length());
					Constant.gameMethod.sendMessage(jsonArray, 0, seqCode);
					// Only chat type 0 is echoed into the local chat list, and it goes in as a
					// clone.
					if (chatBean.getChatType() == 0) {
						Constant.gameMethod.addLocalChatAdapter((ChatBean) chatBean.clone());
					}
				}
			}
		}

	}
}
