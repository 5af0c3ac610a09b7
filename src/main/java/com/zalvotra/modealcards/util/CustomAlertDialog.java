/*
 * Builds and shows a modal game dialog whose layout, visible buttons, cancel behaviour and click
 * handling are all chosen by the integer action code given to showDialog. The per-action setup
 * switch runs first, then the title and message are filled from HTML, then the yes, no and share
 * listeners are attached. Each listener switches again on the same code, so a new code may need a
 * case in the setup switch and in every listener it affects. Action 10 setup stores a card key and
 * a JSON array in fields so that the yes and no listeners can use them after the user has looked
 * at the card. Game state is read and changed through static Constant members and the service
 * classes.
 */
package com.zalvotra.modealcards.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.adapter.PopupPaymentConfirmation;
import com.zalvotra.modealcards.util.adapter.PopupPropListAdapter;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Alert Dialog with title,msg and positive and negative
 */
public class CustomAlertDialog {

	private static Logger log = LoggerFactory.getLogger(CustomAlertDialog.class);
	private LinearLayout linearLayout;
	private Button shareButton;
	private int cardKey;// card selected in order to choose wild card property
	/**
	 * Parsed from the string stored under action option 176 during action 10 setup. It stays null
	 * when that option is absent or is not valid JSON, and in that case the yes button only logs
	 * an error.
	 */
	private JSONArray jsonArray;

	/**
	 * Public so that callers can adjust the buttons after showDialog returns. Within this class,
	 * the no button is made visible only for action 4, and for action 8 when this device is the
	 * host.
	 */
	public Button yesButton, noButton;
	/**
	 * The listeners read this field when a button is clicked, so they act on whichever dialog the
	 * most recent showDialog call on this instance created.
	 */
	public Dialog dialog;

	public Dialog showDialog(final AppCompatActivity activity,
			final String title, final String msg,
			/*
			 * case 2: MESSAGE for other players when chat case 3: cancel dialog
			 * CANCELED_CONNECTION case 4: EXIT_GAME case 6: YOUR_TURN_TIMER
			 * case 7: GAME_OVER case 8: CHECK_SYNC case 9: NO_INTERNET case 10:
			 * CHOOSE_WILDCARD
			 */
			final int action,
			/*
			 * case 3: activity to start
			 */
			final Class<?> className) {

		this.dialog = new Dialog(activity);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only action 10 uses custom_dialog. All other codes use custom_alert_dialog, so the ids
		// looked up below are expected to exist in both layouts.
		if (action == 10) {
			this.dialog.setContentView(R.layout.custom_dialog);
		} else {
			this.dialog.setContentView(R.layout.custom_alert_dialog);
		}

		// The grid and its container are filled and shown only for actions 7 and 10.
		final GridView gridview = (GridView) this.dialog
				.findViewById(R.id.gridview);

		final LinearLayout gridLy = (LinearLayout) this.dialog
				.findViewById(R.id.ly_grid);
		this.linearLayout = (LinearLayout) this.dialog.findViewById(R.id.ly);
		this.yesButton = (Button) this.dialog.findViewById(R.id.positiveButton);
		this.noButton = (Button) this.dialog.findViewById(R.id.negativeButton);
		this.shareButton = (Button) this.dialog.findViewById(R.id.shareButton);

		switch (action) {
		/*
		 * CONTENT_MESSAGE
		 */
		case 2:
			// Vibrates for 1000 ms only when the turn-vibrator preference is on. The teaspoon
			// sound plays either way.
			if (SaveSharedPreference.getPrefTurnVibrator(
					activity.getApplicationContext()))
				Constant.vibrator.vibrate(1000);

			Constant.gameMethod
					.startPlayingMediaPlayer(R.raw.clinking_teaspoon, false);

			break;

		/*
		 * CANCELED_CONNECTION
		 */
		case 3:
			// With cancel enabled, the back key can close this dialog without running the yes
			// listener, which is what switches the activity.
			this.dialog.setCancelable(true);
			break;

		/*
		 * EXIT_GAME
		 */
		case 4:
			this.yesButton.setText(activity.getResources().getString(
					R.string.yes));
			this.noButton.setText(activity.getResources()
					.getString(R.string.no));
			this.noButton.setVisibility(View.VISIBLE);
			break;

		/*
		 * YOUR_TURN_TIMER
		 */
		case 6:
			// Not cancelable, so the user has to press yes, and that is what stops the turn
			// countdown.
			this.dialog.setCancelable(false);
			break;

		/*
		 * GAME_OVER
		 */
		case 7:
			// Non-host players cannot start a new round. INVISIBLE keeps the button's space in the
			// layout.
			if (!Constant.isHost())
				this.yesButton.setVisibility(View.INVISIBLE);

			gridLy.setVisibility(View.VISIBLE);
			log.info("Constant.monopolyTableScreen.getWhoWin() "
					+ Constant.monopolyTableScreen.getWhoWin());
			log.info("Constant.mPlaying " + Constant.mPlaying);

			// The winner is looked up from getWhoWin. If no player matches, the grid area is shown
			// with no adapter and the share button is left as the layout sets it.
			final Player p = PlayerService
					.findPlayer(Constant.monopolyTableScreen.getWhoWin());
			if (p != null) {
				log.info("name " + p.get_name() + " p.getIndexPosition() "
						+ p.getIndexPosition());

				// The grid lists the winner's completed property positions, found through the
				// player's index position.
				List<Integer> elements = PlayerCardService
						.findFullPropertyPosition(p.getIndexPosition());
				log.info("elements.size() " + elements.size());
				final PopupPropListAdapter adapter = new PopupPropListAdapter(
						activity, elements, null,
						0, false);
				gridview.setAdapter(adapter);

				// Only the winning device takes a screenshot and shows the share button. The
				// global layout listener waits until the layout has been measured, so the captured
				// view has a real size.
				if (p.get_address().equals(
						Constant.gameMethod.getLocalAddress())) {
					ViewTreeObserver observer = this.linearLayout
							.getViewTreeObserver();

					observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// removeOnGlobalLayoutListener exists from API 16. Below that level
							// the listener stays registered and fires again on later layout
							// passes.
							if (Build.VERSION.SDK_INT >= 16) {
								CustomAlertDialog.this.linearLayout
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

							// The file name comes from the same preference the share button reads,
							// so the image that gets shared is the one written here.
							Constant.gameMethod
									.takeScreenshot(
											CustomAlertDialog.this.linearLayout,
											SaveSharedPreference
													.getShareFileName(activity));
						}
					});

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							CustomAlertDialog.this.shareButton
									.setVisibility(View.VISIBLE);
						}
					});
				}
			}

			// The game timer is cancelled for every game-over dialog, whether or not a winner was
			// found.
			Constant.gameMethod.cancelTimer();
			break;

		/*
		 * CHECK_SYNC
		 */
		case 8:
			// Only the host gets the option to decline restoring the saved game.
			if (Constant.isHost())
				this.noButton.setVisibility(View.VISIBLE);

			this.dialog.setCancelable(false);
			break;

		/*
		 * NO_INTERNET
		 */
		case 9:
			this.dialog.setCancelable(false);
			break;

		/*
		 * CHOOSE_WILDCARD
		 */
		case 10:
			// Option 175 holds the key of the card whose wildcard property is being chosen, and
			// that card is shown alone in the grid. When the option is absent, cardKey keeps its
			// earlier value, which is 0 on a fresh instance, and the no button then only logs
			// "cardKey is 0".
			Object object = Constant.gameMethod
					.getActionOption(175);
			if (object != null) {
				gridLy.setVisibility(View.VISIBLE);
				// The cast unboxes, so option 175 has to hold an Integer or a ClassCastException
				// is thrown.
				this.cardKey = (int) object;

				List<Integer> elements = new ArrayList<>();
				elements.add(this.cardKey);

				log.info("elements.size() " + elements.size());
				final PopupPaymentConfirmation adapter = new PopupPaymentConfirmation(
						activity, elements);
				gridview.setAdapter(adapter);
			}

			object = Constant.gameMethod
					.getActionOption(176);
			if (object != null) {
				try {
					// The parsed array becomes the message that the yes button sends, after it
					// appends the selected key.
					this.jsonArray = new JSONArray((String) object);
				} catch (JSONException e) {
					log.error("JSONException", e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		/*
		 * Default
		 */
		default:
			break;
		}

		final TextView tvTitle = (TextView) this.dialog
				.findViewById(R.id.textTitle);
		// Title and message are parsed as HTML, so callers may pass markup such as bold tags.
		tvTitle.setText(Html.fromHtml(title));

		final TextView text = (TextView) this.dialog
				.findViewById(R.id.textMessage);
		text.setText(Html.fromHtml(msg));

		this.yesButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Every yes path first dismisses the dialog and clears the title and message
				// stored on the table screen.
				CustomAlertDialog.this.dialog.dismiss();
				Constant.monopolyTableScreen.setDialogTitle(null);
				Constant.monopolyTableScreen.setDialogMessage(null);

				switch (action) {
				/*
				 * CANCELED_CONNECTION
				 */
				case 3:
					// If no class is given, action 3 only closes the dialog. Otherwise it starts
					// that class with NEW_TASK and CLEAR_TOP, sets result code 99 and finishes the
					// current activity.
					if (className != null) {
						activity.startActivityForResult(new Intent(activity,
								className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
						activity.setResult(99);
						activity.finish();
					}
					break;

				/*
				 * EXIT_GAME
				 */
				case 4:
					// The game state is reset before the Google API client is disconnected, and
					// the activity is finished last.
					Constant.gameMethod.resetAll(true);

					if (Constant.mGoogleApiClient != null
							&& Constant.mGoogleApiClient.isConnected()) {
						Constant.mGoogleApiClient.disconnect();
					}

					activity.getIntent().addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.finish();
					break;

				/*
				 * YOUR_TURN_TIMER
				 */
				case 6:
					// The countdown is cancelled and cleared, and the timer text blanked, only
					// when one is running. The vibration and the door chime are stopped in every
					// case before checkIdle runs.
					if (Constant.monopolyTableScreen.getCountDownTimer() != null) {
						Constant.monopolyTableScreen.getCountDownTimer()
								.cancel();
						Constant.monopolyTableScreen.setCountDownTimer(null);
						Constant.monopolyTableScreen.getTvTimer().setText("");
					}

					Constant.vibrator.cancel();
					Constant.gameMethod
							.stopPlayingMediaPlayer(R.raw.store_door_chime);

					Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
					break;

				/*
				 * GAME_OVER
				 */
				case 7:
					CustomAlertDialog.this.dialog.dismiss();
					// Play-again needs stored players and a pending-sequence list that is non-null
					// and empty. For example, with 3 players and 2 pending sequences, the wait
					// toast is shown and nothing is reset. A non-host with an empty list changes
					// nothing here.
					synchronized (this) {
						// [player datas] exist
						List<Player> players = PlayerService.findAllPlayers();

						if (players.size() > 0) {
							// [pending sequences] does not exist
							List<PendingSequenceCodeBean> list = PendingSequenceCodeService
									.findPendingSequences();

							if (list != null && list.size() == 0) {
								if (Constant.isHost()) {
									Constant.IS_PLAY_AGAIN = true;

									Player local = Constant.gameMethod
											.getLocalPlayer();
									Player p = PlayerService
											.findPlayer(Constant.monopolyTableScreen
													.getWhoWin());

									/*
									 * prevent local player (who lose when owe
									 * rent) that still showing alert dialog with
									 * player who win
									 */
									if (p != null && local != null
											&& !local.get_address().equals(p
													.get_address())) {
										Constant.gameMethod
												.dismissAlertWinDialog();
									}

									// Reset order: winner cleared, win flag off, option 100
									// deleted, all sequences and pending sequences deleted, then
									// the pending timer started. The game view starts only when
									// this device is the host and no game is playing.
									Constant.monopolyTableScreen.setWhoWin(0);
									Constant.isWin = false;
									Constant.gameMethod
											.deleteActionOption(100);
									SequenceCodeService.deleteAllSequences();
									PendingSequenceCodeService
											.deleteAllPendingSequences();
									Constant.gameMethod.startPendingTimer();

									// serve play again
									if (Constant.isHost() && !Constant.mPlaying) {
										log.debug("startGameView.");
										Constant.monopolyTableScreen
												.startGameView();
									}
								}
							} else {
								Constant.gameMethod
										.customToast(
												null,
												null,
												null,
												"Wait to sync data to all players",
												true);
							}
						} else {
							// With no stored players a round cannot restart, so the user is told
							// to re-invite friends and the game exits.
							Constant.gameMethod
									.customToast(
											null,
											null,
											null,
											"You need to re-invite your friends to play the game",
											true);

							synchronized (this) {
								try {
									new JSONObject()
											.put("sync_finish",
													"exit_game");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							Constant.gameMethod.exit();
							CustomAlertDialog.this.dialog.dismiss();
						}

						// This break sits inside the synchronized block, so it leaves the switch
						// as the lock is released.
						break;
					}

				/*
				 * CHECK_SYNC: apply each player's saved point view, then start
				 * the game from the saved record
				 */
				case 8:
					// The player count is passed along with option 170 to fetch save records. The
					// key is the part of the first record's value before the first ';'; for
					// example "abc;addr1" gives the key "abc".
					List<Player> players = PlayerService
							.findAllPlayersOrderByPointView();

					@SuppressWarnings({ "unchecked" })
					List<ActionOptionBean> saveRecord = (List<ActionOptionBean>) Constant.gameMethod
							.getActionOption(
									170,
									players.size());

					if (saveRecord != null && saveRecord.size() > 0) {
						String key = saveRecord.get(0).getActionValue()
								.split(";")[0];

						@SuppressWarnings({ "unchecked" })
						List<ActionOptionBean> saveRecord1 = (List<ActionOptionBean>) Constant.gameMethod
								.getActionOptionLike(
										170,
										key);

						if (saveRecord1 != null && saveRecord1.size() > 0) {

							// Each record matching the key sets its action key as the point view
							// of the player whose address is the second ';' field of the value. A
							// value with no ';' throws ArrayIndexOutOfBoundsException here.
							for (ActionOptionBean b : saveRecord1) {

								String address = b.getActionValue()
										.split(";")[1];
								Player player = PlayerService
										.findPlayer(address);

								if (player != null) {
									player.setPlayerPointView(b.getActionKey());
									log.info("Sync point view name: "
											+ player.get_name()
											+ " point view: "
											+ player.getPlayerPointView());
									// The player is stored through a clone rather than the
									// instance that was looked up.
									PlayerService.updatePlayer((Player) player
											.clone());
								}
							}
						}

						// Runs whenever the first lookup returned a record, even when no records
						// matched the key. The no button passes false instead and then deletes
						// that save.
						Constant.gameMethod.beforeStartGame(key, true);
					}

					break;

				/*
				 * NO_INTERNET
				 */
				case 9:
					// Exits the game and clears the table screen's reference to this no-internet
					// dialog.
					Constant.gameMethod.exit();
					Constant.monopolyTableScreen.setNoInternetDialog(null);
					break;

				/*
				 * CHOOSE_WILDCARD
				 */
				case 10:
					// The selected key is appended only when the card is found. Otherwise the
					// array is sent without it. Options 175 and 176 are then deleted so that a
					// later dialog cannot reuse them.
					if (CustomAlertDialog.this.jsonArray != null) {
						PlayerCardBean pcb = PlayerCardService
								.findPlayerCardByKey(CustomAlertDialog.this.cardKey);
						if (pcb != null) {
							try {
								CustomAlertDialog.this.jsonArray
										.put(new JSONObject()
												.put("sync_slct_key",
														pcb.getCardSelectedKey()));
							} catch (JSONException e) {
								log.error("JSONException", e.getMessage());
								e.printStackTrace();
							}
						}

						Constant.gameMethod.sendMessage(
								CustomAlertDialog.this.jsonArray, 1, null);

						Constant.PROCEED_WILDCARD = 1;// finish choose wildcard
														// process

						Constant.gameMethod
								.deleteActionOption(175);
						Constant.gameMethod
								.deleteActionOption(176);

						if (Constant.gameMethod.getShowcaseView() != null
								&& Constant.gameMethod.getShowcaseView()
										.isShowing()) {
							Constant.gameMethod.getShowcaseView().hide();
							Constant.gameMethod.getShowcaseView()
									.destroyDrawingCache();
							Constant.gameMethod.setShowcaseView(null);
						}

						// dismiss payment dialog
						Constant.gameMethod.dismissPopupWindow();

						// On the local player's turn, a nonzero winner stops the timer and returns
						// before any hand check. Otherwise the hand rules check the hand using the
						// receiver count from checkEndAction. When it is not this player's turn,
						// only the timer is cancelled.
						if (Constant.monopolyTableScreen.isYourTurn()) {
							/*
							 * Choose wildcard during player who is currently
							 * winning the game, procedure is not continued
							 */
							if (Constant.monopolyTableScreen.getWhoWin() > 0) {
								Constant.gameMethod.cancelTimer();
								return;
							}

							HandRules handRules = new HandRules(activity);
							int countReceiver = Constant.gameMethod
									.checkEndAction();
							handRules
									.checkHandCards(countReceiver, 1, false);
						} else {
							Constant.gameMethod.cancelTimer();
						}
					} else {
						log.error("jsonArray is null");
					}
					break;

				/*
				 * Default
				 */
				default:
					break;
				}
			}
		});

		this.noButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomAlertDialog.this.dialog.dismiss();
				Constant.monopolyTableScreen.setDialogTitle(null);
				Constant.monopolyTableScreen.setDialogMessage(null);

				switch (action) {
				/*
				 * GAME_OVER
				 */
				case 7:
					// The host exits the game, and every player dismisses the win dialog.
					if (Constant.isHost()) // exit game
						Constant.gameMethod.exit();

					Constant.gameMethod.dismissAlertWinDialog();
					break;

				/*
				 * CHECK_SYNC
				 */
				case 8:
					List<Player> players = PlayerService
							.findAllPlayersOrderByPointView();

					@SuppressWarnings("unchecked")
					List<ActionOptionBean> saveRecord = (List<ActionOptionBean>) Constant.gameMethod
							.getActionOption(
									170,
									players.size());

					if (saveRecord != null && saveRecord.size() > 0) {
						String key = saveRecord.get(0).getActionValue()
								.split(";")[0];

						// Restores the game without the saved point views, then removes the option
						// 170 records for this key and both the zipped and unzipped save files.
						Constant.gameMethod.beforeStartGame(key, false);

						Constant.gameMethod
								.deleteActionOption(
										170, key);
						Constant.gameMethod.deleteSaveRecordZip(key);
						Constant.gameMethod.deleteSaveRecordUnZip(key);
					}
					break;

				/*
				 * NO_INTERNET
				 */
				case 9:
					// Each lost player who is still active, meaning playActive equals 1, is
					// recycled and set as the next player to recycle. One object is then sent,
					// keyed "121", holding the Gson JSON of the lost-player map and tagged
					// "RECYCLE_" with the local time, for example RECYCLE_14:05:09. An empty map
					// sends nothing and keeps the dialog reference.
					try {
						ConcurrentHashMap<String, Integer> lostPlayers = SaveSharedPreference
								.getPrefPingTo(activity.getApplicationContext());

						if (lostPlayers.size() > 0) {
							for (String s : lostPlayers.keySet()) {
								Player p = PlayerService.findPlayer(s);

								if (p != null
										&& p.getPlayActive() == 1) {
									Constant.gameMethod.recyclePlayers(p
											.get_address());
									Constant.gameMethod
											.setRecycleNextPlayer(p.get_address());
								}
							}

							JSONArray jsonArray = new JSONArray();
							jsonArray
									.put(new JSONObject()
											/*
											 * key: id
											 * Value: count
											 */
											.put(String
													.valueOf(121),
													Constant.monopolyTableScreen
															.getGson().toJson(
																	lostPlayers)));

							Calendar cal = Calendar.getInstance();
							Date currentLocalTime = cal.getTime();
							@SuppressLint("SimpleDateFormat")
							DateFormat date = new SimpleDateFormat("HH:mm:ss");
							String localTime = date.format(currentLocalTime);
							StringBuilder sb = new StringBuilder();
							sb.append("RECYCLE")
									.append("_")
									.append(localTime);

							Constant.gameMethod.sendMessage(jsonArray, 0,
									sb.toString());
							sb.delete(0, sb.length());
							Constant.monopolyTableScreen
									.setNoInternetDialog(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				/*
				 * CHOOSE_WILDCARD
				 */
				case 10:
					PlayerCardBean pcb = null;

					log.info("DIALOG_CHOOSE_WILDCARD cardKey: "
							+ CustomAlertDialog.this.cardKey);
					// Reopens the wildcard property choice for a deal with a clone of the card. A
					// cardKey of 0 means option 175 was absent during setup.
					if (CustomAlertDialog.this.cardKey > 0) {
						pcb = PlayerCardService
								.findPlayerCardByKey(CustomAlertDialog.this.cardKey);
						if (pcb != null) {
							PropertyRules propertyRules = new PropertyRules(
									activity);
							propertyRules.chooseWildCardPropForDeal((PlayerCardBean) pcb
									.clone());
						} else {
							log.error("cannot find for cardKey: "
									+ CustomAlertDialog.this.cardKey);
						}
					} else {
						log.error("cardKey is 0");
					}
					break;

				/*
				 * Default
				 */
				default:
					break;
				}
			}
		});

		// Only action 7 shares anything, using the screenshot file written by the layout listener.
		// The dialog stays open.
		this.shareButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				switch (action) {
				/*
				 * GAME_OVER
				 */
				case 7:
					Constant.gameMethod.shareImage(SaveSharedPreference
							.getShareFileName(activity));
					break;

				/*
				 * Default
				 */
				default:
					break;
				}
			}
		});

		// The dialog is already showing when it is returned to the caller.
		this.dialog.show();

		return this.dialog;

	}
}
