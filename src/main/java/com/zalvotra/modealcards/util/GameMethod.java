package com.zalvotra.modealcards.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import at.markushi.ui.CircleButton;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.adapter.PlayerAdapter;
import com.zalvotra.modealcards.util.adapter.PopupDoubleRentAdapter;
import com.zalvotra.modealcards.util.adapter.PopupMoneyAdapter;
import com.zalvotra.modealcards.util.adapter.PopupPaymentConfirmation;
import com.zalvotra.modealcards.util.adapter.PopupPropertyPaymentAdapter;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.listener.InternetRoomUpdateListener;
import com.zalvotra.modealcards.util.listener.OnSwipeTouchListener;
import com.zalvotra.modealcards.util.listener.ToolTipBtnOnClickListener;
import com.zalvotra.modealcards.util.listener.ZoomViewListener;
import com.zalvotra.modealcards.util.rules.BankRules;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.ActionOptionService;
import com.zalvotra.modealcards.util.service.CardFileNameService;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerInfoService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.RentColorService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import com.zalvotra.modealcards.util.timer.MyTimerTask;
import com.zalvotra.modealcards.util.timer.PendingSequenceTaskTimer;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.droidsonroids.gif.GifImageView;

public class GameMethod {

	private static Logger log = LoggerFactory.getLogger(GameMethod.class);
	/**
	 * activity and context must be non-null before onCreateDialog. activity inflates layouts and
	 * builds dialogs; context supplies string resources and the in-progress preference.
	 */
	private AppCompatActivity activity;
	private Context context;

	private CircleButton play;
	private ActionBar actionBar;
	private CircleButton discoverable;
	private CircleButton invite;
	private ArrayAdapter<String> mInternetPlayerListArrayAdapter;
	private ListView mInternetPlayerListView;
	private ShowcaseView showcaseView;
	private TextView tvLastPlayed;
	private TextView tvNoPlay;
	private TextView tvNoWin;
	private TextView tvPlayerName;
	private TextView tvWaitingBluetooth;
	private TextView tvWaitingInternet;

	/**
	 * These are the internet-play button IDs. The getter returns this array itself, so changes
	 * made by a caller are seen here.
	 */
	private int[] INTERNET_CLICKABLES = {R.id.button_accept_popup_invitation, R.id.button_invite_players,
			R.id.button_see_invitations, R.id.button_sign_in, R.id.button_sign_out, R.id.button_iback,
			R.id.button_iback2};
	private int[] INTERNET_SCREENS = {R.id.screen_main, R.id.screen_sign_in, R.id.screen_wait, R.id.screen_client};
	private int[] MAIN_SCREENS = {R.id.playVia_layout, R.id.bluetooth_layout, R.id.internet_layout,
			R.id.screen_how_to_play, R.id.screen_game};

	public void processWhoWin() {


		if (Constant.monopolyTableScreen.getWhoWin() > 0) {
			log.info("whoWin " + Constant.monopolyTableScreen.getWhoWin());
			Constant.mPlaying = false;
			// The check on alertWin keeps a second win dialog from opening while one is still
			// showing.
			if (Constant.alertWin == null
					|| !Constant.alertWin.isShowing()) {

				if(Constant.vibrator != null) {
					Constant.vibrator.cancel();
				}
				String name = "?";
				Player p = PlayerService.findActivePlayer(Constant.monopolyTableScreen.getWhoWin());
				if(p != null) {
					Player player = null;
					player = PlayerService.findActivePlayerByPointView(p.getPlayerPointView());
					if (player != null) {
						name = player.get_name();
						log.info("*** whoWin *** " + name + " Constant.mPlaying " + Constant.mPlaying);
						SavedNameBean pb = SavedNameService.findPlayer(Constant.IMEI);
						// Only the local device's win is counted. Remote winners' devices count
						// their own.
						if (pb != null && player.get_address().equals(getLocalAddress())) {
							pb.setNoOfWin(pb.getNoOfWin() + 1);
							SavedNameService.updatePlayer(pb);
						}

						if(Constant.mGoogleApiClient != null && Constant.mGoogleApiClient.isConnected()) {
							String currentPlayerId = Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient);
							PlayerInfoBean pb2 = PlayerInfoService.findPlayer(currentPlayerId);

							if (player.get_address().equals(getLocalAddress()) && pb2 != null) {
								pb2.setNumberOfWin(pb2.getNumberOfWin() + 1);
								PlayerInfoService.updatePlayer((PlayerInfoBean) pb2.clone());

								// Achievement tiers by total wins: 5–24 unlocks the first, 25–49
								// the second, 50–74 the third, 75–99 the fourth and 100 or more
								// the fifth. Below 5 wins nothing is unlocked. Each tier is
								// unlocked again on every win inside its range.
								if (pb2.getNumberOfWin() > 4 && pb2.getNumberOfWin() < 25) {
									Games.Achievements.unlock(Constant.mGoogleApiClient, context.getResources().getString(R.string.achievement_cards_deal_achievement_1));

								} else if (pb2.getNumberOfWin() > 24 && pb2.getNumberOfWin() < 50) {
									Games.Achievements.unlock(Constant.mGoogleApiClient, context.getResources().getString(R.string.achievement_cards_deal_achievement_2));
								} else if (pb2.getNumberOfWin() > 49 && pb2.getNumberOfWin() < 75) {
									Games.Achievements.unlock(Constant.mGoogleApiClient, context.getResources().getString(R.string.achievement_cards_deal_achievement_3));
								} else if (pb2.getNumberOfWin() > 74 && pb2.getNumberOfWin() < 100) {
									Games.Achievements.unlock(Constant.mGoogleApiClient, context.getResources().getString(R.string.achievement_cards_deal_achievement_4));
								} else if (pb2.getNumberOfWin() > 99) {
									Games.Achievements.unlock(Constant.mGoogleApiClient, context.getResources().getString(R.string.achievement_cards_deal_achievement_5));
								}

								// The leaderboard score is ten points per win, so 30 wins submit
								// 300.
								Games.Leaderboards.submitScore(Constant.mGoogleApiClient, context.getResources().getString(R.string.leaderboard_cards_deal), (pb2.getNumberOfWin() * 10));
							}


						}
					}

					// A copy is needed because the anonymous Runnable can only capture an
					// effectively final variable.
					final String finalName = name;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							log.info("SaveKey " + SaveSharedPreference.getPrefNewSaveKey(context));
							log.info("ShareFileName " + SaveSharedPreference.getShareFileName(context));

							CustomAlertDialog alert = new CustomAlertDialog();
							Constant.alertWin = alert.showDialog(activity, "Congratulations", "<b>" + finalName + "</b>" + " is a winner!!!", 7, null);
							alert.yesButton.setText(context.getResources().getString(R.string.play_again));
							alert.dialog.setCancelable(true);
							// A host's dialog is never cancelable and always offers Exit. A
							// non-host's dialog stays cancelable unless the winner is the local
							// player.
							if (!Constant.isHost()) {
								alert.noButton.setText(activity.getResources().getString(R.string.close));

							} else {
								alert.dialog.setCancelable(false);
								alert.noButton.setText(context.getResources().getString(R.string.exit));
								alert.noButton.setVisibility(View.VISIBLE);
							}

							if (p.get_address().equals(getLocalAddress())) {
								alert.noButton.setVisibility(View.VISIBLE);
								alert.dialog.setCancelable(false);
							}
						}
					});

					// On a win, the resume record is removed from the store, its zip and its
					// unzipped copy. The key is then cleared so the finished game cannot be
					// resumed.
					if (SaveSharedPreference.getPrefResumeSaveKey(context) != null) {
						SaveRecordService.deleteSaveRecord(SaveSharedPreference.getPrefResumeSaveKey(context));
						Constant.gameMethod.deleteSaveRecordZip(SaveSharedPreference.getPrefResumeSaveKey(context));
						Constant.gameMethod.deleteSaveRecordUnZip(SaveSharedPreference.getPrefResumeSaveKey(context));

						SaveSharedPreference.setPrefResumeSaveKey(context, null);

					}

					if (SaveSharedPreference.getPrefNewSaveKey(context) != null) {
						// The new save key must have at least three underscore-separated parts.
						// Its first three form the prefix, so "a_b_c_d" matches all records
						// starting with "a_b_c".
						String[] tks = SaveSharedPreference.getPrefNewSaveKey(context).split("_");
						StringBuilder sb = new StringBuilder();
						sb.append(tks[0]).append("_").append(tks[1]).append("_").append(tks[2]);
						List<SaveRecordBean> saveRecordList = SaveRecordService.findSaveRecordByKeyLike(sb.toString());
						sb.delete(0, sb.length());
						if (saveRecordList != null && saveRecordList.size() > 0) {
							for (SaveRecordBean bean : saveRecordList) {
								SaveRecordService.deleteSaveRecord(bean.getSaveKey());
								Constant.gameMethod.deleteSaveRecordZip(bean.getSaveKey());
								Constant.gameMethod.deleteSaveRecordUnZip(bean.getSaveKey());
							}


						}
						// Cleared after the loop so that a later win does not search for the same
						// prefix again.
						SaveSharedPreference.setPrefNewSaveKey(context, null);

					}
				}
			}

		}
	}

	/**
	 * The application context is kept for resources. The activity's content view must already be
	 * set, or both waiting views are null.
	 */
	public GameMethod(AppCompatActivity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		setTvWaitingInternet((TextView) this.activity.findViewById(R.id.waiting_host));
		setTvWaitingBluetooth((TextView) this.activity.findViewById(R.id.waiting_bluetooth));
	}

	/**
	 * Image type 1 or 2 picks the file name variant and the decode size. Any other type leaves the
	 * view's current image as it is. The same view is returned for chaining.
	 */
	public ImageView setImageBitmap(ImageView iv, int cardKey, int degree, int imageType) {

		Bitmap myImg = null;
		Matrix matrix = new Matrix();
		switch (imageType) {
			case 1:
				int resourceId = Constant.getResourceId(context,
						CardFileNameService.findCardFileName(cardKey, 1));
				myImg = Constant.decodeSampledBitmapFromResource(
						context.getResources(), resourceId,
						Constant.getImageWidth(1), Constant.getImageHeight(1));
				break;
			case 2:
				resourceId = Constant.getResourceId(context,
						CardFileNameService.findCardFileName(cardKey, 2));
				myImg = Constant.decodeSampledBitmapFromResource(
						context.getResources(),
						resourceId,
						Constant.getImageWidth(2),
						Constant.getImageHeight(2));
				break;
			default:
				break;
		}
		matrix.postRotate(degree);

		if (myImg != null) {
			// The rotated bitmap is a new bitmap with filtering on. A rotation of 0 still goes
			// through this path.
			Bitmap rotated = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(),
					myImg.getHeight(), matrix, true);
			iv.setImageBitmap(rotated);
		}

		return iv;
	}

	/**
	 * Group views are passed to the private overload. Only leaf views get a listener, and each
	 * leaf gets its own instance.
	 */
	void applyListener(View child, final int getClickPosition, final int position) {

		if (child != null) {
			if (child instanceof ViewGroup) {
				applyListener((ViewGroup) child, getClickPosition, position);
			} else {
				ZoomViewListener listener = new ZoomViewListener(activity,
						getClickPosition, position);
				child.setOnClickListener(listener);
				child.invalidate();
			}
		}
	}

	private void applyListener(ViewGroup parent, final int getClickPosition, final int position) {

		// walk the view tree and attach the zoom listener to every leaf view
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				applyListener((ViewGroup) child, getClickPosition, position);
			} else {
				applyListener(child, getClickPosition, position);
			}
		}

	}

	void applyViewListener(ViewGroup parent, final int getClickPosition, final int position) {

		applyListener(parent, getClickPosition, position);
	}

	public LinearLayout getImageView(final PlayerCardBean pcb, LinearLayout ly, final int position) {
		log.info("getImageView " + pcb.getCardKey() + " position " + position);

		int degree=0;
		// Only type 5 cards with a key below 105 can be drawn upside down. They are turned 180
		// degrees when the selected key differs from the card type's default key.
		if(pcb.getCardKey()<105 && pcb.getCardType()==5) {
			CardBean cardBean = CardService.findCard(pcb.getCardKey());
			if(cardBean!= null && cardBean.getCardTypeBean() != null){
				if (pcb.getCardSelectedKey() != cardBean.getCardTypeBean().getDefaultKey()) {
					degree = 180;
				} else {
					degree = 0;
				}
			} else {
				log.info("Card bean is null ");
			}

		}

		ImageView iv = new ImageView(context);

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setAdjustViewBounds(true);
		Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), degree, 1);
		iv.setTag(pcb.getNumber());

		iv.setOnTouchListener(new OnSwipeTouchListener(context) {
			@Override
			public void onSingleTap() {
				// This locks on the listener instance, so it only serialises taps on this one
				// card.
				synchronized (this) {
					Constant.gameMethod.dismissPopupWindow();
					startPlayingMediaPlayer(R.raw.slide_click, false);
					PaymentRules pr = new PaymentRules(activity);
					pr.paymentTouchListener(position, (PlayerCardBean) pcb.clone());
				}
			}
		});

		// The card is 1.5 times as wide and 2.5 times as tall as the P1 property layout's height,
		// rounded up. A height of 100 gives 150 by 250. Before that layout is measured its height
		// is 0, so the card gets no size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) Math.ceil(Constant.monopolyTableScreen
						.getP1PropertyLayout().getHeight() * 1.5),
				(int) Math.ceil(Constant.monopolyTableScreen
						.getP1PropertyLayout().getHeight() * 2.5));
		lp.gravity = Gravity.CENTER;
		ly.addView(iv, lp);

		return ly;
	}
	/**
	 * Checks whether the local player may act now; shows a warning dialog
	 * when it is not the local player's turn or no move is left.
	 * @return true if the local player may act
	 */
	public boolean checkGameTurn() {
		boolean isValid = false;

		// Option 100 holds whose turn it is: the value is the player's address and the key is the
		// number of moves left. If it is null, no one has a turn yet and the method returns false
		// with no dialog.
		ActionOptionBean aob = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
		if (aob == null ){
			log.info("Please wait until your turn!");
		} else {
			if (aob.getActionValue().equals(getLocalAddress())
					&& aob.getActionKey() > 0) {
				isValid = true;
			}
			log.info("isValid: " + isValid);
			// Option 174 is the switch-player flag. A missing value counts as false.
			Object isSwitchPlayerObject = Constant.gameMethod.getActionOption(174);
			boolean isSwitchPlayer=false;
			if(isSwitchPlayerObject!=null){
				isSwitchPlayer = (boolean) isSwitchPlayerObject;
			}
			log.info("MonopolyTableScreen.isSwitchPlayer: " + isSwitchPlayer);

			// While the switch flag is set, only option 100 decides validity and no warning is
			// shown. Otherwise a positive key on turn action 104 grants the action even when it is
			// not the local player's turn.
			if (!isSwitchPlayer && getTurnAction(104).getActionKey() > 0) {
				isValid = true;

			} else if (!isSwitchPlayer && getTurnAction(104).getActionKey() == 0) {

				log.info("turn adrress: " + aob.getActionValue());
				String name="not your";
				if (aob.getActionValue() != null) {
					Player player = PlayerService.findPlayer(aob.getActionValue());
					if (player != null) {
						name = player.get_name();
					}
				}

				// The local player holds the turn but has no moves left, so it must wait for the
				// turn to pass.
				if (aob.getActionValue().equals(getLocalAddress()) && aob.getActionKey() == 0) {

					StringBuilder msg = new StringBuilder();

					msg.append("No more move available! Please wait to change player turn.");

					String message = msg.toString();
					log.info(message);
					msg.delete(0,msg.length());


					Constant.monopolyTableScreen
							.setDialogTitle("Warning");
					Constant.monopolyTableScreen
							.setDialogMessage(message);
					onCreateDialog(activity, 2, null);

				} else if (!aob.getActionValue().equals(getLocalAddress())) {

					StringBuilder msg = new StringBuilder();
					msg.append("Please wait until your turn. It's ");
					msg.append("<b>").append(name).append("</b>").append(" turn");

					String message = msg.toString();
					log.info(message);
					msg.delete(0,msg.length());

					Constant.monopolyTableScreen.setDialogTitle("Warning");
					Constant.monopolyTableScreen.setDialogMessage(message);
					onCreateDialog(activity, 2, null);

				}
			}
		}

		return isValid;
	}

	/**
	 * Updates the turn state after the turn has changed and notifies the user
	 * whose turn it is.
	 *
	 * @param toast show a turn toast instead of a warning dialog
	 * @return true if it is now the local player's turn
	 */
	Boolean switchPlayerTurn(boolean toast) {
		log.info("switchPlayerTurn");


		ActionOptionBean aob = (ActionOptionBean) Constant.gameMethod
				.getActionOption(100);
		if (aob != null) {
			log.info("turnBean address " + aob.getActionValue()
					+ " Constant.getLocalAddress(context) "
					+ getLocalAddress()
					+ " turnBean.getActionKey() " + aob.getActionKey());
			// Your turn means option 100 names the local address and still has moves. A local turn
			// with zero moves counts as not yours.
			if (aob.getActionValue().equals(getLocalAddress())
					&& aob.getActionKey() > 0) {
				Constant.monopolyTableScreen.setYourTurn(true);

			} else {
				Constant.monopolyTableScreen.setYourTurn(false);
			}

			log.info("isValid: " + Constant.monopolyTableScreen.isYourTurn());
			StringBuilder sb = new StringBuilder();
			if (!Constant.monopolyTableScreen.isYourTurn()) {

				String name="not your";
				Player player = null;
				if (aob.getActionValue() != null) {
					player = PlayerService
							.findPlayer(aob.getActionValue());
					if (player != null) {
						name = player.get_name();
					}
				}
				if (toast) {
					// A pending pass notice is shown once and then cleared. This happens even if
					// the passing player is no longer found.
					if(Constant.whoPass != null){
						Player p = PlayerService.findPlayer(Constant.whoPass);
						if(p!=null){
							sb.append("<b>").append(p.get_name()).append("</b>").append(" PASS! ");
						}
						Constant.whoPass = null;
					}
					sb.append("<b>").append(name).append("'s").append("</b>").append(" turn");

					String message = sb.toString();
					sb.delete(0, sb.length());

					if (player != null) {
						customToastTurn(message, (Player) player.clone(), 0);
					} else {
						Toast.makeText(context, "An Error has been occurred",
								Toast.LENGTH_SHORT).show();

					}
					// The turn label is rebuilt without the pass notice, because the builder was
					// emptied after the toast message.
					sb.append("<b>").append(name).append("'s").append("</b>").append(" turn");
					message = sb.toString();
					sb.delete(0, sb.length());

					Constant.monopolyTableScreen.getTvWhoseTurn()
							.setText(
									Html.fromHtml(message));


					Constant.gameMethod.cancelTimer();

				} else {


					sb.append("Please wait until your turn. It's ");
					sb.append("<b>").append(name).append("'s").append("</b>").append(" turn");

					String message = sb.toString();
					log.info(message);
					sb.delete(0, sb.length());

					Constant.monopolyTableScreen.setDialogTitle("Warning");
					Constant.monopolyTableScreen.setDialogMessage(message);
					onCreateDialog(activity, 2, null);
				}




			} else {


				log.info("isValid: " + Constant.monopolyTableScreen.isYourTurn());
				if (toast) {
					if(SaveSharedPreference.getPrefTurnVibrator(context)) {
						Constant.vibrator.vibrate(1000);
					}


					startPlayingMediaPlayer(R.raw.clinking_teaspoon, false);

					// The switch flag is cleared before the automatic deal and set again after it.
					// While it is set, checkGameTurn skips its turn-action 104 checks.
					ActionOptionBean aob2 = new ActionOptionBean(174, "false", 0);

					Constant.gameMethod.setActionOption(aob2.clone());
					log.info("toast is true when switch player turn");

					if(Constant.whoPass != null){
						Player p = PlayerService.findPlayer(Constant.whoPass);
						if(p!=null){
							sb.append("<b>").append(p.get_name()).append("</b>").append(" PASS! ");
						}
						Constant.whoPass = null;
					}

					sb.append("Your turn");

					String message = sb.toString();
					sb.delete(0, sb.length());



					Player player = getLocalPlayer();
					if (player != null) {
						customToastTurn(message, (Player) player.clone(), 0);
					} else {
						Toast.makeText(context, "An Error has been occurred",
								Toast.LENGTH_SHORT).show();

					}
					sb.append("Your turn");
					message = sb.toString();
					sb.delete(0, sb.length());

					Constant.monopolyTableScreen.getTvWhoseTurn()
							.setText(
									Html.fromHtml(message));



					HandRules hr = new HandRules(activity);
					hr.autoDealOutCard();

					ActionOptionBean aob3 = new ActionOptionBean(174, "true", 0);
					Constant.gameMethod.setActionOption(aob3.clone());
				}
			}


			// On every turn change, each active player's sign button is reset and their option 172
			// is removed.
			List<Player> list = PlayerService.findAllActivePlayers();
			if (list != null && list.size() > 0) {
				for(Player p: list){
					setBtnSign(p.getIndexPosition(), true, null);
					Constant.gameMethod.deleteActionOption(172, p.getPlayerPointView());
				}

			}

			// set drawer close
			Constant.monopolyTableScreen.getDrawer().closeDrawer(GravityCompat.START);
		}

		// The in-progress flag is cleared even when no turn option exists. In that case the
		// previous your-turn state is returned.
		SaveSharedPreference.setPrefInProgress(context, false);
		return Constant.monopolyTableScreen.isYourTurn();

	}


	/*
	 * Turn, deal-out, idle-warning and progress-bar logic; state lives in Constant.monopolyTableScreen
	 * and in the action options kept through Constant.gameMethod.
	 */

    /*
     * Set turn action
     * nextPlayer: Next Player
     */
    void setInitTurnAction(int nextPlayer, Boolean send) {
        log.info("setInitTurnAction nextPlayer: " + nextPlayer);
        // Every action option is cleared before the new turn's options are set, so nothing from
        // the previous turn carries over.
        Constant.gameMethod.deleteAllActionOption();

        // The discard-pile flag belongs to a single turn and starts each turn unset.
        Constant.IS_DISCARD_PILE = false;

        Player player = PlayerService.findActivePlayerByPointView(nextPlayer);
        if (player == null) {
            log.info("setInitTurnAction player == null");

            List<Player> players = PlayerService.findAllPlayers();
            if (players != null && players.size() > 0) {
                // Point-view seats run from 1 to players.size() and wrap, so with four players a
                // missing seat 4 moves on to seat 1.
                nextPlayer = nextPlayer + 1;
                if (nextPlayer > players.size()) {
                    nextPlayer = 1;
                }
                log.info("setInitTurnAction nextPlayer: " + nextPlayer);

                player = PlayerService.findActivePlayerByPointView(nextPlayer);
                // Keeps stepping seat by seat, wrapping after players.size(), until
                // findActivePlayerByPointView returns a player.
                while (player == null) {
                    log.info("setInitTurnAction player == null");
                    nextPlayer = nextPlayer + 1;
                    if (nextPlayer > players.size()) {
                        nextPlayer = 1;
                    }
                    log.info("setInitTurnAction nextPlayer: " + nextPlayer);

                    player = PlayerService.findActivePlayerByPointView(nextPlayer);
                    if (player == null) {
                        log.info("setInitTurnAction player == null");
                    }
                }
            }
        }

        if (player != null) {
            log.info("nextPlayer: " + nextPlayer
                    + " player.get_name() "
                    + player.get_name() + " player.get_address() "
                    + player.get_address());

            // Option 100 is the turn itself: its value is the player's address and its key the
            // moves left, starting at 3.
            ActionOptionBean beanTurn = new ActionOptionBean(
                    100,
                    player.get_address(), 3);
            Constant.gameMethod.setActionOption(beanTurn.clone());

            StringBuilder sb = new StringBuilder();
            // Only the local player sees the real move count; every other device shows 0.
            if (beanTurn.getActionValue().equals(getLocalAddress())) {
                sb.append("Move: ")
                        .append(beanTurn.getActionKey());
                Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(
                        sb.toString());
            } else {
                sb.append("Move: ").append(0);
                Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(
                        sb.toString());
            }
            sb.delete(0, sb.length());

            // Option 104 is set for the same player with a key of 0.
            ActionOptionBean beanDiscard = new ActionOptionBean(
                    104,
                    player.get_address(), 0);
            Constant.gameMethod.setActionOption(beanDiscard.clone());

            if (send) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(new JSONObject().put(String.valueOf(100),
                            100));
                    // whoPass is sent at most once and then cleared, so a later sync does not
                    // repeat it.
                    if (Constant.whoPass != null) {
                        jsonArray.put(new JSONObject().put("sync_who",
                                Constant.whoPass));
                    }
                    Constant.whoPass = null;

                    // Peers receive the seat number after any skipping above, and the starting
                    // move count as a string.
                    jsonArray.put(new JSONObject().put("sync_turn",
                            nextPlayer));
                    jsonArray.put(new JSONObject().put("sync_c_act",
                            String.valueOf(beanTurn.getActionKey())));
                    Constant.gameMethod.sendMessage(jsonArray, 1, null);
                    sb.delete(0, sb.length());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    log.error(ex.getMessage());
                }
            }
        } else {
            log.error("player == null");
        }
    }

    /*
     * Set turn action addOrSubstract: Increase or decrease turn action
     */
    public void setTurnAction(int action, ActionOptionBean bean,
                              int addOrSubstract) {
        if (bean == null) {
            log.error("ActionOptionBean is null");
        } else {
            // For example, a key of 3 with addOrSubstract -1 becomes 2. Nothing here stops it
            // going below zero; checkEndAction treats zero or less as no moves left.
            int countAction = bean.getActionKey() + addOrSubstract;
            log.info("countAction: " + countAction);
            bean.setActionKey(countAction);

            Constant.gameMethod.setActionOption(bean.clone());
            // Only the turn action (100) updates the move label; other actions are only stored.
            switch (action) {
                case 100:
                    StringBuilder sb = new StringBuilder();
                    sb.append("Move: ").append(bean.getActionKey());
                    Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(
                            sb.toString());
                    sb.delete(0, sb.length());
                    break;
            }
        }
    }

    private void resumePlayerTurn() {
        log.info("resumePlayerTurn");
        ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod
                .getActionOption(100);
        if (turnBean != null) {
            log.info("turnBean address "
                    + turnBean.getActionValue()
                    + " Constant.getLocalAddress(context) "
                    + getLocalAddress()
                    + " turnBean.getActionKey() " + turnBean.getActionKey());
            // Whose turn it is comes only from comparing the turn holder's address with the local
            // address.
            if (turnBean.getActionValue().equals(getLocalAddress())) {
                Constant.monopolyTableScreen.setYourTurn(true);
            } else {
                Constant.monopolyTableScreen.setYourTurn(false);
            }
            log.info("isYourTurn: " + Constant.monopolyTableScreen.isYourTurn());

            StringBuilder sb = new StringBuilder();
            sb.append("Move: ").append(turnBean.getActionKey());
            Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(
                    sb.toString());
            sb.delete(0, sb.length());

            String message;
            if (!Constant.monopolyTableScreen.isYourTurn()) {
                // If the turn holder is unknown, the name stays empty and the label reads "'s
                // turn" with an empty bold name.
                String name = "";
                if (turnBean.getActionValue() != null) {
                    Player player = PlayerService
                            .findPlayer(turnBean.getActionValue());
                    if (player != null) {
                        name = player.get_name();
                    }
                }

                sb.append("<b>").append(name).append("'s")
                        .append("</b>").append(" turn");
                message = sb.toString();
                sb.delete(0, sb.length());

                Constant.monopolyTableScreen.getTvWhoseTurn().setText(Html.fromHtml(message));

                // When the turn belongs to someone else, any idle timer running on this device is
                // cancelled.
                Constant.gameMethod.cancelTimer();
            } else {
                log.info("isValid: " + Constant.monopolyTableScreen.isYourTurn());
                sb.append("Your turn");
                message = sb.toString();
                sb.delete(0, sb.length());

                Constant.monopolyTableScreen.getTvWhoseTurn().setText(Html.fromHtml(message));
            }
        }
    }

    /**
     * Returns null when no option is stored for the action.
     */
    public ActionOptionBean getTurnAction(int action) {
        ActionOptionBean bean = (ActionOptionBean) Constant.gameMethod
                .getActionOption(action);
        return bean;
    }

    public int checkEndAction() {
        /*
         * -1: nothing 0: Turn goes on 1: End turn 2: Someone else turn
         * 4: Waiting for payment
         */
        int result = -1;
        ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
        if (turnBean != null) {
            boolean isValid = false;
            isValid = turnBean.getActionValue()
                    .equals(getLocalAddress());
            result = 0;
            // Once a winner is set, only the idle timer is cancelled and the result stays 0.
            if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                Constant.gameMethod.cancelTimer();
            } else {
                log.info("isValid: " + isValid);

                if (isValid) {
                    Object waitingPaymentObject = Constant.gameMethod.getActionOption(106);

                    // A discarded pile ends the turn ahead of every other check, even with moves
                    // left.
                    if (Constant.IS_DISCARD_PILE) {
                        log.info("ACTION_PLAY_CARD: " + turnBean.getActionKey());
                        result = 1;
                    } else if (turnBean.getActionKey() > 0) {
                        log.info("ACTION_PLAY_CARD: " + turnBean.getActionKey());

                        HandRules handRules = new HandRules(activity);
                        int totalCardInHand = handRules
                                .totalCardInHand(1);
                        // With moves left and an empty hand, up to five cards are dealt from the
                        // deck before play goes on.
                        if (totalCardInHand == 0) {
                            // empty hand: deal out up to five cards from the deck
                            List<PlayerCardBean> list = new ArrayList<>();

                            int deck = Constant.monopolyTableScreen.getTopDeck1();
                            for (int i = 0; i < 5; i++) {
                                // The deck counter is decremented before each lookup, so a top of
                                // 3 deals cards 2, 1 and 0 and then stops; a top of 0 deals
                                // nothing, and startTimer then schedules nothing.
                                if (--deck > -1) {
                                    list.add((PlayerCardBean) PlayerCardService
                                            .findPlayerCardByNumberAndType(deck,
                                                    1).clone());
                                }
                            }
                            startTimer(list, true);
                        }
                    } else if (waitingPaymentObject != null
                            && ((int[]) waitingPaymentObject).length > 0) {
                        result = 4;
                    } else if (turnBean.getActionKey() <= 0) {
                        log.info("ACTION_PLAY_CARD: " + turnBean.getActionKey());
                        result = 1;
                    }
                } else {
                    result = 2;
                }
            }
        }
        return result;
    }

    public int endAction() {
        /*
         * -1: nothing 1: End turn 2: Someone else turn 4: Waiting for payment
         * 5: Wait multi rent action
         */
        int result = -1;
        ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod
                .getActionOption(100);
        if (turnBean != null) {
            boolean isValid = false;

            isValid = turnBean.getActionValue().equals(getLocalAddress());

            // Defaults to 1 when a turn bean exists; with no turn bean the result stays -1.
            result = 1;
            log.info("isValid: " + isValid);

            Object waitingPaymentObject = Constant.gameMethod
                    .getActionOption(106);

            // A pending payment only counts for the local player; for anyone else the check falls
            // through.
            if (isValid && (waitingPaymentObject != null
                    && ((int[]) waitingPaymentObject).length > 0)) {
                result = 4;
            } else
                if (Constant.gameMethod.getActionOption(124) != null
                        || Constant.gameMethod.getActionOption(139) != null
                        || Constant.gameMethod.getActionOption(150) != null) {
                    result = 5;
                } else if (!isValid) {
                    result = 2;
                }

            // Only a plain end of turn stores option 174 as "false", clears the countdown and
            // deletes option 113; results 2, 4 and 5 leave them as they are.
            if (result == 1) {
                ActionOptionBean bean = new ActionOptionBean(
                        174, "false", 0);
                Constant.gameMethod.setActionOption(bean.clone());

                if (Constant.monopolyTableScreen.getCountDownTimer() != null) {
                    Constant.monopolyTableScreen.getCountDownTimer()
                            .cancel();
                    Constant.monopolyTableScreen.setCountDownTimer(null);
                    Constant.monopolyTableScreen.getTvTimer().setText(
                            "");
                }
                Constant.gameMethod
                        .deleteActionOption(113);
            }
        }
        return result;
    }

    /**
     * Only 105 is recognised; any other action, or a missing option 105, returns 0.
     */
    public int checkAction(int action) {
        int result = 0;
        switch (action) {
            case 105:
                if (Constant.gameMethod.getActionOption(105) != null) {
                    result = 105;
                }
        }
        return result;
    }

    public void startTimer(List<PlayerCardBean> list, boolean isSend) {
        if (list.size() > 0) {
            // A cancelled java.util.Timer cannot be scheduled again, so each deal-out gets a new
            // one.
            Constant.monopolyTableScreen.setTimer(new Timer());
            initializeTimerTaskForDealOut(list, isSend);
            // First tick after 100 ms, then every 500 ms until stoptimertask cancels the timer.
            Constant.monopolyTableScreen.getTimer().schedule(Constant.monopolyTableScreen.getTimerTask(), 100, 500);
        }
    }

    private void stoptimertask() {
        // stop the timer, if it's not already null
        if (Constant.monopolyTableScreen.getTimer() != null) {
            Constant.monopolyTableScreen.getTimer().cancel();
            Constant.monopolyTableScreen.setTimer(null);
        }
    }

    private void initializeTimerTaskForDealOut(final List<PlayerCardBean> list,
                                               final boolean isSend) {
        int size = list.size();
        if (size > 0) {
            Constant.monopolyTableScreen.setTimerTask(new TimerTask() {
                private int c = 1;
                private int[] array = null;
                private List<int[]> listArray = new ArrayList<>();

                @Override
                public void run() {
                    // Timer ticks run on the timer's own thread; the card and view work is posted
                    // to the screen's handler instead.
                    Constant.monopolyTableScreen.getHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    DeckRules deckRules = new DeckRules(activity);

                                    startPlayingMediaPlayer(R.raw.slide_click,
                                            true);
                                    // Drains the caller's list in one pass. Each card is also
                                    // recorded as [cardKey, number] for the message sent
                                    // afterwards.
                                    while (!list.isEmpty()) {
                                        PlayerCardBean pcb = list.remove(0);
                                        array = new int[2];
                                        array[0] = pcb.getCardKey();
                                        array[1] = pcb.getNumber();
                                        listArray.add(array);

                                        log.info("count: " + c);
                                        log.info("topDeck: " + pcb.getNumber()
                                                + " card key: " + pcb.getCardKey());

                                        // Top of deck follows every dealt card, so after the loop
                                        // it holds the number of the last card in the list.
                                        Constant.monopolyTableScreen.setTopDeck1(pcb.getNumber());
                                        deckRules
                                                .autoDealoutDeck1((PlayerCardBean) pcb.clone());
                                    }
                                    stopPlayingMediaPlayer(R.raw.slide_click);
                                    log.info("stoptimertask");
                                    // The whole list is dealt in the first pass, so the repeating
                                    // timer is stopped here instead of waiting for further ticks.
                                    stoptimertask();

                                    if (isSend) {
                                        AsyncTaskRunner runner = new AsyncTaskRunner(
                                                activity);
                                        runner.execute(String
                                                .valueOf(106), Constant.monopolyTableScreen
                                                .getGson().toJson(listArray));
                                    }
                                }

                            });
                }

            });
        }
    }

    public void checkIdle(PopupWindow popupWindow, Dialog alertDialog) {
        int action = -1;
        // Checks run in priority order and the first option found picks the warning. Option 100
        // comes last, so any more specific pending action wins over the plain turn reminder.
        if (Constant.monopolyTableScreen.isYourTurn()) { // your turn
            if (Constant.gameMethod.getActionOption(112) != null) {
                action = 109;
            } else if (Constant.gameMethod.getActionOption(115) != null
                    || Constant.gameMethod.getActionOption(116) != null) {
                action = 118;
            } else if (Constant.gameMethod.getActionOption(119) != null) {
                action = 121;
            } else if (Constant.gameMethod.getActionOption(101) != null) {
                action = 122;
            } else if (Constant.gameMethod.getActionOption(123) != null) {
                action = 123;
            } else if (Constant.gameMethod.getActionOption(124) != null) {
                action = 131;
            } else if (Constant.gameMethod.getActionOption(139) != null) {
                action = 148;
            } else if (Constant.gameMethod.getActionOption(150) != null) {
                action = 159;
            } else if (Constant.gameMethod.getActionOption(175) != null) {
                action = 175;
            } else if (Constant.gameMethod.getActionOption(100) != null) {
                action = 100;
            } else {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.setCancelable(true);
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                Constant.gameMethod.dismissAlertDialog();
            }
            // Any previous idle task is cancelled before a new one is set, so at most one warning
            // is pending.
            Constant.gameMethod.cancelTimer();

            switch (action) {
                case 118: // Multirent
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    118, "Warning",
                                    "Waiting you action for multi rent!", false,
                                    popupWindow, alertDialog));
                    break;
                case 122:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    122,
                                    "Warning",
                                    "Waiting you action to put multi wildcard!",
                                    false, popupWindow, alertDialog));
                    break;
                case 109:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    109, "Warning",
                                    "Another user is waiting for you payment!", false,
                                    popupWindow, alertDialog));
                    break;
                case 123: // Debt Collector
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    123, "Warning",
                                    "Waiting you action for debt collection!", false,
                                    popupWindow, alertDialog));
                    break;
                case 121:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    121,
                                    "Warning",
                                    "Waiting you action to put house/hotel card!", false,
                                    popupWindow, alertDialog));
                    break;
                case 131:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    131, "Warning",
                                    "Waiting you action for sly deal!", false,
                                    popupWindow, alertDialog));
                    break;
                case 148:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    148,
                                    "Warning",
                                    "Waiting you action for forced deal!", false,
                                    popupWindow, alertDialog));
                    break;
                case 159:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    159,
                                    "Warning",
                                    "Waiting you action for deal breaker!", false,
                                    popupWindow, alertDialog));
                    break;
                case 175:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    175,
                                    "Warning",
                                    "Waiting your action to choose wildcard property!",
                                    false, popupWindow, alertDialog));
                    break;
                case 100:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    100, "Warning",
                                    "It's your turn now! All players waiting for your action", false,
                                    popupWindow, alertDialog));
                    break;
            }

            // The warning fires once, 30 s from now, unless it is cancelled first.
            if (action != -1) {
                startTimer();
            }
        } else { // other players turn
            // Off turn, only 132, 105 and 175 raise a warning, in that order.
            if (Constant.gameMethod.getActionOption(132) != null) {
                action = 132;
            } else if (Constant.gameMethod.getActionOption(105) != null) {
                action = 105;
            } else if (Constant.gameMethod.getActionOption(175) != null) {
                action = 175;
            }

            cancelTimer();

            switch (action) {
                case 132:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    132,
                                    "Warning",
                                    "Waiting your action!", false,
                                    popupWindow, alertDialog));
                    break;
                case 105:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    105,
                                    "Warning",
                                    "Other user waiting your action for payment!",
                                    false, popupWindow, alertDialog));
                    break;
                case 175:
                    Constant.monopolyTableScreen
                            .setCheckIdleTimerTask(new MyTimerTask(activity,
                                    175,
                                    "Warning",
                                    "Other user waiting your action to choose wildcard property!",
                                    false, popupWindow, alertDialog));
                    break;
            }

            if (action != -1) {
                startTimer();
            }
        }
    }

    /**
     * Both the timer and the task are cancelled and nulled. A cancelled TimerTask cannot be
     * scheduled again, so startTimer does nothing until a new task is set.
     */
    public void cancelTimer() {
        // idle timer
        if (Constant.monopolyTableScreen.getCheckIdleTimer() != null) {
            Constant.monopolyTableScreen.getCheckIdleTimer().cancel();
        }
        if (Constant.monopolyTableScreen.getCheckIdleTimerTask() != null) {
            Constant.monopolyTableScreen.getCheckIdleTimerTask().cancel();
        }
        Constant.monopolyTableScreen.setCheckIdleTimerTask(null);
        Constant.monopolyTableScreen.setCheckIdleTimer(null);
    }

    public void startTimer() {
        // set the timer and start it
        if (Constant.monopolyTableScreen.getCheckIdleTimerTask() != null) {
            Constant.monopolyTableScreen.setCheckIdleTimer(new Timer());
            Constant.monopolyTableScreen.getCheckIdleTimer().schedule(Constant.monopolyTableScreen.getCheckIdleTimerTask(),
                    30000L);
        }
    }

    public void cancelPendingTimer() {
        // pending timer
        if (Constant.monopolyTableScreen.getPendingTimer() != null) {
            Constant.monopolyTableScreen.getPendingTimer().cancel();
        }
        if (Constant.monopolyTableScreen.getPendingTimerTask() != null) {
            Constant.monopolyTableScreen.getPendingTimerTask().cancel();
        }

        Constant.monopolyTableScreen.setPendingTimer(null);
        Constant.monopolyTableScreen.setPendingTimerTask(null);
    }

    public void startPendingTimer() {
        // Cancelling first keeps a single pending task; the new one runs once after 5 s.
        cancelPendingTimer();
        Constant.monopolyTableScreen.setPendingTimer(new Timer());
        Constant.monopolyTableScreen.setPendingTimerTask(new PendingSequenceTaskTimer());
        Constant.monopolyTableScreen.getPendingTimer().schedule(Constant.monopolyTableScreen.getPendingTimerTask(),
                5000L);
    }

    public void startProgressBar() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This already runs on the UI thread, so runOnUiThread in stopProgressBar runs its
                // reset at once, before the bar is shown again.
                stopProgressBar();

                String msg = null;
                Object object = Constant.gameMethod
                        .getActionOption(165);
                if (object != null) {
                    // Option 165 is read as a list of player addresses. An address with no known
                    // player still gets a ", " separator, giving e.g. "Ann, , Bo".
                    List<String> map = (List<String>) object;
                    if (map.size() > 0) {
                        int count = 0;
                        StringBuilder sb = new StringBuilder();
                        for (String address : map) {
                            if (count > 0) {
                                sb.append(", ");
                            }
                            Player player = PlayerService.findPlayer(address);
                            if (player != null) {
                                sb.append(player.get_name());
                            }
                            count++;
                        }
                        msg = sb.toString();
                        sb.delete(0, sb.length());
                    }
                }

                // An absent or empty address list leaves msg null, so the progress screen stays
                // hidden after the reset above.
                if (msg != null) {

                    Constant.monopolyTableScreen.getProgressBarScreen().setVisibility(View.VISIBLE);
                    Constant.monopolyTableScreen.getTvProgressBar().setText(msg);

                    int progressStatus = 0;
                    // Steps 10, 20 … 100 in one pass with no pause, so the bar ends at 100.
                    while (progressStatus < 100) {
                        progressStatus += 10;
                        Constant.monopolyTableScreen.getProgressBar().setProgress(progressStatus);
                    }
                }
            }
        });
    }

    public void stopProgressBar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the reset while the progress bar view is absent.
                if (Constant.monopolyTableScreen.getProgressBar() != null) {
                    Constant.monopolyTableScreen.getProgressBar().setProgress(100);
                    Constant.monopolyTableScreen.getTvProgressBar().setText("");
                    Constant.monopolyTableScreen.getProgressBarScreen().setVisibility(View.GONE);
                }
            }
        });
    }



    public void updatePlayerCardBean(int toPlayerPosition, int playerCardType,
                                     int cardIndexNo, PlayerCardBean pcb) {
        if (pcb != null) {
            pcb.setPlayerType(playerCardType);
            pcb.setNumber(cardIndexNo);
            // Types 1 and 2 always go to position 0, and types 3 to 5 go to toPlayerPosition. Any
            // other type keeps the position pcb already had.
            switch (playerCardType) {
                case 1:
                case 2:
                    pcb.setPlayerPosition(0);
                    break;
                case 3:
                case 4:
                case 5:
                    pcb.setPlayerPosition(toPlayerPosition);
                    break;

            }
            // The service receives a clone, not pcb itself.
            PlayerCardService.updatePlayerCard((PlayerCardBean) pcb.clone());
        }
    }

    public void customToastTurn(final String turnMessage, final Player tmpPlayer, final int gifType) {
        // Inflating views and showing the toast happen on the UI thread, so this method can be
        // called from any thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custome_toast_turn,
                                (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
                        GifImageView gifImage = (GifImageView) layout.findViewById(R.id.gif);
                        //tvProgressBarRoundTitle
                        TextView tvProgressBarRoundTitle = (TextView) layout.findViewById(R.id.textViewRoundTitle);
                        tvProgressBarRoundTitle.setShadowLayer(10.0F, 0.0F,
                                0.0F, activity.getResources().getColor(R.color.blue));
                        //tvProgressBarRoundCounter
                        TextView tvProgressBarRoundCounter = (TextView) layout.findViewById(R.id.textViewRound);
                        tvProgressBarRoundCounter.setShadowLayer(10.0F, 0.0F,
                                0.0F, activity.getResources().getColor(R.color.blue));
                        //tvProgressBarWhoseTurn
                        TextView tvProgressBarWhoseTurn = (TextView) layout.findViewById(R.id.textViewTurn);
                        tvProgressBarWhoseTurn.setShadowLayer(10.0F, 0.0F,
                                0.0F, activity.getResources().getColor(R.color.maroon));

                        StringBuilder sb = new StringBuilder();
                        // For any other gifType no sound plays and the round views keep their
                        // layout visibility.
                        switch (gifType) {
                            case 0:
                                Constant.changePlayerCounter++;
                                // A new round starts only when the turn reaches point view 1.
                                // Other turns hide the round views.
                                if (tmpPlayer.getPlayerPointView() == 1) {
                                    Constant.monopolyTableScreen.setRoundCounter(Constant.monopolyTableScreen.getRoundCounter() + 1);
                                    sb = new StringBuilder().append(activity.getResources().getString(R.string.round))
                                            .append(": ").append(Constant.monopolyTableScreen.getRoundCounter());
                                    Constant.monopolyTableScreen.getTvTotalRound().setText(sb.toString());

                                    tvProgressBarRoundTitle.setVisibility(View.VISIBLE);
                                    tvProgressBarRoundCounter.setVisibility(View.VISIBLE);
                                    tvProgressBarRoundCounter.setText(
                                            String.valueOf(Constant.monopolyTableScreen.getRoundCounter()));
                                } else {
                                    tvProgressBarRoundTitle.setVisibility(View.GONE);
                                    tvProgressBarRoundCounter.setVisibility(View.GONE);
                                }
                                break;
                            case 1:
                                startPlayingMediaPlayer(R.raw.b_day, false);
                                gifImage.setVisibility(View.VISIBLE);
                                gifImage.setImageResource(R.drawable.bday);
                                tvProgressBarRoundTitle.setVisibility(View.GONE);
                                tvProgressBarRoundCounter.setVisibility(View.GONE);
                                break;
                            case 2:
                                startPlayingMediaPlayer(R.raw.ta_da, false);
                                gifImage.setVisibility(View.VISIBLE);
                                gifImage.setImageResource(R.drawable.celebration);
                                tvProgressBarRoundTitle.setVisibility(View.GONE);
                                tvProgressBarRoundCounter.setVisibility(View.GONE);
                                break;
                        }


                        // turnMessage is parsed as HTML, so callers must escape literal "<" or
                        // "&".
                        tvProgressBarWhoseTurn.setText(Html.fromHtml(turnMessage));
                        sb.delete(0, sb.length());

                        // The toast uses the inflated layout as its view and is centred
                        // vertically.
                        Toast toast = new Toast(context);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                    }
                });
    }

    public void updateOtherHandValue(final int pointView) {
        // The hand label is updated on the UI thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        log.info("updateOtherHandValue");

                        HandRules handRules = new HandRules(activity);
                        int totalHand = handRules.totalCardInHand(pointView);
                        StringBuilder sb = new StringBuilder();
                        sb.append(totalHand);
                        // Only point views 2 to 5 have a label. For any other value the count is
                        // computed but nothing is shown.
                        switch (pointView) {
                            case 2:
                                //tvhandofplayer2
                                Constant.monopolyTableScreen.getTvHandPlayer2().setText(sb.toString());
                                break;
                            case 3:
                                //tvhandofplayer3
                                Constant.monopolyTableScreen.getTvHandPlayer3().setText(sb.toString());
                                break;
                            case 4:
                                //tvhandofplayer4
                                Constant.monopolyTableScreen.getTvHandPlayer4().setText(sb.toString());
                                break;
                            case 5:
                                //tvhandofplayer5
                                Constant.monopolyTableScreen.getTvHandPlayer5().setText(sb.toString());
                                break;
                        }
                        sb.delete(0, sb.length());
                    }
                });
    }


    public void recyclePlayerCardIndexNo(int toPlayerPosition, int playerCardType,
                                         PlayerCardBean pcb) {
        // recycle
        log.info("recyclePlayerCardIndexNo " + playerCardType);
        switch (playerCardType) {
            case 5:
                log.info("recyclePlayerCardIndexNo PLAYER_CARD_TYPE_PROPERTY");
                log.info("playerPosition " + toPlayerPosition);

                // check if already delete
                PlayerCardBean copyPcb = PlayerCardService.findPlayerCardByKeyAndPlayerPosition(
                        pcb.getCardKey(), toPlayerPosition);
                // Positions are only compacted when the card is no longer found at this player
                // position, so calling this again after the rows are already updated changes
                // nothing.
                if (copyPcb == null) {
                    List<PlayerCardBean> properties = PlayerCardService.findProperties(toPlayerPosition);
                    if (properties != null) {
                        int index = -1;
                        int tmpPropertyPosition = -1;
                        for (PlayerCardBean tmp : properties) {
                            log.info("Before update key " + tmp.getCardKey() +
                                    " PropertyPosition " + tmp.getPropertyPosition());
                            // Compacts property positions to 0, 1, 2... while cards that shared a
                            // position keep sharing one. Example: [0, 0, 2, 3, 3] becomes [0, 0,
                            // 1, 2, 2]. Equal positions must be adjacent in the list, or one group
                            // would get two indexes.
                            if (tmpPropertyPosition != tmp.getPropertyPosition()) {
                                tmpPropertyPosition = tmp.getPropertyPosition();
                                index++;
                            }
                            // tmpPropertyPosition still holds the original value, so grouping
                            // follows the stored positions, not the rewritten ones.
                            if (tmpPropertyPosition != index) {
                                tmp.setPropertyPosition(index);
                                log.info("prepare update key " + tmp.getCardKey() +
                                        " PropertyPosition " + tmp.getPropertyPosition());

                                PlayerCardService.updatePlayerCard(tmp);
                            }
                        }
                    }
                }
                break;
            case 3:
            case 4:
            case 1:
            case 2:
                log.info("recyclePlayerCardIndexNo NOT PLAYER_CARD_TYPE_PROPERTY");
                log.info("playerPosition " + toPlayerPosition);
                List<PlayerCardBean> list = PlayerCardService.findPlayerCard(toPlayerPosition, playerCardType);
                if (list != null) {
                    updateListPlayerCard(list, pcb.getCardKey());
                    list.clear();
                }
                break;

        }
    }

    /**
     * Renumbers one player's cards after a card leaves the list. Cards before the first entry
     * whose key is 0 or equals dropCardKey keep their number. Every later card is stored with
     * number i - 1. Example: keys [10, 7, 12, 15] with dropCardKey 7 give 12 -> 1 and 15 -> 2,
     * while 10 is not written.
     */
    private List<PlayerCardBean> updateListPlayerCard(List<PlayerCardBean> list, int dropCardKey) {
        List<PlayerCardBean> listResult = null;
        if (list != null) {
            listResult = new ArrayList<PlayerCardBean>();
            boolean pastGap = false;
            for (int i = 0; i < list.size(); i++) {
                log.info("list.get(i).getCardKey() " + list.get(i).getCardKey() + " cardKey " + dropCardKey);
                // A key of 0 or the dropped key marks the gap. That entry is left out of the
                // result and sets pastGap, so every card after it gets renumbered.
                if (list.get(i).getCardKey() != 0 &&
                        list.get(i).getCardKey() != dropCardKey) {
                    PlayerCardBean pcb = (PlayerCardBean) list.get(i).clone();
                    if (pastGap) {
                        // Stores a clone with the shifted number so the list entry itself keeps
                        // its old number.
                        pcb.setNumber(i - 1);
                        log.info(" recycle key " + pcb.getCardKey() + " recycle index " + pcb.getNumber());
                        PlayerCardService.updatePlayerCard((PlayerCardBean) pcb.clone());
                    }
                    listResult.add((PlayerCardBean) pcb.clone());
                } else {
                    pastGap = true;
                }
            }
        }
        return listResult;
    }

    /**
     * Returns true when the player may go on, and false when a pending state blocks the action.
     * Every blocking branch except the last shows a warning dialog.
     */
    public boolean checkValidForNextAction(PlayerCardBean pCard) {
        log.info("checkValidWaitingPayment start pCard.getCardType() " + pCard.getCardType() +
                " pCard.getCardTypeKey() " + pCard.getCardTypeKey());
        boolean itemFound = true;
        Object askPaymentObject =
                Constant.gameMethod.getActionOption(105);
        Object waitingPaymentObject =
                Constant.gameMethod.getActionOption(106);
        // This branch must stay before the general payment branch. Otherwise a card of type 2 with
        // type key 8 would be stopped by the payment dialog instead of being played through
        // JustSayNoRules.
        if (!Constant.monopolyTableScreen.isYourTurn() && askPaymentObject != null &&
                pCard.getCardType() == 2 &&
                pCard.getCardTypeKey() == 8) {

            log.info("let it pass JUST_SAY_NO && WAITING_PAYMENT");
            JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
            justSayNoRules.useJustSayNo(pCard, null, null, null);
            itemFound = false;
        } else if (!Constant.monopolyTableScreen.isYourTurn() && askPaymentObject != null) {

            String updateAddress = (String) askPaymentObject;
            // now, it need to pay
            int amountToPay = (Integer) Constant.gameMethod.getActionOption(108);
            int event = (Integer) Constant.gameMethod.getActionOption(110);
            Object object = Constant.gameMethod.getActionOption(138);
            if (object != null) {
                // A multiplier only applies when it is above 0. Example: 3M with doubleRent 2
                // shows a total of 6M.
                int doubleRent = (Integer) object;
                if (doubleRent > 0) {
                    amountToPay *= doubleRent;
                }
            }

            // "?" is shown when no player matches the address.
            String name = "?";
            Player player = PlayerService.findPlayer(updateAddress);
            if (player != null)
                name = player.get_name();
            StringBuilder sb = new StringBuilder();
            sb.append("<b>").append(name).append("</b>").append(" is waiting your payment for ");
            sb.append("<b>").append(Constant.actionEventName(event)).append("</b>").append(". Total is ");
            sb.append("<b>").append(amountToPay).append("M").append("</b>").append(".");
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            onCreateDialog(activity, 2, null);
            sb.delete(0, sb.length());
            itemFound = false;
        } else if (waitingPaymentObject != null && ((int[]) waitingPaymentObject).length > 0) {
            log.info("checkValidWaitingPayment " + Arrays.toString((int[]) waitingPaymentObject));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((int[]) waitingPaymentObject).length; i++) {
                if (i > 0)
                    sb.append(", ").append(" ");
                String name = "?";
                Player player = PlayerService.
                        findActivePlayerByPointView(((int[]) waitingPaymentObject)[i]);
                if (player != null)
                    name = player.get_name();
                sb.append(name);
            }
            sb.insert(0, "Waiting payment from ");
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            onCreateDialog(activity, 2, null);
            sb.delete(0, sb.length());
            itemFound = false;

            // Both the waiting-payment and the approval branches stop the timer. The
            // payment-request branch does not.
            Constant.gameMethod.cancelTimer();
        } else if (Constant.gameMethod.getActionOption(124) != null ||
                Constant.gameMethod.getActionOption(139) != null ||
                Constant.gameMethod.getActionOption(150) != null) {
            StringBuilder sb = new StringBuilder();
            String name = "?";
            int selectedPlayer = 0;
            Object slyDealSelectedObject = Constant.gameMethod.getActionOption(126);
            Object forcedDealOtherSelectedObject = Constant.gameMethod.getActionOption(145);
            Object dealBreakerSelectedObject = Constant.gameMethod.getActionOption(152);
            // The first option that is set wins: 126, then 145, then 152. If none is set, the
            // lookup uses point view 0.
            if (slyDealSelectedObject != null) {
                selectedPlayer = (int) slyDealSelectedObject;
            } else if (forcedDealOtherSelectedObject != null) {
                selectedPlayer = (int) forcedDealOtherSelectedObject;
            } else if (dealBreakerSelectedObject != null) {
                selectedPlayer = (int) dealBreakerSelectedObject;
            }
            Player player =
                    PlayerService.findActivePlayerByPointView(selectedPlayer);
            if (player != null)
                name = player.get_name();
            sb.append("Waiting approval from ").append(name);
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            onCreateDialog(activity, 2, null);
            sb.delete(0, sb.length());
            itemFound = false;
            Constant.gameMethod.cancelTimer();
        } else if (Constant.monopolyTableScreen.getWhoWin() > 0) {
            itemFound = false;
        }
        return itemFound;
    }

	/*
	 * Game-flow helper that checks a played card against the current turn and the chosen play
	 * condition, and records follow-up state as action options on Constant.gameMethod. The activity
	 * and context fields are used for dialogs, rule helpers and shared preferences, so they must be
	 * set before these methods run.
	 */

    /**
     * Returns true only when the caller may finish the play straight away. False covers two cases:
     * a refusal, which shows a warning dialog, and a play handed on to a dialog, a rule helper or
     * processRent, which completes it there. Conditions 1000, 1001 and 1002 get card checks. Any
     * other condition is accepted when a local player exists. Without a local player the result is
     * always false.
     */
    public boolean checkValidity(final PlayerCardBean pCard, final int condition) {
        // The turn counter check runs before any card check, and only on the local player's turn.
        // If the value under key 100 is below 1, the hand is checked through HandRules and the
        // play is refused without recording any option. If there is no entry under key 100, this
        // check is skipped.
        if (Constant.monopolyTableScreen.isYourTurn()) {
            ActionOptionBean bean = getTurnAction(100);
            if (bean != null) {
                int countAction = bean.getActionKey();
                log.info("countAction: " + countAction);
                if (countAction < 1) {
                    HandRules hr = new HandRules(activity);
                    hr.checkHandCards(endAction(), 1, false);
                    return false;
                }
            }
        }

        boolean valid = false;
        // With no local player nothing is recorded and false is returned.
        final Player player = getLocalPlayer();
        if (player != null) {
            switch (condition) {
                case 1000:
                    switch (pCard.getCardType()) {
                        case 2:
                            switch (pCard.getCardTypeKey()) {
                                case 1:
                                    valid = true;
                                    ActionOptionBean actionOptionBean = new ActionOptionBean(107, "", 2);
                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    break;
                                case 2: //Action - Double rent, needs to be played with a rent card
                                    valid = false;
                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                    Constant.monopolyTableScreen.setDialogMessage("Double Rent needs to be played with a rent card!");
                                    onCreateDialog(activity, 2, null);
                                    break;

                                case 3: //Action - All other players are asked to pay
                                    valid = true;
                                    // These four options are stored in this order before the timer
                                    // is cancelled. The 111 entry carries "ALL" instead of a
                                    // single player address.
                                    ActionOptionBean actionAddress = new ActionOptionBean(105, player.get_address(), 0);
                                    Constant.gameMethod.setActionOption(actionAddress.clone());
                                    ActionOptionBean actionPayMoney = new ActionOptionBean(108, "", 2);
                                    Constant.gameMethod.setActionOption(actionPayMoney.clone());
                                    ActionOptionBean actionStatus = new ActionOptionBean(110, "", 3);
                                    Constant.gameMethod.setActionOption(actionStatus.clone());
                                    ActionOptionBean actionAskAll = new ActionOptionBean(111, "ALL", 0);
                                    Constant.gameMethod.setActionOption(actionAskAll.clone());
                                    Constant.gameMethod.cancelTimer();
                                    break;

                                case 4: //Action - Take a property from another player that isn't part of a full set
                                    // The card key is recorded before the target search, so it is
                                    // already set when the refusal path calls clearMapSlyDeal.
                                    ActionOptionBean slyDeal = new ActionOptionBean(124, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(slyDeal.clone());

                                    //keep name player and position of single property
                                    int[] playerIds = getActivePlayersExceptPlayerAddress(player.get_address());
                                    log.info("otherPlayers: " + Arrays.toString(playerIds));
                                    // Each candidate gets its own 125 option pairing the
                                    // opponent's point view, stored as text, with one property
                                    // position. For example, two opponents with 2 and 1 non-full
                                    // properties give three entries.
                                    for (int playerPosi : Constant.intArrayAsList(playerIds)) {
                                        Player otherPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                                        if (otherPlayer != null) {
                                            List<Integer> propPositionSelected = PlayerCardService.findNotFullPropertyPosition(otherPlayer.getIndexPosition());
                                            if (propPositionSelected != null && propPositionSelected.size() > 0) {
                                                for (int propPosition : propPositionSelected) {
                                                    ActionOptionBean selectId = new ActionOptionBean(125, String.valueOf(playerPosi), propPosition);
                                                    Constant.gameMethod.setActionOption(selectId.clone());
                                                }
                                            }
                                        }
                                    }

                                    // No 125 entry means no opponent holds a non-full set, so the
                                    // card is refused.
                                    if (Constant.gameMethod.getActionOption(125) == null) {
                                        valid = false;
                                        SlyDealRules sdr = new SlyDealRules(activity);
                                        sdr.clearMapSlyDeal();

                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("This action card can not be used there is no non-full set of property available in other players!");
                                        onCreateDialog(activity, 2, null);
                                    } else {
                                        valid = true;
                                    }
                                    break;

                                case 5: //Action - One other player is asked to pay
                                    // This case always returns false. With exactly one opponent
                                    // the payment request is sent at once. Otherwise a
                                    // player-choice dialog (code 5) under confirmation code 2
                                    // finishes the play.
                                    int[] otherPlayers = getActivePlayersExceptPlayerAddress(player.get_address());
                                    log.info("otherPlayers: " + Arrays.toString(otherPlayers));
                                    List<Integer> oPlayers = Constant.intArrayAsList(otherPlayers);

                                    ActionOptionBean actionOptionCard = new ActionOptionBean(123, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(actionOptionCard.clone());

                                    ActionOptionBean actionPlayer = new ActionOptionBean(105, player.get_address(), 0);
                                    Constant.gameMethod.setActionOption(actionPlayer.clone());

                                    ActionOptionBean actionDebtMoney = new ActionOptionBean(108, "", 5);
                                    Constant.gameMethod.setActionOption(actionDebtMoney.clone());

                                    ActionOptionBean actionBirthdayPaymentMoney = new ActionOptionBean(110, "", 5);
                                    Constant.gameMethod.setActionOption(actionBirthdayPaymentMoney.clone());
                                    if (oPlayers.size() == 1) {
                                        // If the single opponent is not found, no 111 option is
                                        // written and no request is sent.
                                        Player oPlayer = PlayerService.findActivePlayerByPointView(oPlayers.get(0));
                                        if (oPlayer != null) {
                                            String address = oPlayer.get_address();
                                            ActionOptionBean actionAskPayMoney = new ActionOptionBean(111, address, 0);
                                            Constant.gameMethod.setActionOption(actionAskPayMoney.clone());
                                            debtCollectorAskOnePlayerToPay();
                                        }
                                    } else {
                                        Constant.monopolyTableScreen.setConfirmationCode(2);
                                        onCreateDialog(5, oPlayers, (PlayerCardBean) pCard.clone(), null, false);
                                    }
                                    // Written on every path of this case, after the request or
                                    // dialog.
                                    ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(actionDraft.clone());
                                    valid = false;
                                    break;

                                case 6: //Action - House, only on a full set
                                    // Candidates are the player's full sets without a house. One
                                    // candidate is handled directly; several open a choice dialog
                                    // (code 3). valid stays false either way, because
                                    // processMultiHouseOrHotel places the card.
                                    List<Integer> listPropPosition = PlayerCardService.findFullPropertyPositionWithoutHouse(player.getIndexPosition());
                                    if (listPropPosition != null && listPropPosition.size() > 0) {
                                        valid = false;
                                        if (listPropPosition.size() == 1) {
                                            processMultiHouseOrHotel(pCard, listPropPosition.get(0), player.getIndexPosition(), false);
                                        } else {
                                            onCreateDialog(3, listPropPosition, (PlayerCardBean) pCard.clone(), null, false);
                                        }
                                        ActionOptionBean actionDraftHouse = new ActionOptionBean(174, "false", 0);
                                        Constant.gameMethod.setActionOption(actionDraftHouse.clone());
                                    } else {
                                        valid = false;
                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("House action card can only be used if the is full set of property (Not for Railroad and Utility)!");
                                        onCreateDialog(activity, 2, null);
                                    }
                                    break;

                                case 9: //Action - Hotel, only on a full set with house
                                    // Follows the house case, with candidates taken from
                                    // findFullPropertyPositionWithoutHotel.
                                    List<Integer> listHotelPos = PlayerCardService.findFullPropertyPositionWithoutHotel(1);
                                    if (listHotelPos != null && listHotelPos.size() > 0) {
                                        valid = false;
                                        if (listHotelPos.size() == 1) {
                                            processMultiHouseOrHotel(pCard, listHotelPos.get(0), player.getIndexPosition(), false);
                                        } else {
                                            onCreateDialog(3, listHotelPos, (PlayerCardBean) pCard.clone(), null, false);
                                        }
                                        ActionOptionBean actionDraftHotel = new ActionOptionBean(174, "false", 0);
                                        Constant.gameMethod.setActionOption(actionDraftHotel.clone());
                                    } else {
                                        valid = false;
                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("Hotel action card can only be used if the is full set of property with house!");
                                        onCreateDialog(activity, 2, null);
                                    }
                                    break;

                                case 8: //Action Just say no
                                    JustSayNoRules jsn = new JustSayNoRules(activity);
                                    // The result is whatever justSayNoWarning returns.
                                    valid = jsn.justSayNoWarning();
                                    break;

                                case 7: //Action - Take a property from another player that isn't part of a full set and give them one of your properties
                                    ActionOptionBean actionForcedDeal = new ActionOptionBean(139, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(actionForcedDeal.clone());
                                    // The player's own non-full sets are checked first, so
                                    // opponents are only scanned when there is something to give
                                    // in exchange.
                                    List<Integer> myPropPositionList = PlayerCardService.findNotFullPropertyPosition(player.getIndexPosition());
                                    if (myPropPositionList != null && myPropPositionList.size() > 0) {
                                        int[] pIds = getActivePlayersExceptPlayerAddress(player.get_address());
                                        log.info("otherPlayers: " + Arrays.toString(pIds));
                                        List<Integer> pPlayers = Constant.intArrayAsList(pIds);
                                        // Old 141 entries are cleared before refilling, so stale
                                        // targets from an earlier play cannot satisfy the null
                                        // check below.
                                        Constant.gameMethod.deleteActionOption(141);
                                        for (int playerPosi : pPlayers) {
                                            Player oPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                                            if (oPlayer != null) {
                                                List<Integer> propPositionOther = PlayerCardService.findNotFullPropertyPosition(oPlayer.getIndexPosition());
                                                if (propPositionOther != null && propPositionOther.size() > 0) {
                                                    for (int i : propPositionOther) {
                                                        ActionOptionBean selectId = new ActionOptionBean(141, String.valueOf(playerPosi), i);
                                                        Constant.gameMethod.setActionOption(selectId.clone());
                                                    }
                                                }
                                            }
                                        }

                                        if (Constant.gameMethod.getActionOption(141) == null) {
                                            valid = false;
                                            ForcedDealRules fdr = new ForcedDealRules(activity);
                                            fdr.clearMapForcedDeal();

                                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                                            Constant.monopolyTableScreen.setDialogMessage("This action card can not be used, there is no non-full set of property available in other players!");
                                            onCreateDialog(activity, 2, null);
                                        } else {
                                            // Old 140 entries are cleared the same way. Then one
                                            // 140 option is stored per own non-full property
                                            // position, followed by 144 with the player's point
                                            // view.
                                            Constant.gameMethod.deleteActionOption(140);
                                            for (int i : myPropPositionList) {
                                                ActionOptionBean selectId = new ActionOptionBean(140, "", i);
                                                Constant.gameMethod.setActionOption(selectId.clone());
                                            }
                                            ActionOptionBean actionPlayerId = new ActionOptionBean(144, "", player.getPlayerPointView());
                                            Constant.gameMethod.setActionOption(actionPlayerId.clone());
                                            valid = true;
                                        }
                                    } else {
                                        valid = false;
                                        ForcedDealRules fdr = new ForcedDealRules(activity);
                                        fdr.clearMapForcedDeal();

                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("This action card can not be used. There is no non-full set of property available!");
                                        onCreateDialog(activity, 2, null);
                                    }

                                    break;

                                case 10: //Action - Take a full set of properties from another player
                                    ActionOptionBean actionDealBreaker = new ActionOptionBean(150, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(actionDealBreaker.clone());
                                    int[] playersId = getActivePlayersExceptPlayerAddress(player.get_address());
                                    log.info("otherPlayers: " + Arrays.toString(playersId));
                                    List<Integer> myPlayers = Constant.intArrayAsList(playersId);
                                    // Old 151 entries are cleared before refilling, so only
                                    // opponents' current full sets count toward the check below.
                                    Constant.gameMethod.deleteActionOption(151);
                                    for (int playerPosi : myPlayers) {
                                        Player oPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                                        if (oPlayer != null) {
                                            List<Integer> fullPropPosition = PlayerCardService.findFullPropertyPosition(oPlayer.getIndexPosition());
                                            if (fullPropPosition != null && fullPropPosition.size() > 0) {
                                                for (int i : fullPropPosition) {
                                                    ActionOptionBean selectId = new ActionOptionBean(151, String.valueOf(playerPosi), i);
                                                    Constant.gameMethod.setActionOption(selectId.clone());
                                                }
                                            }
                                        }
                                    }

                                    if (Constant.gameMethod.getActionOption(151) == null) {
                                        valid = false;
                                        DealBreakerRules dbr = new DealBreakerRules(activity);
                                        dbr.clearMapDealBreaker();
                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("This action card can not be used there is no full set of property available in other players!");
                                        onCreateDialog(activity, 2, null);
                                    } else {
                                        valid = true;
                                    }
                                    break;

                                default:
                                    valid = true;
                                    break;
                            }
                            break;

                        case 3: //Rent card
                            valid = false;
                            // Collects the property positions rent can be charged on. It stays
                            // empty if nothing matches.
                            List<Integer> propPositionList = new ArrayList<>();
                            // Per the log, key 6 is the wild rent. It takes every property
                            // position the player owns, so any owned property qualifies.
                            if (pCard.getCardTypeKey() == 6) {
                                log.info("wild rent: " + pCard.getCardTypeKey());
                                int[] otherPlayers = getActivePlayersExceptPlayerAddress(player.get_address());
                                log.info("otherPlayers: " + Arrays.toString(otherPlayers));
                                List<Integer> listOtherPlayers = Constant.intArrayAsList(otherPlayers);
                                if (pCard.getCardTypeKey() == 6) {
                                    List<PlayerCardBean> propPosList = PlayerCardService.findListOfPropertyPosition(player.getIndexPosition());
                                    if (propPosList != null && propPosList.size() > 0) {
                                        for (PlayerCardBean pcb : propPosList) {
                                            propPositionList.add(pcb.getPropertyPosition());
                                        }
                                    }
                                }
                                // Needs at least one property and one opponent. With one opponent
                                // the target address is recorded and rent is processed now. With
                                // more, a dialog (code 1) under confirmation code 1 takes over.
                                if (propPositionList.size() > 0 && listOtherPlayers.size() > 0) {
                                    if (listOtherPlayers.size() == 1) {
                                        Player oPlayer = PlayerService.findActivePlayerByPointView(listOtherPlayers.get(0));
                                        if (oPlayer != null) {
                                            ActionOptionBean actionMrkPayAddress = new ActionOptionBean(111, oPlayer.get_address(), 0);
                                            Constant.gameMethod.setActionOption(actionMrkPayAddress.clone());
                                        }
                                        processRent(propPositionList, (PlayerCardBean) pCard.clone());
                                    } else {
                                        Constant.monopolyTableScreen.setConfirmationCode(1);
                                        onCreateDialog(1, listOtherPlayers, (PlayerCardBean) pCard.clone(), propPositionList, false);
                                    }
                                    ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(actionDraft.clone());
                                } else {
                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                    Constant.monopolyTableScreen.setDialogMessage("Properties you own not in one of these colours!");
                                    onCreateDialog(activity, 2, null);
                                }
                            } else {
                                // Colour rent gathers positions for every property key linked to
                                // the card's rent colour. processRent is called even when the list
                                // is empty, and no warning is shown here.
                                log.info("pCard.getCardTypeKey(): " + pCard.getCardTypeKey());
                                List<RentLinkBean> rl = RentColorService.findRentColor(pCard.getCardTypeKey());
                                if (rl != null && rl.size() > 0) {
                                    for (RentLinkBean r : rl) {
                                        log.info("r.getKey(): " + r.getKey() + " r.getPropertyKey(): " + r.getPropertyKey());
                                        List<Integer> l = PlayerCardService.findPropertyPosition(1, r.getPropertyKey());
                                        if (l != null && l.size() > 0) {
                                            propPositionList.addAll(l);
                                        }
                                    }
                                }
                                log.info("propPositionList.size(): " + propPositionList.size());
                                processRent(propPositionList, (PlayerCardBean) pCard.clone());
                                ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                Constant.gameMethod.setActionOption(actionDraft.clone());
                            }
                            break;
                        default:
                            valid = true;
                            break;
                    }
                    break;

                case 1001:
                    // Only the multi-colour property wildcard (type 5, key 8) goes to the colour
                    // choice dialog. Every other card is accepted.
                    switch (pCard.getCardType()) {
                        case 5:
                            switch (pCard.getCardTypeKey()) {
                                case 8: //Property wildcard multi-color
                                    valid = false;
                                    PropertyRules pr = new PropertyRules(activity);
                                    pr.dialogMultiColorWildcard((PlayerCardBean) pCard.clone());

                                    ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(actionDraft.clone());
                                    break;

                                default:
                                    valid = true;
                                    break;
                            }
                            break;
                        default:
                            valid = true;
                            break;
                    }
                    break;

                case 1002: //Put into bank
                    // Only the multi-colour property wildcard is refused for the bank. Every other
                    // card is accepted.
                    switch (pCard.getCardType()) {
                        case 5:
                            switch (pCard.getCardTypeKey()) {
                                case 8: //Property wildcard multi-color
                                    valid = false;
                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                    Constant.monopolyTableScreen.setDialogMessage("Property Wildcard Multi-Color is not allowed to put into bank");
                                    onCreateDialog(activity, 2, null);
                                    break;

                                default:
                                    valid = true;
                                    break;
                            }
                            break;
                        default:
                            valid = true;
                            break;
                    }
                    break;

                default:
                    valid = true;
                    break;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns the point views of all active players except the one with this address, ordered by
     * ascending index position. The array is empty when no other player is active. The list from
     * findAllActivePlayers is sorted in place. Example: players at index positions 2, 0 and 1,
     * with the given address at 0, give the point views of 1 then 2.
     */
    public int[] getActivePlayersExceptPlayerAddress(final String address) {
        int[] array = {};
        List<Player> players = PlayerService.findAllActivePlayers();
        Collections.sort(players, new Comparator<Player>() {
            @Override
            public int compare(Player p1, Player p2) {
                return p1.getIndexPosition() - p2.getIndexPosition();
            }
        });
        log.info("players.size() " + players.size());

        for (int i = 0; i < players.size(); i++) {
            // Every active player's address must be non-null, since equals is called on it.
            if (!players.get(i).get_address().equals(address)) {
                int v = players.get(i).getPlayerPointView();
                // The array grows by one element per matching player.
                array = Constant.addElement(array, v);
            }
        }
        return array;
    }

    /**
     * Sends the payment request for the card stored under option 123 and removes that option. The
     * stored value is cast to PlayerCardBean, so anything else under 123 throws
     * ClassCastException. With no 123 entry, only the confirmation code is reset.
     */
    public void debtCollectorAskOnePlayerToPay() {
        // Reset on every call, including when nothing is sent.
        Constant.monopolyTableScreen.setConfirmationCode(0);
        PlayerCardBean pCard = null;
        Object object = Constant.gameMethod.getActionOption(123);
        if (object != null) {
            pCard = (PlayerCardBean) object;
            Constant.gameMethod.deleteActionOption(123);
        }
        if (pCard != null) {
            ActionOptionBean conditions = new ActionOptionBean(173, "", 0);
            Constant.gameMethod.setActionOption(conditions.clone());
            Constant.gameMethod.cancelTimer();

            // card key and number of the played card, sent as JSON
            List<int[]> arrayList = new ArrayList<>();
            // A one-element list, which Gson writes as a nested array. For example, card key 42
            // with number 3 becomes [[42,3]].
            int[] array = {pCard.getCardKey(), pCard.getNumber()};
            arrayList.add(array);
            // The in-progress flag is set, and the turn action under key 100 is updated with -1,
            // before the request is started.
            SaveSharedPreference.setPrefInProgress(context, true);
            setTurnAction(100, getTurnAction(100), -1);
            AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(activity);
            // The first task argument is the text "103" and the second is the JSON payload.
            asyncTaskRunner.execute(String.valueOf(103), Constant.monopolyTableScreen.getGson().toJson(arrayList));
        }
    }


	/*
	 * Builds the game's popup dialogs and registers each one as the table screen's single popup.
	 * Choices made in them are kept as numbered action options on Constant.gameMethod.
	 */



    // Builds the popup dialog selected by id and wires its buttons to the game actions.
    public Dialog onCreateDialog(int id, List<Integer> list, PlayerCardBean pCard, List<Integer> propPositionList, boolean isMessy) {

        // Dialogs for ids 17 to 21 are built, shown and wired here. For the other ids, the dialog
        // is whatever setPopupDialogPropList or setPopupDialogPlayerList returns, and it is not
        // shown here. The return value is always the table screen's popup after the switch.
        log.info("onCreateDialog " + id);

        String titleDialog;
        PropertyRules propertyRules = new PropertyRules(activity);
        switch(id) {
            case 0:
                // Each property-list case passes its own trailing number (10, 11, 12, 13, 14, 16
                // to 20). Apart from the title, that number is the only argument that tells these
                // flows apart, so keep the numbers unique.
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList("Choose Property to Charge Rent", false, list, pCard, 10, isMessy));
                break;
            case 1:
            case 5:
            case 6:
            case 12:
            case 15:
                // Maps the dialog id to the player-list kind: 1→1, 5→2, 6→3, 12→4, 15→5. The outer
                // cases guarantee exactly one match, so idC never stays 0.
                int idC = 0;
                String titlePlayer = "Choose Player";
                switch (id){
                    case 1:
                        idC = 1;
                        titlePlayer += " For Rent";
                        break;
                    case 5:
                        idC = 2;
                        titlePlayer += " To Pay Debt";
                        break;
                    case 6:
                        idC = 3;
                        titlePlayer += " For Sly Deal";
                        break;
                    case 12:
                        idC = 4;
                        titlePlayer += " to Swap";
                        break;
                    case 15:
                        idC = 5;
                        titlePlayer += " For Deal Breaker";
                        break;
                }
                Constant.monopolyTableScreen.setPopupDialog(setPopupDialogPlayerList(titlePlayer, false, list, pCard, propPositionList, idC));
                break;
            case 3:
                titleDialog = null;
                if (pCard != null){
                    // Only card type 2 with type key 6 or 9 adds "For House" or "For Hotel". A
                    // null pCard or any other card gives plain "Choose Property".
                    if (pCard.getCardType() == 2 && pCard.getCardTypeKey() == 6){
                        titleDialog = "House";
                    } else if (pCard.getCardType() == 2 && pCard.getCardTypeKey() == 9){
                        titleDialog = "Hotel";
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Choose Property");
                if (titleDialog != null) {
                    sb.append(" For ").append(titleDialog);
                }
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 12, isMessy));
                break;
            case 4:
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose Property For Property Wildcard");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 11, isMessy));
                break;
            case 7:
                // Option 126 must hold the selected player's point-view index before ids 7 and 8.
                // Ids 13 and 14 read 145 and id 16 reads 152. A missing value makes the (int) cast
                // throw.
                int playSelected = (int) Constant.gameMethod.getActionOption(126);
                String pName = "?";
                Player player = PlayerService.findActivePlayerByPointView(playSelected);
                // An unmatched index leaves "?" as the name. For example, the title becomes
                // "Choose ?'s Property".
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 13, isMessy));
                break;
            case 8:
                playSelected = (int) Constant.gameMethod.getActionOption(126);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property Card");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 14, isMessy));
                break;
            case 10:
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList("Choose Your Property to Swap", false, list, pCard, 16, isMessy));
                break;
            case 11:
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList("Choose Your Property Card to Swap", false, list, pCard, 17, isMessy));
                break;
            case 13:
                playSelected = (int) Constant.gameMethod.getActionOption(145);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property to Swap with");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 18, isMessy));
                break;
            case 14:
                playSelected = (int) Constant.gameMethod.getActionOption(145);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property card to Swap with");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 19, isMessy));
                break;
            case 16:
                playSelected = (int) Constant.gameMethod.getActionOption(152);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Full Property Set");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 20, isMessy));
                break;
            case 17:
                log.info("POP_DIALOG_BANK_MONEY");
                final BankRules bankRules = new BankRules(activity);
                final PaymentRules paymentRules = new PaymentRules(activity);
                LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layout = R.layout.popup_dialog_money;

                final View layoutView = factory.inflate(layout, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView title = (TextView) layoutView.findViewById(R.id.text1);

                GridView gridview = (GridView) layoutView.findViewById(R.id.gridview);

                // For example, cards worth 2M and 5M give the title "Your Money: 7M".
                int total = PlayerCardService.findTotalMoneyValue(1);

                sb = new StringBuilder();
                sb.append("Your Money: ").append(total).append("M");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                log.info("titleM " + titleDialog);
                title.setText(titleDialog);

                TextView text2 = (TextView) layoutView.findViewById(R.id.text2);
                // Computed once when the dialog opens. The listeners capture this value, so later
                // state changes do not alter the amount shown in the warning or passed to
                // processPayment.
                final int TOTAL_PAY = paymentRules.paymentViaBankDialog(text2);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setView(layoutView);

                /* get Dialog out from builder2 */
                final Dialog dialog = builder2.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialog);

                Button okButton = (Button) layoutView.findViewById(R.id.positiveButton);
                Button cancelButton = (Button) layoutView.findViewById(R.id.negativeButton);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialog.dismiss();
                        Constant.gameMethod.deleteActionOption(167);
                        bankRules.removeMoneyLayoutForPayment();

                        Player p = null;
                        Object object = Constant.gameMethod.getActionOption(105);
                        if (object != null){
                            p = PlayerService.findPlayer((String) object);
                        }
                        if (p != null){
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(p.get_name()).append("</b>")
                                    .append(" ask you to pay total ").append("<b>").append(TOTAL_PAY).append("M").append("</b>").append(" for ")
                                    .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                    .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                            sb.delete(0, sb.length());
                            // Title and message are set first; then the warning popup is reopened
                            // through the overload that takes the activity. If option 105 names no
                            // player, nothing is reopened after cancel.
                            onCreateDialog(activity, 2, null);
                        }
                    }
                });

                // Option 167 drives the starting button state here; case 21 uses option 169
                // instead. With no entry, the positive button is labelled cancel, but it still
                // runs the OK listener below.
                if (Constant.gameMethod.getActionOption(167) != null){
                    okButton.setText(context.getResources().getString(R.string.ok));
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    okButton.setText(context.getResources().getString(R.string.cancel));
                    cancelButton.setVisibility(View.GONE);
                }

                gridview.setAdapter(new PopupMoneyAdapter(activity, list, text2, okButton, cancelButton));
                // Non-cancelable, so back presses and outside taps cannot close the dialog.
                // Closing always goes through a button listener that does the option cleanup.
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses both the table screen's current popup and this instance, which
                        // differ if another popup was registered after this one.
                        Constant.gameMethod.dismissPopUpDialog();
                        dialog.dismiss();
                        // Payment is processed only when checkAction(105) returns 105; otherwise
                        // the dialog just closes.
                        if (Constant.gameMethod.checkAction(105) == 105) {
                            paymentRules.processPayment(TOTAL_PAY);
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 18:
                log.info("POP_DIALOG_PAYMENT_CONFIRMATION");
                LayoutInflater factoryConfirmation = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layoutViewConfirmation = factoryConfirmation.inflate(R.layout.popup_dialog_money, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView titleConfimation = (TextView) layoutViewConfirmation.findViewById(R.id.text1);

                GridView gridviewConfirmation = (GridView) layoutViewConfirmation.findViewById(R.id.gridview);

                int totalMoney = PlayerCardService.findTotalMoneyValue(1);
                int totalPropV = PlayerCardService.findTotalPropertyValue(1);

                sb = new StringBuilder();
                // Money and property values are summed. For example, 5M money plus 8M property
                // shows "Your total asset value: 13M".
                sb.append("Your total asset value: ").append(totalMoney + totalPropV).append("M");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                log.info("titleM " + titleDialog);
                titleConfimation.setText(titleDialog);

                TextView textConfimation2 = (TextView) layoutViewConfirmation.findViewById(R.id.text2);
                String payToPlayerAddressConfirmation = null;
                Object object = Constant.gameMethod.getActionOption(105);
                if (object != null){
                    payToPlayerAddressConfirmation = (String) object;
                }

                // A final copy is needed because payToPlayerAddressConfirmation is assigned twice.
                // Only an effectively final local can be captured by the listeners below.
                final String payToPlayerConfirmation = payToPlayerAddressConfirmation;

                final PaymentRules paymentConfRules = new PaymentRules(activity);
                final int TOTAL_PAY_CONFIRMATION = paymentConfRules.paymentConfirmationDialog(textConfimation2);

                AlertDialog.Builder builder2Confirmation = new AlertDialog.Builder(activity);
                builder2Confirmation.setView(layoutViewConfirmation);

                /* get Dialog out from builder2Confirmation */
                final Dialog dialogConfirmation = builder2Confirmation.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogConfirmation);

                // This adapter gets no buttons, so the grid cannot change the button labels or
                // visibility.
                gridviewConfirmation.setAdapter(new PopupPaymentConfirmation(activity, list));
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                final int totPayConfirmation = TOTAL_PAY_CONFIRMATION;

                Button okButtonConfirmation = (Button) layoutViewConfirmation.findViewById(R.id.positiveButton);
                okButtonConfirmation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogConfirmation.dismiss();
                        // With no connection, payment is not sent. Options 169 and 167 are cleared
                        // and the request warning is shown again so the user can pick a payment
                        // again.
                        if (!Constant.gameMethod.isConnected()){
                            Constant.gameMethod.customToast(null, null, null,"Lost Connection. Try again!!!", false);
                            Constant.gameMethod.deleteActionOption(169);
                            Constant.gameMethod.deleteActionOption(167);
                            Player p = PlayerService.findPlayer(payToPlayerConfirmation);
                            if (p != null){
                                Constant.monopolyTableScreen.setDialogTitle("Warning");
                                StringBuilder sb = new StringBuilder();
                                sb.append("<b>").append(p.get_name()).append("</b>")
                                        .append(" ask you to pay total ").append("<b>").append(totPayConfirmation).append("M").append("</b>").append(" for ")
                                        .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                        .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                                Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                                sb.delete(0, sb.length());
                                onCreateDialog(activity, 2, null);
                            }
                        } else {
                            paymentConfRules.updatePayment(payToPlayerConfirmation);
                        }
                    }
                });

                final Button cancelButtonConfirmation = (Button) layoutViewConfirmation.findViewById(R.id.negativeButton);
                // Unlike cases 17 and 21, cancel is always visible here, whatever the action
                // options hold.
                cancelButtonConfirmation.setVisibility(View.VISIBLE);

                cancelButtonConfirmation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogConfirmation.dismiss();
                        Constant.gameMethod.deleteActionOption(169);
                        Constant.gameMethod.deleteActionOption(167);

                        Player p = PlayerService.findPlayer(payToPlayerConfirmation);
                        if (p != null){
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(p.get_name()).append("</b>")
                                    .append(" ask you to pay total ").append("<b>").append(totPayConfirmation).append("M").append("</b>").append(" for ")
                                    .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                    .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                            sb.delete(0, sb.length());
                            onCreateDialog(activity, 2, null);
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 20:
                log.info("POP_DIALOG_DOUBLE_RENT");
                LayoutInflater factoryRent = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layoutViewRent = factoryRent.inflate(R.layout.popup_dialog_money, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView titleRent = (TextView) layoutViewRent.findViewById(R.id.text1);

                GridView gridviewRent = (GridView) layoutViewRent.findViewById(R.id.gridview);

                sb = new StringBuilder();
                sb.append("Click to use double rent card");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                titleRent.setText(titleDialog);

                TextView textInfo = (TextView) layoutViewRent.findViewById(R.id.text2);

                AlertDialog.Builder builder2Rent = new AlertDialog.Builder(activity);
                builder2Rent.setView(layoutViewRent);

                /* get Dialog out from builder2Rent */
                final Dialog dialogRent = builder2Rent.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogRent);

                final DeckRules deckRules = new DeckRules(activity);
                final Button yesRentButton = (Button) layoutViewRent.findViewById(R.id.positiveButton);
                final Button noRentButton = (Button) layoutViewRent.findViewById(R.id.negativeButton);

                // Declining still clears both 167 and 132, so no earlier double-rent choice
                // carries into the confirmation. After that it continues exactly like the yes
                // button.
                noRentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogRent.dismiss();
                        Constant.gameMethod.deleteActionOption(167);
                        Constant.gameMethod.deleteActionOption(132);

                        // Code 0 means no confirmation is pending, so the hand goes straight to
                        // processHandToDeck2. Otherwise the flow moves on to the deal confirmation
                        // dialog (id 19) with a clone of pCard.
                        if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                            deckRules.processHandToDeck2();
                        } else {
                            if (pCard != null) {
                                // pCard is captured by these anonymous listeners, so it must stay
                                // effectively final; assigning it anywhere in this method would
                                // stop this code from compiling. When the confirmation code is
                                // non-zero and pCard is null, neither button of the double-rent
                                // dialog continues the flow.
                                Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                            }
                        }
                    }
                });

                // With option 167 present, the positive button reads "yes" and the negative one is
                // shown. Without it, the positive button reads "no" and is the only button. Both
                // buttons receive the adapter and may change later.
                if (Constant.gameMethod.getActionOption(167) != null){
                    yesRentButton.setText(context.getResources().getString(R.string.yes));
                    noRentButton.setVisibility(View.VISIBLE);
                } else {
                    yesRentButton.setText(context.getResources().getString(R.string.no));
                    noRentButton.setVisibility(View.GONE);
                }

                gridviewRent.setAdapter(new PopupDoubleRentAdapter(activity, list, textInfo, yesRentButton, noRentButton));
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                yesRentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogRent.dismiss();
                        Object tampung = Constant.gameMethod.getActionOption(167);
                        if (tampung != null) {
                            // Option 167 must hold a list of Integer keys. The raw cast means any
                            // other element type fails only when the loop unboxes it.
                            List<Integer> tampungList = (List) tampung;
                            for (int key : tampungList) {
                                // Each selected key becomes its own option 132 entry. Option 167
                                // is removed only after all of them are stored, so a key list that
                                // is present but empty just clears 167.
                                ActionOptionBean actionOptionBean = new ActionOptionBean(132, "", key);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                            Constant.gameMethod.deleteActionOption(167);
                        }

                        if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                            deckRules.processHandToDeck2();
                        } else {
                            if (pCard != null) {
                                Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                            }
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 21:
                log.info("POP_DIALOG_PROPERTY_PAYMENT");
                LayoutInflater factoryProp = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layoutViewProp = factoryProp.inflate(R.layout.popup_dialog_money, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView titleProp = (TextView) layoutViewProp.findViewById(R.id.text1);

                GridView gridviewProp = (GridView) layoutViewProp.findViewById(R.id.gridview);

                // Only property value is shown. For example, properties worth 3M and 4M give
                // "Total of your property value: 7M".
                int totalProp = PlayerCardService.findTotalPropertyValue(1);

                sb = new StringBuilder();
                sb.append("Total of your property value: ").append(totalProp).append("M");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                log.info("titleM " + titleDialog);
                titleProp.setText(titleDialog);

                TextView textPay = (TextView) layoutViewProp.findViewById(R.id.text2);

                final PaymentRules paymentRulesProp = new PaymentRules(activity);
                // Uses the same amount calculation as the bank-money dialog (case 17).
                final int TOTAL_PAY_PROP = paymentRulesProp.paymentViaBankDialog(textPay);

                AlertDialog.Builder builder2Prop = new AlertDialog.Builder(activity);
                builder2Prop.setView(layoutViewProp);

                /* get Dialog out from builder2Prop */
                final Dialog dialogProp = builder2Prop.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogProp);

                final Button okButtonPay = (Button) layoutViewProp.findViewById(R.id.positiveButton);
                final Button cancelButtonPay = (Button) layoutViewProp.findViewById(R.id.negativeButton);

                cancelButtonPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogProp.dismiss();
                        Constant.gameMethod.deleteActionOption(169);

                        Player p = null;
                        Object object = Constant.gameMethod.getActionOption(105);
                        if (object != null){
                            p = PlayerService.findPlayer((String) object);
                        }
                        if (p != null){
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(p.get_name()).append("</b>")
                                    .append(" ask you to pay total ").append("<b>").append(TOTAL_PAY_PROP).append("M").append("</b>").append(" for ")
                                    .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                    .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                            sb.delete(0, sb.length());
                            onCreateDialog(activity, 2, null);
                        }
                    }
                });

                // Property payment keys its buttons on option 169, and its cancel clears only 169.
                // Case 17 uses 167 for both.
                if (Constant.gameMethod.getActionOption(169) != null){
                    okButtonPay.setText(context.getResources().getString(R.string.ok));
                    cancelButtonPay.setVisibility(View.VISIBLE);
                } else {
                    okButtonPay.setText(context.getResources().getString(R.string.cancel));
                    cancelButtonPay.setVisibility(View.GONE);
                }

                gridviewProp.setAdapter(new PopupPropertyPaymentAdapter(activity, list, textPay, okButtonPay, cancelButtonPay));
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                okButtonPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogProp.dismiss();
                        if (Constant.gameMethod.checkAction(105) == 105) {
                            paymentRulesProp.processPayment(TOTAL_PAY_PROP);
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 19:
                log.info("POP_DIALOG_DEAL_CONFIRMATION");
                LayoutInflater factoryDealConf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View dealConfView = factoryDealConf.inflate(R.layout.popup_ask_permission, (ViewGroup) activity.findViewById(R.id.layout_root));
                AlertDialog.Builder buildDealConf = new AlertDialog.Builder(activity);

                List<PlayerCardBean> beanList1 = null;
                List<PlayerCardBean> beanList2 = null;

                sb = new StringBuilder();
                int amountToPay = 0;
                // The confirmation code picks the message and preview cards: 1 rent, 2 debt
                // collection, 3 Sly Deal, 4 forced deal, 5 Deal Breaker, 6 put to bank. Every code
                // clones pCard, so id 19 needs a non-null pCard. Any other code leaves the message
                // empty and shows no cards.
                switch (Constant.monopolyTableScreen.getConfirmationCode()){
                    case 1:
                        Object whoPayObject = Constant.gameMethod.getActionOption(111);
                        if (whoPayObject != null) {
                            object = Constant.gameMethod.getActionOption(108);
                            if (object != null) {
                                amountToPay = (int) object;
                            }
                            Player p = PlayerService.findPlayer((String) whoPayObject);
                            if (p != null) {
                                // When option 111 names no player, the message asks to charge
                                // without a name. When option 111 is absent, the message stays
                                // empty.
                                sb.append("Are you sure choose ").append(p.get_name()).append(" to pay ").append(amountToPay).append("M").append(" for ").append(Constant.actionEventName(11));
                            } else {
                                sb.append("Are you sure to charge ").append(amountToPay).append("M").append(" for ").append(Constant.actionEventName(11));
                            }
                        }

                        /* check double rent card */
                        object = Constant.gameMethod.getActionOption(132);
                        // Option 132 is read here as a list of cards, and the first entry must
                        // exist when the option is set.
                        if (object != null){
                            beanList2 = (List<PlayerCardBean>) object;
                            PlayerCardBean pcb = beanList2.get(0);
                            pcb = (PlayerCardBean) pcb.clone();
                            if (pcb.getCardType() == 2 && pcb.getCardTypeKey() == 2){
                                // Needs a non-null pCard. Option 137 is set from the card being
                                // played, not from the double-rent entry.
                                ActionOptionBean actionOptionBean = new ActionOptionBean(137, "", pCard.getCardKey());
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                if (amountToPay > 0){
                                    // Doubles once per entry in option 132. For example, 3M with
                                    // two entries shows (3 * 2) * 2 = 12M. Only the first entry's
                                    // type (card type 2, key 2) is checked. The text is added only
                                    // when the amount is above 0.
                                    sb.append(". You double the rent to ").append((amountToPay * 2) * beanList2.size()).append("M");
                                }
                            }
                        }

                        object = Constant.gameMethod.getActionOption(160);
                        if (object != null){
                            // Option 160 is a property position looked up for player position 1.
                            beanList1 = PlayerCardService.findPropertyByPropertyPosition(1, (int) object);
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, beanList2, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 2:
                        whoPayObject = Constant.gameMethod.getActionOption(111);
                        if (whoPayObject != null) {
                            object = Constant.gameMethod.getActionOption(108);
                            if (object != null) {
                                amountToPay = (int) object;
                            }
                            Player p = PlayerService.findPlayer((String) whoPayObject);
                            if (p != null) {
                                sb.append("Are you sure choose ").append(p.get_name()).append(" to pay ").append(amountToPay).append("M").append(" for ").append(Constant.actionEventName(5));
                            }
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, null, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 3:
                        // The name prefix is added only while option 124 is set. The looked-up
                        // player is then used without a null check.
                        if (Constant.gameMethod.getActionOption(124) != null) {
                            Player p = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(126));
                            sb.append("Are you sure choose ").append(p.get_name()).append(" for ").append(Constant.actionEventName(4));
                        }
                        // Option 130 must hold the chosen card's key. The preview shows that one
                        // card when it is found.
                        PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey((int) Constant.gameMethod.getActionOption(130));
                        if (pcb != null){
                            beanList1 = new ArrayList<>();
                            beanList1.add((PlayerCardBean) pcb.clone());
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 4:
                        // Options 143 and 147 hold the two card keys being swapped. Each side gets
                        // its own one-card preview list.
                        if (Constant.gameMethod.getActionOption(139) != null) {
                            Player p = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(145));
                            sb.append("Are you sure choose ").append(p.get_name()).append(" for ").append(Constant.actionEventName(7));
                        }
                        pcb = PlayerCardService.findPlayerCardByKey((int) Constant.gameMethod.getActionOption(143));
                        if (pcb != null){
                            beanList1 = new ArrayList<>();
                            beanList1.add((PlayerCardBean) pcb.clone());
                            // The clone is added to the list before clear() is called on the
                            // looked-up bean.
                            pcb.clear();
                        }
                        pcb = PlayerCardService.findPlayerCardByKey((int) Constant.gameMethod.getActionOption(147));
                        if (pcb != null){
                            beanList2 = new ArrayList<>();
                            beanList2.add((PlayerCardBean) pcb.clone());
                            pcb.clear();
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, beanList2, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 5:
                        object = Constant.gameMethod.getActionOption(152);
                        if (Constant.gameMethod.getActionOption(150) != null){
                            Player p = PlayerService.findActivePlayerByPointView((int) object);
                            sb.append("Are you sure choose ").append(p.get_name()).append(" for ").append(Constant.actionEventName(10));
                        }
                        // Falls back to position 0 when option 152 is missing or names no active
                        // player.
                        int playerPosition = 0;
                        if (object != null) {
                            Player playerSelected = PlayerService.findActivePlayerByPointView((int) object);
                            if (playerSelected != null){
                                playerPosition = playerSelected.getIndexPosition();
                            }
                        }

                        // Option 153 must be set, or the (int) cast throws.
                        beanList1 = PlayerCardService.findPropertyByPropertyPosition(playerPosition, (int) Constant.gameMethod.getActionOption(153));
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 6:
                        sb.append("Are you sure to put this card to bank?");
                        Constant.gameMethod.customConfirmation(dealConfView, null, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    default: break;
                }
                sb.delete(0, sb.length());
                buildDealConf.setView(dealConfView);
                /* get Dialog out from buildDealConf */
                final Dialog dialogDealConf = buildDealConf.create();
                final Button yesButton = (Button) dealConfView.findViewById(R.id.positiveButton);

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This instance is dismissed before the table screen's popup, so this
                        // dialog closes even if another popup was registered meanwhile.
                        dialogDealConf.dismiss();
                        Constant.gameMethod.dismissPopUpDialog();
                        log.info("yesButton clicked");

                        // Disconnected path. The user goes back to the selection step for the
                        // current code. Only code 6 resets the confirmation code here; codes 1 to
                        // 5 keep it for the repeated selection.
                        if (!Constant.gameMethod.isConnected()){
                            Constant.gameMethod.customToast(null, null, null,"Lost Connection. Try again!!!", false);
                        /* recall for new selection */
                            switch (Constant.monopolyTableScreen.getConfirmationCode()){
                                case 1:
                                    recallSelectionForRent((PlayerCardBean) pCard.clone());
                                    break;
                                case 2:
                                    recallSelectionForDebt();
                                    break;
                                case 3:
                                    SlyDealRules slyDealRules = new SlyDealRules(activity);
                                    slyDealRules.recallSelectionForSlyDeal();
                                    break;
                                case 4:
                                    ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                    forcedDealRules.recallSelectionForForceDeal();
                                    break;
                                case 5:
                                    DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                                    dealBreakerRules.recallSelectionForDealBreaker();
                                    break;
                                case 6:
                                    /* reset confirmation code */
                                    Constant.monopolyTableScreen.setConfirmationCode(0);
                                    SaveSharedPreference.setPrefInProgress(context, false) ;
                                    break;
                                default: break;
                            }
                        } else {
                            // Connected path. Before acting, each code checks that the chosen
                            // player can still be found. If not, it toasts and sends the user back
                            // to selection. After this switch the confirmation code is reset to 0
                            // for every case, including the recall branches.
                            switch (Constant.monopolyTableScreen.getConfirmationCode()){
                                case 1:
                                    String who = (String) Constant.gameMethod.getActionOption(111);
                                    Player rentSelectedOtherPlayer = PlayerService.findPlayer(who);
                                    // Rent goes ahead when option 111 holds "ALL" or names a
                                    // player whose getPlayActive() is 1. Any other target,
                                    // including one no longer found, sends the user back to rent
                                    // selection.
                                    if ( (who != null && who.equals("ALL")) || (rentSelectedOtherPlayer != null && rentSelectedOtherPlayer.getPlayActive() == 1)) {
                                        DeckRules deckRules = new DeckRules(activity);
                                        deckRules.processHandToDeck2();
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                        /* recall for new selection */
                                        recallSelectionForRent((PlayerCardBean) pCard.clone());
                                    }
                                    /* END OF CASE */
                                    break;
                                case 2:
                                    Player debtSelectedOtherPlayer = PlayerService.findPlayer((String)  Constant.gameMethod.getActionOption(111));
                                    if (debtSelectedOtherPlayer != null && debtSelectedOtherPlayer.getPlayActive() == 1) {
                                        /* continue debt collector process */
                                        debtCollectorAskOnePlayerToPay();
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                    /* recall for new selection */
                                        recallSelectionForDebt();
                                    }
                                    /* END OF CASE */
                                    break;
                                // Sly Deal, forced deal and Deal Breaker check only that a player
                                // is still found at the stored point-view index (options 126, 145,
                                // 152).
                                case 3:
                                    final SlyDealRules slyDealRules = new SlyDealRules(activity);
                                    Player slyDealSelectedOtherPlayer = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(126));
                                    if (slyDealSelectedOtherPlayer != null) {
                                        /* continue Sly Deal Process */
                                        slyDealRules.processSlyDealIndex((int) Constant.gameMethod.getActionOption(130));
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                    /* recall for new selection */
                                        slyDealRules.recallSelectionForSlyDeal();
                                    }
                                    /* END OF CASE */
                                    break;
                                case 4:
                                    Player forcedDealSelectedOtherPlayer = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(145));
                                    if (forcedDealSelectedOtherPlayer != null) {
                                        ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                        forcedDealRules.processForcedDealPropIndex(2);
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                        /* recall for new selection */
                                        ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                        forcedDealRules.recallSelectionForForceDeal();
                                    }
                                    /* END OF CASE */
                                    break;
                                case 5:
                                    DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                                    Player dealBreakerSelectedOtherPlayer = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(152));
                                    if (dealBreakerSelectedOtherPlayer != null) {
                                        dealBreakerRules.processDealBreaker();
                                    }else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                        /* recall for new selection */
                                        dealBreakerRules.recallSelectionForDealBreaker();
                                    }
                                    /* END OF CASE */
                                    break;
                                // Marks the game in progress while the card is sent to the bank.
                                // The cancel and disconnected paths set this flag to false
                                // instead.
                                case 6:
                                    /* reset confirmation code */
                                    Constant.monopolyTableScreen.setConfirmationCode(0);
                                    SaveSharedPreference.setPrefInProgress(context, true) ;
                                    setTurnAction(100, getTurnAction(100), -1);
                                    new AsyncTaskRunner(activity).execute(String.valueOf(104), Constant.monopolyTableScreen.getGson().toJson(pCard.clone()), String.valueOf(true));

                                    ActionOptionBean bean = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(bean.clone());

                                    break;
                                default: break;
                            }
                            /* reset confirmation code */
                            Constant.monopolyTableScreen.setConfirmationCode(0);
                        }
                    }
                });
                Button noButton = (Button) dealConfView.findViewById(R.id.negativeButton);
                noButton.setVisibility(View.VISIBLE);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogDealConf.dismiss();
                        // Declining sends every code except 6 back to its selection step without
                        // resetting the confirmation code. Code 6 resets it and clears the
                        // in-progress flag.
                        switch (Constant.monopolyTableScreen.getConfirmationCode()){
                            case 1:
                            /* recall for new selection */
                                recallSelectionForRent((PlayerCardBean) pCard.clone());
                                /* END OF CASE */
                                break;
                            case 2:
                            /* recall for new selection */
                                recallSelectionForDebt();
                                /* END OF CASE */
                                break;
                            case 3:
                            /* recall for new selection */
                                SlyDealRules slyDealRules = new SlyDealRules(activity);
                                slyDealRules.recallSelectionForSlyDeal();
                                /* END OF CASE */
                                break;
                            case 4:
                            /* recall for new selection */
                                ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                forcedDealRules.recallSelectionForForceDeal();
                                /* END OF CASE */
                                break;
                            case 5:
                            /* recall for new selection */
                                DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                                dealBreakerRules.recallSelectionForDealBreaker();
                                /* END OF CASE */
                                break;
                            case 6:
                                /* reset confirmation code */
                                Constant.monopolyTableScreen.setConfirmationCode(0);
                                SaveSharedPreference.setPrefInProgress(context, false) ;
                                /* END OF CASE */
                                break;
                            default: break;
                        }
                    }
                });

                /* show dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogDealConf);
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();
                /* END OF CASE */
                break;
            // Ids without a case here (for example 2 and 9) clear the popup, so this method then
            // returns null.
            default:
                Constant.monopolyTableScreen.setPopupDialog(null);
                break;
        } // END OF SWITCH CASE

        return Constant.monopolyTableScreen.getPopupDialog();
    }

	/*
	 * Rent, debt-collection and house/hotel card flows for the local player. Progress is kept as
	 * numbered action options on Constant.gameMethod, so an interrupted step can be started again by
	 * the resume methods below.
	 */
    


    /**
     * Re-runs rent selection only while option 110 holds event 11 or 12, the two values
     * processRent and processSelectedRentProp store there. Option 110 must hold an Integer, or the
     * cast throws.
     */
    private void recallSelectionForRent(PlayerCardBean pCard){

        Object eventObject = Constant.gameMethod.getActionOption(110);
 
        if(eventObject != null && (((int)eventObject) == 12 || ((int)eventObject) == 11)) {
            
            // Clears any earlier payer first. Option 111 is set again below only when exactly one
            // opponent is found; otherwise processRent falls back to "ALL".
            Constant.gameMethod.deleteActionOption(111);
            // Starts at 0 so that processRent goes straight to the deck step. Opening a selection
            // dialog sets it to 1, and processRent then ends with dialog 19 instead.
            Constant.monopolyTableScreen.setConfirmationCode(0);
            
            // Type 6 charges rent on any property the local player holds. Other types charge only
            // on the properties that RentColorService links to the card type.
            if (pCard.getCardTypeKey() == 6) {
                
                Player playerLocal = PlayerService.findPlayer(getLocalAddress());
                 
               if (playerLocal != null) {
                   int[] otherPlayers = getActivePlayersExceptPlayerAddress(playerLocal.get_address());
                   log.info("otherPlayers: " + Arrays.toString(otherPlayers));  
                   List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
                   List<Integer> propPositionList = new ArrayList<>();
                   
                   if (pCard.getCardTypeKey() == 6){
                       List<PlayerCardBean> propList = PlayerCardService
                               .findListOfPropertyPosition(playerLocal.getIndexPosition());
                       
                       if (propList != null && propList.size() > 0){
                           for (PlayerCardBean b: propList){
                               propPositionList.add(b.getPropertyPosition());
                           }
                       }
                   }
                   
                   // Both a property and at least one opponent are needed. An empty opponent list
                   // also ends at the colour warning.
                   if (propPositionList.size() > 0 && otherPlayersList.size() > 0){                  
                       // With a single opponent the payer is picked without asking. If that
                       // opponent cannot be found, 111 stays deleted and processRent stores "ALL".
                       if (otherPlayersList.size() == 1){
                           Player oPlayer = PlayerService.findActivePlayerByPointView(otherPlayersList.get(0));                           
                           if (oPlayer != null){
                               ActionOptionBean actionOptionBean = new ActionOptionBean(
                                       111, oPlayer.get_address(), 0);                        
                               Constant.gameMethod.setActionOption(actionOptionBean.clone());                                
                           }                  
                           processRent(propPositionList, (PlayerCardBean)pCard.clone());                 
                       }else{        
                           // A code other than 0 later routes processRent to dialog 19 instead of
                           // processing hand to deck directly.
                           Constant.monopolyTableScreen.setConfirmationCode(1); //support dialog                          
                           onCreateDialog(1, 
                                   otherPlayersList, (PlayerCardBean)pCard.clone(), propPositionList, false);
                       }
                   
                   }else{
                       Constant.monopolyTableScreen.setDialogTitle("Warning");
                       Constant.monopolyTableScreen
                               .setDialogMessage("Properties you own not in one of these colours!");
                       onCreateDialog(activity, 2, null);
                   }
               }
                
            }else{               
                log.info("pCard.getCardTypeKey(): " + pCard.getCardTypeKey());
                
                List<Integer> propPositionList = new ArrayList<>();
                // Positions from every rent link are merged into one list. An empty result reaches
                // processRent, which shows the colour warning.
                List<RentLinkBean> rl = RentColorService.findRentColor(pCard.getCardTypeKey());                
                if (rl != null && rl.size() > 0){                    
                      for (RentLinkBean r: rl){                          
                          log.info("r.getKey(): " + r.getKey() 
                                  + " r.getPropertyKey(): " + r.getPropertyKey());                             

                          List<Integer> l = PlayerCardService.findPropertyPosition(1, r.getPropertyKey());
                          
                          if (l != null && l.size() > 0){                                  
                              propPositionList.addAll(l);
                          }
                      }
                }
                
                log.info("propPositionList.size(): " + propPositionList.size());  
               
                processRent(propPositionList, (PlayerCardBean)pCard.clone());
            }
        }
    }
    
    /**
     * Returns true only when the local player's last card (looked up with 2) is found and handled
     * again. In that case it also runs checkIdle and clears the in-progress preference.
     */
    private boolean resumecallSelectionForRent(){

        boolean isResume = false;
        
        Object eventObject = Constant.gameMethod.getActionOption(110);        
        Object whoPayObject = Constant.gameMethod.getActionOption(111);
        Object btnConfObject = Constant.gameMethod.getActionOption(173);
 
        // Resumes when event 11/12 is set and no payer is stored. It also resumes whenever option
        // 173 is absent, whatever 110 and 111 hold.
        if (        
                (eventObject != null   
                && whoPayObject == null                                            
                && (((int)eventObject) == 12 
                || ((int)eventObject) == 11)) 
               || btnConfObject == null 
            ) {            
                    
            Player playerLocal = PlayerService.findPlayer(getLocalAddress());
            if (playerLocal != null){
                PlayerCardBean pCard = PlayerCardService.findLastPlayerCard(
                        playerLocal.getIndexPosition(), 2);
                
                if (pCard != null){
                
                    isResume = true;
                    
                    Constant.gameMethod.deleteActionOption(111);
                    Constant.monopolyTableScreen.setConfirmationCode(0);
                    

                    // Same branching as recallSelectionForRent, but the card comes from the
                    // player's card list rather than the caller.
                    if (pCard.getCardTypeKey() == 6) {

                        int[] otherPlayers = getActivePlayersExceptPlayerAddress(playerLocal.get_address());
                        log.info("otherPlayers: " + Arrays.toString(otherPlayers));                    
                        List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
                        List<Integer> propPositionList = new ArrayList<>();

                        if (pCard.getCardTypeKey() == 6){
                            List<PlayerCardBean> propList = PlayerCardService
                                    .findListOfPropertyPosition(playerLocal.getIndexPosition());

                            if (propList != null && propList.size() > 0){
                                for (PlayerCardBean b: propList){
                                    propPositionList.add(b.getPropertyPosition());
                                }
                            }
                        }                      

                        if (propPositionList.size() > 0 && otherPlayersList.size() > 0){                  
                            if (otherPlayersList.size() == 1){
                                Player oPlayer = PlayerService.findActivePlayerByPointView(otherPlayersList.get(0));                           
                                if (oPlayer != null){
                                    ActionOptionBean actionOptionBean = new ActionOptionBean(
                                            111, oPlayer.get_address(), 0);                        
                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());                                
                                }                  
                                processRent(propPositionList, (PlayerCardBean)pCard.clone());                 
                            }else{          
                                Constant.monopolyTableScreen.setConfirmationCode(1); //support dialog                          
                                onCreateDialog(1, 
                                        otherPlayersList, (PlayerCardBean)pCard.clone(), propPositionList, false);
                            }

                        }else{
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            Constant.monopolyTableScreen
                                    .setDialogMessage("Properties you own not in one of these colours!");
                            onCreateDialog(activity, 2, null);
                        }

                    }else{
                               
                        log.info("pCard.getCardTypeKey(): " + pCard.getCardTypeKey());
                        
                        List<Integer> propPositionList = new ArrayList<>();
                        List<RentLinkBean> rl = RentColorService.findRentColor(pCard.getCardTypeKey());
                        
                        if (rl != null && rl.size() > 0){                    
                              for (RentLinkBean r: rl){                          
                                  log.info("r.getKey(): " + r.getKey() 
                                          + " r.getPropertyKey(): " + r.getPropertyKey());                             
                                  
                                  List<Integer> l = PlayerCardService.findPropertyPosition(1, r.getPropertyKey());
                                  
                                  if (l != null && l.size() > 0){ 
                                     
                                      propPositionList.addAll(l);
                                  }
                              }
                        }
                        
                        log.info("propPositionList.size(): " + propPositionList.size());
                        
                        processRent(propPositionList, (PlayerCardBean)pCard.clone());
                    }

                    // Runs only after a resumed card, whichever branch handled it.
                    Constant.gameMethod.checkIdle(null,
                            Constant.monopolyTableScreen.getAlertDialog());
                    
                    Constant.gameMethod.setPrefInProgress(false);
                }
            }
        }

        return isResume;
    }
    
    /**
     * Option 123 must hold a PlayerCardBean, or the cast below throws. Returns true whenever 123
     * is set, even if no payer ends up chosen.
     */
    private boolean recallSelectionForDebt(){

        boolean isResume = false;
    
        Object object = Constant.gameMethod.getActionOption(123);
        
        if (object != null){
            
            isResume = true;
            
            //delete who to pay rent
            Constant.gameMethod.deleteActionOption(111);
            
            int[] otherPlayers = getActivePlayersExceptPlayerAddress(getLocalAddress());
            log.info("otherPlayers: " + Arrays.toString(otherPlayers));
            
            List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
            PlayerCardBean pCard = (PlayerCardBean)object;
            
            // Exactly one opponent is charged directly. Any other count, including zero, opens
            // debt dialog 5 with that list.
            if (otherPlayersList.size() == 1){
                Player player = PlayerService.findActivePlayerByPointView(otherPlayersList.get(0));
                if (player != null){
                    String playerAddress = player.get_address();
                    ActionOptionBean actionOptionBean = new ActionOptionBean(
                            111, playerAddress, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());  
                    //update debt
                    debtCollectorAskOnePlayerToPay();
                }
            }else{
                // Code 2 marks the debt dialog, as distinct from 1 for rent.
                Constant.monopolyTableScreen.setConfirmationCode(2); //support debt dialog
                onCreateDialog(5, 
                        otherPlayersList, (PlayerCardBean)pCard.clone(), null, false);
            }
        }
        
        return isResume;
    }
    
    /**
     * Resumes a pending debt (option 123) when no payer is stored or option 173 is missing.
     * Re-selection deletes 111 before asking again.
     */
    private boolean resumeSelectionForDebt(){
        
        boolean isResume = false;
        
        Object object = Constant.gameMethod.getActionOption(123);
        Object objectWhoPay = Constant.gameMethod.getActionOption(111);
        Object btnConfObject = Constant.gameMethod.getActionOption(173);
        
        if (object != null && (objectWhoPay == null || btnConfObject == null)){
            isResume = recallSelectionForDebt(); 
        }
        
        return isResume;
    }
    
    /**
     * Fills the shared confirmation layout. Views that are missing, and lists that are null or
     * empty, are skipped and left in their existing visibility.
     */
    private void customConfirmation(
            View layout, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2
            ,PlayerCardBean bean, String msg
            ) {      
     

        LinearLayout ly1 = (LinearLayout) layout.findViewById(R.id.lyImage1);
        LinearLayout ly2 = (LinearLayout) layout.findViewById(R.id.lyImage2);
        TextView tvBar = (TextView) layout.findViewById(R.id.tvBar);
        ImageView imgView = (ImageView)layout.findViewById(R.id.imgView);       
        TextView text = (TextView) layout.findViewById(R.id.textToShow);

        
        PropertyRules propertyRules = new PropertyRules(activity);      
        
        if (beanList1 != null && beanList1.size() > 0 && ly1 != null) {
        
            ly1.setVisibility(View.VISIBLE);

            for (PlayerCardBean b: beanList1){    
                    // Each bean is added to ly1 before it is laid out, so layoutPopUpProperties
                    // sees the whole row.
                    propertyRules.addPopUpProp((PlayerCardBean)b.clone(), ly1);
            }
            Constant.gameLayout.layoutPopUpProperties(ly1);
            
        }
        
        // The bar between the two rows is shown whenever beanList2 has entries, even if ly2 is
        // missing.
        if (beanList2 != null && beanList2.size() > 0){           
                              
            if (tvBar != null){
                tvBar.setVisibility(View.VISIBLE);
            }
            
            if (ly2 != null){
                
                ly2.setVisibility(View.VISIBLE);
                                    
            
                for (PlayerCardBean b: beanList2){             
                        propertyRules.addPopUpProp((PlayerCardBean)b.clone(), ly2);
                }    
                                        
                Constant.gameLayout.layoutPopUpProperties(ly2);  
                
            }

        }
        
        if (bean != null){  
            
            if (imgView != null){
                imgView.setVisibility(View.VISIBLE);
            }
                       
            int degree = 0;
            
            // Only type-5 cards with a key below 105 can be drawn rotated. They turn 180 degrees
            // when the selected key differs from the card type's default key, for example selected
            // 2 with default 1.
            if (bean.getCardKey() < 105 && bean.getCardType() == 5){ 
                
                CardBean cb = CardService.findCard(bean.getCardKey());
                                
                if (cb != null){   
              
                    if (bean.getCardSelectedKey() != cb.getCardTypeBean().getDefaultKey()){
                        degree = 180;
                    }  
                    
                    // Clears the looked-up CardBean once its default key has been read.
                    cb.clear();
                }     
            }

            // Runs even when imgView is null. Degree stays 0 for every other card.
            setImageBitmap(imgView, bean.getCardKey(), degree, 2);
        }

        if (text != null){
            text.setText(msg);
        }
    }
    
    
    /**
     * The new dialog is stored on monopolyTableScreen before it is shown, and that stored dialog
     * is returned. isCancelable is applied after show().
     */
    private Dialog setPopupDialogPlayerList(String titleText, boolean isCancelable, 
            List<Integer> elements, PlayerCardBean pCard, List<Integer> propPositionList, int actionType){

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.popup_dialog,
        (ViewGroup) activity.findViewById(R.id.layout_root));

        TextView title = (TextView)layout.findViewById(R.id.text1);
        title.setText(titleText);

        GridView gridview = (GridView) layout.findViewById(R.id.gridview);       
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        Dialog popupdialog = builder.create();
        Constant.monopolyTableScreen.setPopupDialog(popupdialog);
        
        PlayerAdapter adapter = new PlayerAdapter(
                activity, elements, pCard, propPositionList, actionType);

        gridview.setAdapter(adapter);
        
        Constant.monopolyTableScreen.getPopupDialog().show();
        Constant.monopolyTableScreen.getPopupDialog().setCancelable(isCancelable);
        return Constant.monopolyTableScreen.getPopupDialog();
    }
    
    /**
     * Sorts the caller's list in place, so any dialog opened from it lists positions in ascending
     * order. Exactly one position is charged at once; several open dialog 0; none shows the
     * warning.
     */
    public void processRent(List<Integer> propPositionList, PlayerCardBean pCard){
        
        if (propPositionList.size() > 0){
            
            Collections.sort(propPositionList);
            if (propPositionList.size() == 1){
                
                if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                    Constant.monopolyTableScreen.setConfirmationCode(0);
                }
                
                // Rent is read for the single remaining position.
                int totalPay = countRentValue(1, propPositionList.get(0));
            
                log.info("totalPay: " + totalPay);
 
                // The options written here (105, 160, 110, 108, 111, 137) are what the resume
                // methods later read back. 110 gets 12 for type 6 and 11 otherwise.
                ActionOptionBean actionOptionBean = new ActionOptionBean(
                        105, getLocalAddress(), 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    
                //property position
                ActionOptionBean actionOptionBean1 = new ActionOptionBean(
                        160,
                        "", propPositionList.get(0));
                Constant.gameMethod.setActionOption(actionOptionBean1.clone());
                                   
                int event = 11;
                if (pCard.getCardTypeKey() == 6){
                  event = 12;
                }
                 
                ActionOptionBean actionOptionBean2 = new ActionOptionBean(
                        110, "", event);
                Constant.gameMethod.setActionOption(actionOptionBean2.clone());

                //value Pay
                ActionOptionBean actionOptionBean3 = new ActionOptionBean(
                        108, "", totalPay);
                Constant.gameMethod.setActionOption(actionOptionBean3.clone());
                
                // A payer already stored by single-opponent selection is kept. Only an empty slot
                // becomes "ALL".
                if (Constant.gameMethod.getActionOption(111) == null){
                    //Everyone pay
                    ActionOptionBean actionOptionBean4 = new ActionOptionBean(
                            111, "ALL", 0);
                    Constant.gameMethod.setActionOption(actionOptionBean4.clone());
                }
                
                //cancel task
                Constant.gameMethod.cancelTimer();
                
                //card used
                ActionOptionBean actionOptionBean4 = new ActionOptionBean(
                        137, "", pCard.getCardKey());
                Constant.gameMethod.setActionOption(actionOptionBean4.clone());
                                  
                int playerPosition = -1;
                Player player = PlayerService.findPlayer(getLocalAddress());
                if (player != null){
                    playerPosition = player.getIndexPosition();
                }
                
                // Without a local player nothing after the stored options runs, so no card is
                // moved to the deck and no dialog opens.
                if (playerPosition > -1){
                    
                    List<PlayerCardBean> beanList1 = new ArrayList<>();
                    beanList1.add((PlayerCardBean)pCard.clone());
                    
                    // When a double rent action card is found, that flow continues the turn, and
                    // the deck step here is skipped.
                    boolean isExist = doubleRentActionCard("You have double rent action card"                                                       
                            , playerPosition, 3, beanList1);

                    if (!isExist){

                        // Code 0 means no selection dialog was used in this turn.
                        if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                            DeckRules deckRules = new DeckRules(activity);
                            deckRules.processHandToDeck2();
                        }else{
                            onCreateDialog(19
                                    , null, (PlayerCardBean)pCard.clone(), null, false);
                        }                           
                    }
                }                              
            }else{ 
                // Marks that a dialog was used, so processSelectedRentProp ends with dialog 19.
                Constant.monopolyTableScreen.setConfirmationCode(1);
                onCreateDialog(0, propPositionList, 
                        (PlayerCardBean)pCard.clone(), null, false);
            }
        }else{
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen
            .setDialogMessage("Properties you own are not in one of these colours!");
            onCreateDialog(activity, 2, null);
        }
    }
    
    /**
     * Finishes rent after a position was chosen from a dialog. Options 116 and 117 are removed
     * first. Unlike processRent, option 160 is not set here.
     */
    public void processSelectedRentProp(int totalPay, PlayerCardBean pCard){
 
        Constant.gameMethod.deleteActionOption(116);
        Constant.gameMethod.deleteActionOption(117);
        
        ActionOptionBean actionOptionBean = new ActionOptionBean(
                105, getLocalAddress(), 0);
        Constant.gameMethod.setActionOption(actionOptionBean.clone());
            
        int event = 11;
        if (pCard.getCardTypeKey() == 6){
          event = 12;
        }
                   
        ActionOptionBean actionOptionBean1 = new ActionOptionBean(
                110, "", event);
        Constant.gameMethod.setActionOption(actionOptionBean1.clone());

        //value Pay
        ActionOptionBean actionOptionBean2 = new ActionOptionBean(
                108, "", totalPay);
        Constant.gameMethod.setActionOption(actionOptionBean2.clone());
        
        // Keeps a payer that was already chosen; fills in "ALL" only when none is stored.
        if (Constant.gameMethod.getActionOption(111) == null){
            //Everyone pay
            ActionOptionBean actionOptionBean3 = new ActionOptionBean(
                    111, "ALL", 0);
            Constant.gameMethod.setActionOption(actionOptionBean3.clone());
        }
        
        //cancel task
        Constant.gameMethod.cancelTimer();
        
        //card used
        ActionOptionBean actionOptionBean3 = new ActionOptionBean(
                137, "", pCard.getCardKey());
        Constant.gameMethod.setActionOption(actionOptionBean3.clone());
                
        Player player = PlayerService.findPlayer(getLocalAddress());
        int playerPosition = -1;
        
        if (player != null){
            playerPosition = player.getIndexPosition();
        }
        
        List<PlayerCardBean> beanList1 = new ArrayList<>();
        beanList1.add((PlayerCardBean)pCard.clone());
        
        // A missing local player only logs an error. The options set above stay in place.
        if (playerPosition > -1){
 
            boolean isExist = doubleRentActionCard("You have double rent action card"                                                                      
                    , playerPosition, 3, beanList1);

            if (!isExist){

                if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                    DeckRules deckRules = new DeckRules(activity);
                    deckRules.processHandToDeck2();
                }else{
                    onCreateDialog(19
                            , null, (PlayerCardBean)pCard.clone(), null, false);
                }                          
            }
        
        }else{
            log.error("playerPosition == -1");
        }
    }

    
    /**
     * The first argument is the player position passed to PlayerCardService; the result is
     * whatever rent charge it reports.
     */
    public int countRentValue(int playerPosition, int propPosition){
        
        log.info("countRentValue propPosition " + propPosition);
        
        return PlayerCardService
                .findPropertyRentCharge(playerPosition, propPosition);
    }
    
    /**
     * Does nothing for a null card. When offline it only shows a toast, and the pending options
     * are left as they were.
     */
    public void processMultiHouseOrHotel(PlayerCardBean pCard, int propPosition
            ,int playerPosition, boolean isMessy){
                        
        if (pCard != null){
            
            if (!Constant.gameMethod.isConnected()){
                Constant.gameMethod
                .customToast(null, null, null, "Lost Connection. Try again!!!", false);
            }else{                
                
                // Clears the pending house/hotel options before the task starts, so
                // resumeMultiHouseOrHotel does not offer the same step again.
                Constant.gameMethod.deleteActionOption(102);
                Constant.gameMethod.deleteActionOption(101);
                Constant.gameMethod.deleteActionOption(120);
                Constant.gameMethod.deleteActionOption(119);
 
                boolean isHand = false;
                
                // Only a non-messy call marks the preference as in progress and updates turn
                // action 100. The same flag is also sent to the task as isHand.
                if (!isMessy){
                    
                    isHand = true;
                    SaveSharedPreference.setPrefInProgress(context, true);
                    setTurnAction(100, getTurnAction(100), -1);                    
                }
                
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);

                // AsyncTask parameters share one type, so the operation code, positions, card JSON
                // and flag are all passed as strings.
                runner.execute(String.valueOf(101),
                        String.valueOf(playerPosition),
                        Constant.monopolyTableScreen.getGson().toJson(pCard),
                        String.valueOf(propPosition),
                        String.valueOf(isHand));
               
            }


        }
        
    }
    
    /**
     * Options 101 and 119 must hold Integer card keys. Both are checked, so a single call can
     * resume both flows.
     */
    private boolean resumeMultiHouseOrHotel(){
        
        boolean isResume = false;
        
        Object object = Constant.gameMethod.getActionOption(101);
        
        PlayerCardBean pCard;
        
        if (object != null ){
            
            pCard = PlayerCardService.findPlayerCardByKey((int)object);           
             
            if (pCard != null){
                
                switch (pCard.getCardTypeKey()) {
                // Type 8 reopens the multi-colour wildcard dialog and stores 174 as "false". Other
                // types under 101 are ignored.
                case 8: {
                    PropertyRules propertyRules = new PropertyRules(activity);
                    propertyRules.dialogMultiColorWildcard((PlayerCardBean)pCard.clone());
                    ActionOptionBean actionOptionBean = new ActionOptionBean(
                            174, "false", 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    isResume = true;
                    break;
                }
                default:
                    break;
                }
            }
           
        }
                        
        Object object1 = Constant.gameMethod.getActionOption(119);
 
        if (object1 != null){
            
            pCard = PlayerCardService.findPlayerCardByKey((int)object1);
            
            Player playerLocal = Constant.gameMethod.getLocalPlayer();
            
            if (pCard != null && playerLocal != null){

                switch (pCard.getCardTypeKey()) {
                case 6: {
                    // dialog house or hotel            
                    List<Integer> listPropPosition =  
                            PlayerCardService.findFullPropertyPositionWithoutHouse(
                                    playerLocal.getIndexPosition());
 
                    // With one candidate the card is applied directly; several open dialog 3. None
                    // does nothing, yet isResume is still true.
                    if (listPropPosition != null && listPropPosition.size() > 0){
                        
                        if (listPropPosition.size() == 1){
                            processMultiHouseOrHotel(pCard, 
                                    listPropPosition.get(0), playerLocal.getIndexPosition(), false);
                        }else{
                            onCreateDialog(3, listPropPosition, 
                                    (PlayerCardBean)pCard.clone(), null, false);
                        }
                    }
                    
                    isResume = true;
                    
                    break;
                }
                case 9: { 
                
                    // Type 9 looks for full sets without a hotel, whereas type 6 looks for full
                    // sets without a house. The candidate rules are the same as for type 6.
                    List<Integer> propPositionList =  
                            PlayerCardService.findFullPropertyPositionWithoutHotel(
                                    1);

                    if (propPositionList != null && propPositionList.size() > 0){
                        
                        if (propPositionList.size() == 1){
                            processMultiHouseOrHotel(pCard, 
                                    propPositionList.get(0), playerLocal.getIndexPosition(), false);
                        }else{
                            onCreateDialog(3, propPositionList, 
                                    (PlayerCardBean)pCard.clone(), null, false);  
                        }                            
                    }
                    
                    isResume = true;
                    break;
                }   
                default:
                    break;
                }
            }
           
        }
        
        return isResume;
    }
 


    // Offers to play a double-rent card held by the player; returns whether one was offered
    private boolean doubleRentActionCard(String title, int playerPosition, int playerType, List<PlayerCardBean> beanList1){
        boolean isExist = false;
        ActionOptionBean beanTurn = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
        if(beanTurn != null && beanTurn.getActionKey() > 1){
            List<PlayerCardBean> bList = PlayerCardService.findPlayerCardByTypeAndTypeKey(playerPosition, playerType, 2, 2);
            // Both matching cards are offered together only when exactly two are held and the turn
            // option's key is 3. Otherwise only the first matching card is offered.
            if(bList != null && bList.size() == 2 && beanTurn.getActionKey() == 3){
                List<Integer> list = new ArrayList<Integer>();
                for(PlayerCardBean b : bList){
                    list.add(b.getCardKey());
                }
                isExist = true;
                // beanList1 must hold at least one card here, because get(0) is read unguarded.
                Constant.gameMethod.onCreateDialog(20, list, beanList1.get(0), null, false);
            }else if(bList != null && bList.size() > 0){
                isExist = true;
                Dialog dialog;
                ImageViewDialog alert = new ImageViewDialog();
                List<PlayerCardBean> beanList = new ArrayList<PlayerCardBean>();
                beanList.add((PlayerCardBean) bList.get(0).clone());
                ActionOptionBean actionOptionBean = new ActionOptionBean(132, "", bList.get(0).getCardKey());
                // The pending option 132 is recorded with the offered card's key before the dialog
                // opens.
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                dialog = alert.showDialog(activity, "This action counts as two of your three possible card plays. Do you want to double the rent?", title, 2, beanList1, beanList, null);
                checkIdle(null, dialog);
            }
        }
        return isExist;
    }

    public void customToast(final List<PlayerCardBean> beanList1,
                            final List<PlayerCardBean> beanList2,
                            final PlayerCardBean bean, final String msg,
                            final boolean isLong) {
        // Toast views are built and shown on the UI thread, as Android requires.
        activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                try {
                    log.info("customToast " + msg);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View layout = inflater.inflate(R.layout.cloud_toast,
                            (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
                    // Passing the inflated layout with a null dialog makes customToast2 read its
                    // views from the layout.
                    customToast2(layout, null, beanList1, beanList2, bean, msg);
                    Toast toast = new Toast(activity);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    if (isLong) {
                        toast.setDuration(Toast.LENGTH_LONG);
                    } else {
                        toast.setDuration(Toast.LENGTH_SHORT);
                    }
                    toast.setView(layout);
                    toast.show();
                    log.info("customToast END");
                } catch (Exception ex) {
                    log.error("Exception", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills a toast layout or a dialog with card popups, a card image and an HTML message. The
     * layout is used when both are given. Views missing from either are skipped, except the image
     * view, which is passed on as found.
     */
    void customToast2(View layout, Dialog dialog, List<PlayerCardBean> beanList1,
                              List<PlayerCardBean> beanList2, PlayerCardBean bean, String msg){
        LinearLayout ly1 = null;
        LinearLayout ly2 = null;
        TextView tvBar = null;
        ImageView imgView = null;
        TextView text = null;
        if(layout != null){
            ly1 = (LinearLayout) layout.findViewById(R.id.lyImage1);
            ly2 = (LinearLayout) layout.findViewById(R.id.lyImage2);
            tvBar = (TextView) layout.findViewById(R.id.tvBar);
            imgView = (ImageView) layout.findViewById(R.id.imgView);
            text = (TextView) layout.findViewById(R.id.textToShow);
        }else if(dialog != null){
            ly1 = (LinearLayout) dialog.findViewById(R.id.lyImage1);
            ly2 = (LinearLayout) dialog.findViewById(R.id.lyImage2);
            tvBar = (TextView) dialog.findViewById(R.id.tvBar);
            imgView = (ImageView) dialog.findViewById(R.id.imgView);
            text = (TextView) dialog.findViewById(R.id.textToShow);
        }
        PropertyRules propertyRules = new PropertyRules(activity);
        // The first row is shown only when it has cards and its container exists.
        if(beanList1 != null && beanList1.size() > 0 && ly1 != null){
            ly1.setVisibility(View.VISIBLE);
            for(PlayerCardBean b : beanList1){
                propertyRules.addPopUpProp((PlayerCardBean)b.clone(), ly1);
            }
            Constant.gameLayout.layoutPopUpProperties(ly1);
        }
        if(beanList2 != null && beanList2.size() > 0){
            // The bar is shown for a non-empty second list even when its row container is missing.
            if(tvBar != null) {
                tvBar.setVisibility(View.VISIBLE);
            }
            if(ly2 != null) {
                ly2.setVisibility(View.VISIBLE);
                for (PlayerCardBean b : beanList2) {
                    propertyRules.addPopUpProp((PlayerCardBean) b.clone(), ly2);
                }
                Constant.gameLayout.layoutPopUpProperties(ly2);
            }
        }
        if(bean != null){
            if(imgView != null)
                imgView.setVisibility(View.VISIBLE);
            int degree = 0;
            // Rotation applies only to keys below 105 of card type 5. Every other card is drawn at
            // 0 degrees.
            if(bean.getCardKey() < 105){
                switch (bean.getCardType()) {
                    case 5:
                        // a wild card not set to its default key is shown upside down
                        CardBean cb = CardService.findCard(bean.getCardKey());
                        if (cb != null) {
                            if (bean.getCardSelectedKey() != cb.getCardTypeBean().getDefaultKey())
                                degree = 180;
                            cb.clear();
                        }
                        break;
                }
            }
            setImageBitmap(imgView, bean.getCardKey(), degree, 2);
        }
        if(text != null){
            // The message is rendered as HTML, so markup in it is interpreted.
            text.setText(Html.fromHtml(msg));
        }
    }

    /**
     * Returns the point of view of the next active player after the local one, counting index
     * positions from 1 to the number of players and wrapping. Returns 0 if there are no players or
     * the local player is not found.
     */
    private int getPointOfviewNextplayer(){
        log.info("getPointOfviewNextplayer");
        int nextViewPlayer = 0;
        List<Player> players = PlayerService.findAllPlayers();
        if(players != null && players.size() > 0){
            for(Player pl : players){
                log.info("getPointOfviewNextplayer name: " + pl.get_name() + " viewPoint: " + pl.getPlayerPointView() + " IndexPosition: " + pl.getIndexPosition() + " PlayActive: " + pl.getPlayActive());
            }
            Player player = PlayerService.findPlayer(getLocalAddress());
            if(player != null){
                int indexP = player.getIndexPosition();
                indexP = indexP + 1;
                // Wraps past the last position. For example, with four players and the local one
                // at 4, the search starts at 1.
                if(indexP > players.size()) {
                    indexP = 1;
                }
                log.info("getPointOfviewNextplayer indexP: " + indexP);
                Player p = PlayerService.findActivePlayer(indexP);
                // walk the index positions, wrapping around, until an active player is found
                while(p == null){
                    log.info("getPointOfviewNextplayer p == null: " + nextViewPlayer);
                    // At least one position must hold an active player for this loop to end.
                    indexP = indexP + 1;
                    if(indexP > players.size()) {
                        indexP = 1;
                    }
                    log.info("getPointOfviewNextplayer indexP: " + indexP);
                    p = PlayerService.findActivePlayer(indexP);
                    if(p == null){
                        log.info("getPointOfviewNextplayer p == null at index: " + indexP);
                    }
                }
                nextViewPlayer = p.getPlayerPointView();
                log.info("getPointOfviewNextplayer name: " + p.get_name() + " nextViewPlayer: " + p.getPlayerPointView() + " IndexPosition: " + p.getIndexPosition() + " indexP: " + indexP + " PlayActive: " + p.getPlayActive());
            }
        }
        log.info("getPointOfviewNextplayer nextViewPlayer: " + nextViewPlayer);
        return nextViewPlayer;
    }

    public void recyclePlayers(String addressLost){
        // Holds the application-context lock so that two lost-connection events cannot rebuild the
        // same lists at the same time.
        synchronized (activity.getApplicationContext()) {
            log.info( "recyclePlayers: " + addressLost);
            Player player = PlayerService.findPlayer(addressLost);
            // All in-game cleanup is done once only: a second call for the same address finds the
            // player already inactive.
            if (Constant.mPlaying && player != null && player.getPlayActive() == 1) {
                // The game record is saved before any cards or players are changed.
                Constant.gameMethod.saveRecordGame();
                Toast.makeText(context, "Device connection was lost from " + player.get_name(), Toast.LENGTH_SHORT).show();
                log.info("Device connection was lost from " + player.get_name());
                int fromIndexView;
                Object waitingPaymentObject = Constant.gameMethod.getActionOption(106);
                // Option 106 comes back as an int[] of points of view, stored as one entry per
                // point of view. The lost player's entry is found by matching addresses, and the
                // option is then deleted and re-added from what is left.
                if(waitingPaymentObject != null && ((int[])waitingPaymentObject).length > 0){
                    int otherPlayers[] = (int[]) waitingPaymentObject;
                    log.debug( "otherPlayers: " + otherPlayers.length);
                    fromIndexView = -1;
                    for (int otherPlayer : otherPlayers) {
                        Player playerLost = PlayerService.findActivePlayerByPointView(otherPlayer);
                        if(playerLost != null && playerLost.get_address().trim().equals(player.get_address().trim())){
                            fromIndexView = otherPlayer;
                            break;
                        }
                    }
                    if(fromIndexView > -1) {
                        otherPlayers = Constant.removeElement(otherPlayers, fromIndexView);
                        log.debug( "otherPlayers: " + otherPlayers.length);
                        Constant.gameMethod.deleteActionOption(106);
                        if(otherPlayers.length > 0){
                            for (int otherPlayer : otherPlayers) {
                                ActionOptionBean actionOptionBean = new ActionOptionBean(106, "", otherPlayer);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                        }else{
                            HandRules handRules = new HandRules(activity);
                            handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                        }
                    }
                }
                // The lost player's cards go back to the deck.
                List<PlayerCardBean> list = PlayerCardService.findPlayerCardByPlayerPosition(player.getIndexPosition());
                if (list != null && list.size() > 0) {
                    DeckRules deckRules = new DeckRules(activity);
                    for (PlayerCardBean c : list) {
                        deckRules.addNewDeck2Card(c.getCardKey());
                    }
                    StringBuilder sbHand = new StringBuilder().append(0);
                    StringBuilder sbMoney = new StringBuilder().append(0).append("M");
                    // Only index positions 2 to 5 have an opponent panel to clear. Other positions
                    // skip the panel update.
                    switch(player.getIndexPosition()){
                        case 2:
                            Constant.monopolyTableScreen.getTvHandPlayer2().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer2().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP2Frame().setVisibility(View.GONE);
                            break;
                        case 3:
                            Constant.monopolyTableScreen.getTvHandPlayer3().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer3().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP3Frame().setVisibility(View.GONE);
                            break;
                        case 4:
                            Constant.monopolyTableScreen.getTvHandPlayer4().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer4().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP4Frame().setVisibility(View.GONE);
                            break;
                        case 5:
                            Constant.monopolyTableScreen.getTvHandPlayer5().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer5().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP5Frame().setVisibility(View.GONE);
                            break;
                    }
                    sbHand.delete(0, sbHand.length());
                    sbMoney.delete(0, sbMoney.length());
                    Constant.gameLayout.clearPropertyLayout(player.getIndexPosition());
                }
                // The lost player is marked inactive before the host election and the wait-list
                // checks below, so findAllActivePlayers no longer counts them. A wait list is
                // treated as complete when its size equals that reduced count.
                player.setPlayActive(0);
                PlayerService.updatePlayer((Player)player.clone());
                if(player.getPlayVia() == 2) {
                    Player hostPlayer = null;
                    List<Player> players = PlayerService.findAllActivePlayers();
                    // A host is chosen only when at least two active players remain. With one
                    // left, hostPlayer stays null and nobody takes over.
                    if(players != null && players.size() > 1){
                        Collections.sort(players, new Comparator<Player>() {
                            public int compare(Player p1, Player p2) {
                                return p1.getPlayerPointView() - p2.getPlayerPointView();
                            }
                        });
                        hostPlayer = (Player) players.get(0).clone();
                    }
                    // the remaining player with the lowest point of view takes over as host
                    if(!Constant.isHost() && hostPlayer != null && hostPlayer.get_address().equals(getLocalAddress())){
                        Constant.isInternetHost = true;
                        // The new host seeds option 158 with every active address only if nothing
                        // is already stored under it.
                        if(Constant.gameMethod.getActionOption(158) == null) {
                            for (Player p : players) {
                                ActionOptionBean actionOptionBean = new ActionOptionBean(158, p.get_address(), 0);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                        }
                    }
                }
                Object object = Constant.gameMethod.getActionOption(158);
                List<String> dealOutList;
                // Options 158, 171 and 163 are settled only by the host.
                if(Constant.isHost() && object != null){
                    dealOutList = (List<String>)object;
                    dealOutList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut TOTAL_PLAYERS " + activePlayers.size() + " dealOutList.size() " + dealOutList.size());
                    // Every remaining active player has reported. For example, a list of four
                    // addresses with three players still active shrinks to three and passes this
                    // check. If it does not pass, the stored entries are replaced with the
                    // shortened list, one entry per address.
                    if(dealOutList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(158);
                        log.info("ASYNC_SWITCH_PLAYER");
                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                        String sleepTime = String.valueOf(100);
                        runner.execute(new String[]{sleepTime, String.valueOf(1), String.valueOf(true)});
                    }else{
                        Constant.gameMethod.deleteActionOption(158);
                        for(String s : dealOutList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (158, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(171);
                if(Constant.isHost() && object != null){
                    dealOutList = (List<String>)object;
                    dealOutList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut TOTAL_PLAYERS " + activePlayers.size() + " dealOutList.size() " + dealOutList.size());
                    if(dealOutList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(171);
                        log.debug( "Constant.mPlaying " + Constant.mPlaying);
                        if(Constant.isHost() && !Constant.mPlaying){
                            log.debug("startGameView.");
                            Constant.gameMethod.startGame();
                        }
                    }else{
                        Constant.gameMethod.deleteActionOption(171);
                        for(String s : dealOutList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (171, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(163);
                if(Constant.isHost() && object != null){
                    dealOutList = (List<String>)object;
                    dealOutList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut TOTAL_PLAYERS " + activePlayers.size() + " dealOutList.size() " + dealOutList.size());
                    if(dealOutList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(163);
                        log.debug("Constant.mPlaying " + Constant.mPlaying);
                        if(!Constant.mPlaying) {
                            log.debug("startGameView.");
                            Constant.monopolyTableScreen.startGameView();
                        }
                    }else{
                        Constant.gameMethod.deleteActionOption(163);
                        for(String s : dealOutList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (163, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(161);
                // Options 161 and 162 are settled only by the player whose turn it is.
                if(Constant.monopolyTableScreen.isYourTurn() && object != null){
                    List<String> resetList = (List<String>)object;
                    resetList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitReset TOTAL_PLAYERS " + activePlayers.size() + " resetList.size() " + resetList.size());
                    if(resetList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(161);
                        if (Constant.gameMethod.getActionOption(107) != null ) {
                            List<PlayerCardBean> listDeck = new ArrayList<PlayerCardBean>();
                            // Up to two cards below the top of deck 1 are collected, skipping
                            // negative indices. For example, with a top of 1, index 0 is added, -1
                            // is skipped, and the list holds one card.
                            int deck = Constant.monopolyTableScreen.getTopDeck1();
                            for(int i = 0; i < 2; i++){
                                deck--;
                                log.info("topDeck1 " + deck);
                                if(deck > -1){
                                    listDeck.add((PlayerCardBean) PlayerCardService.findPlayerCardByNumberAndType(deck, 1).clone());
                                }
                            }
                            Constant.gameMethod.startTimer(listDeck, true);
                        } else if(Constant.monopolyTableScreen.isYourTurn()){
                            HandRules rules = new HandRules(activity);
                            rules.autoDealOutCard();
                        }
                    }else{
                        Constant.gameMethod.deleteActionOption(161);
                        for(String s : resetList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (161, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(162);
                if(Constant.monopolyTableScreen.isYourTurn() && object != null){
                    List<String> switchList = (List<String>)object;
                    switchList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitSwitchPlayer TOTAL_PLAYERS " + activePlayers.size() + " switchList.size() " + switchList.size());
                    if(switchList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(162);
                        // Option 164 is cleared together with 162 once the switch starts.
                        Constant.gameMethod.deleteActionOption(164);
                        log.info("ASYNC_SWITCH_PLAYER");
                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                        String sleepTime = String.valueOf(100);
                        // The switch goes to the next active player's point of view. This is 0 if
                        // the local player is not found.
                        runner.execute(new String[]{sleepTime, String.valueOf(getPointOfviewNextplayer()), String.valueOf(true)});
                    }else{
                        Constant.gameMethod.deleteActionOption(162);
                        for(String s : switchList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (162, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
            }
            // This runs whether or not a game is in progress, and even if the lost address matches
            // no player. When not playing, the lost player was never set inactive above, so this
            // count can still include them.
            List<Player> players = PlayerService.findAllActivePlayers();
            // Lobby with more than one active player: the lost player is removed and the rest are
            // renumbered. With two players, one of them lost, this branch is taken and a single
            // player remains.
            if(!Constant.mPlaying && players != null && players.size() > 1){
                PlayerService.deletePlayer(addressLost);
                final List<Player> playerList = PlayerService.findAllPlayers();
                Collections.sort(playerList, new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p1.getPlayerPointView() - p2.getPlayerPointView();
                    }
                });
                int pointView = 0;
                List<Player> tempPlayer = new ArrayList<Player>();
                // renumber the remaining players' points of view from 1
                for(int i = 0; i < playerList.size(); i++){
                    log.info("name: " + playerList.get(i).get_name() + " PlayerPointView: " + playerList.get(i).getPlayerPointView());
                    playerList.get(i).setPlayerPointView(i + 1);
                    if(playerList.get(i).get_address().equals(getLocalAddress())) {
                        pointView = playerList.get(i).getPlayerPointView();
                    }
                    tempPlayer.add((Player)playerList.get(i).clone());
                }
                log.info("pointView: " + pointView);
                // Seat positions are rebuilt only if the local device is still in the list.
                if(pointView > 0){
                    Constant.gameMethod.setPlayerIndexPositions(pointView, tempPlayer, true);
                }
            }else if(!Constant.mPlaying && players != null && players.size() < 2){
                resetAll(false);
                Constant.isBluetooth = true;
                mainScreen();
            }
            // Sequences still pending for the lost address are dropped. During play, its option
            // 165 entry is removed too, and the progress bar is restarted.
            List<PendingSequenceCodeBean> list = PendingSequenceCodeService.findPendingSequence(addressLost);
            if(list != null && list.size() > 0){
                for(PendingSequenceCodeBean bean : list){
                    PendingSequenceCodeService.deleteSequence((PendingSequenceCodeBean) bean.clone());
                }
                if(Constant.mPlaying){
                    Constant.gameMethod.deleteActionOption(165, addressLost);
                    Constant.gameMethod.startProgressBar();
                }
            }
        }
    }


	/*
	 * Game-flow helpers shared across screens: seating, the turn handover when a player drops out,
	 * player names and the player-list views. UI updates are posted through the held activity.
	 */

    public void setRecycleNextPlayer(String addressLost){
        // The application context is one object for the whole app, so every block that locks it
        // runs one at a time, whichever activity it was started from.
        synchronized (activity.getApplicationContext()) {

            int indexBeforeP = -1;
            ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
            if (Constant.mPlaying && turnBean != null) {
                Player playerB = PlayerService.findPlayer(turnBean.getActionValue());
                if (playerB != null) {
                    log.info("playerB.getIndexPosition(): " + playerB.getIndexPosition());
                    // The turn moves on only when the dropped player is the one whose turn it is.
                    // Otherwise indexBeforeP stays -1 and the block below is skipped.
                    if (playerB.get_address().equals(addressLost))
                        indexBeforeP = playerB.getIndexPosition() + 1;
                }
            }

            List<Player> players = PlayerService.findAllActivePlayers();
            if (Constant.mPlaying && players != null && players.size() > 0 && indexBeforeP > -1) {
                int nextViewPlayer;

                // This is the seat after the dropped player, wrapped to seat 1. For example, with
                // TOTAL_PLAYERS 4, losing the player in seat 4 gives 5, which becomes 1.
                if (indexBeforeP > Constant.monopolyTableScreen.getTOTAL_PLAYERS())
                    indexBeforeP = 1;

                // walk forward (wrapping around) until an active player is found
                Player p = PlayerService.findActivePlayer(indexBeforeP);
                if (p == null) {
                    // This has no upper bound. It keeps cycling 1..TOTAL_PLAYERS until
                    // findActivePlayer returns someone, so it depends on the non-empty active list
                    // checked above.
                    for (indexBeforeP++; ; indexBeforeP++) {
                        if (indexBeforeP > Constant.monopolyTableScreen.getTOTAL_PLAYERS())
                            indexBeforeP = 1;

                        p = PlayerService.findActivePlayer(indexBeforeP);
                        if (p != null)
                            break;
                    }
                }
                nextViewPlayer = p.getPlayerPointView();
                log.info("nextViewPlayer: " + nextViewPlayer);

                // Only the host starts the turn switch. Option 158 holds a list of addresses and
                // is cleared after one use, whichever branch runs.
                Object object = Constant.gameMethod.getActionOption(158);
                if (Constant.isHost() && object != null) {
                    List<String> list = (List<String>) object;
                    boolean valid = false;
                    for (String s : list) {
                        if (s.equals(addressLost)) {
                            valid = true;
                            break;
                        }
                    }

                    if (!valid) {
                        // The switch here goes to point view 1, not to nextViewPlayer. It runs
                        // only when the dropped address is absent from the list and the list is as
                        // long as the active player list.
                        if (list.size() == players.size()) {
                            log.info("ASYNC_SWITCH_PLAYER");
                            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                            runner.execute(new String[]{String.valueOf(100), String.valueOf(1), String.valueOf(true)});
                        }
                    }
                    Constant.gameMethod.deleteActionOption(158);
                } else if (Constant.isHost() && nextViewPlayer > 0) {
                    log.info("ASYNC_SWITCH_PLAYER");
                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                    runner.execute(new String[]{String.valueOf(100), String.valueOf(nextViewPlayer), String.valueOf(true)});
                }
            }
        }
    }

    void setChangePlayerName(String fromWhoAddress, String newName){
        synchronized (activity.getApplicationContext()) {
            log.debug("<<***=== setChangePlayerName fromWhoAddress: " + fromWhoAddress + " newName: " + newName + "===***>>");
            List<Player> playerList = PlayerService.findAllPlayers();
            if (playerList != null && playerList.size() > 0) {
                for (Player p : playerList) {
                    if (newName != null && p.get_address().equals(fromWhoAddress)) {
                        // The name is stored upper-cased and trimmed. playFlag 1 marks that the
                        // player has set a name. A null newName skips the update, but the screen
                        // refresh below still runs.
                        p.set_name(newName.toUpperCase().trim());
                        p.setPlayFlag(1);

                        log.debug("<<***=== updatePlayer: " + p.get_name() + " PlayFlag: " + p.getPlayFlag() + " IndexPosition: " + p.getIndexPosition() + " PlayActive: "+p.getPlayActive()+"===***>>");

                        PlayerService.updatePlayerName((Player) p.clone());
                    }
                }
            }

            // Before the game starts only the lobby list is refreshed. During play the game screen
            // is shown and the player panels are redrawn.
            if (!Constant.mPlaying) {
                updateInvitedPlayerList();
            }else {
                if (Constant.mCurScreen != R.id.screen_game)
                    Constant.gameMethod.switchToScreen(R.id.screen_game);

                if (Constant.monopolyTableScreen.getDrawer().isDrawerOpen(Gravity.START))
                    Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);

                Constant.gameMethod.refreshPlayerInfo();
            }

        }
    }

    public void updateInvitedPlayerList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constant.isInternet) {
                    Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
                } else {
                    Constant.bluetoothChatService.clearmPlayerListArrayAdapter();
                }

                StringBuilder sb = new StringBuilder();
                String hostVla = null;

                List<Player> list = PlayerService.findAllActivePlayers();
                // Sorts by point view, so the list reads Player 1, Player 2 and so on. Point view
                // 1 is the host, shown as "you" on the host's own device.
                Collections.sort(list, new Comparator<Player>() {
                    public int compare(Player s1, Player s2) {
                        return s1.getPlayerPointView() - s2.getPlayerPointView();
                    }
                });

                int count = 0;
                StringBuilder sbWaiting = new StringBuilder();
                for (Player p : list) {
                    if (p.getPlayerPointView() == 1) {
                        if (Constant.isHost())
                            hostVla = "you";
                        else
                            hostVla = p.get_name();
                    }

                    sb.append("Player ").append(p.getPlayerPointView()).append(": ").append(p.get_name());
                    log.info("Players: "+sb.toString());

                    if (Constant.isInternet) {
                        Constant.gameMethod.addmInternetPlayerListArrayAdapter(sb.toString());

                        // Players with playFlag 0 have not set a name yet. They are listed in the
                        // status line as the ones still being waited for.
                        if (p.getPlayFlag() == 0) {
                            if (count > 0) {
                                sbWaiting.append(", ");
                            }
                            sbWaiting.append(p.get_name());
                            count++;
                        }
                    } else {
                        Constant.bluetoothChatService.addmPlayerListArrayAdapter(sb.toString());

                        if (p.getPlayFlag() == 0) {
                            if (count > 0) {
                                sbWaiting.append(", ");
                            }
                            sbWaiting.append(p.get_name());
                            count++;
                        }
                    }

                    // sb is reused for each player's line, so it is emptied after each one.
                    sb.delete(0, sb.length());
                }

                // Every device except the Internet host is moved to the client screen.
                if (!Constant.isInternetHost)
                    switchToScreen(R.id.screen_client);

                // The status line names the players still waiting to set a name. When there are
                // none, it names the host who must start the game.
                if (Constant.isInternet && count > 0)
                    getTvWaitingInternet().setText("Waiting " + sbWaiting.toString() + " change name");
                else if (Constant.isBluetooth && count > 0)
                    getTvWaitingBluetooth().setText("Waiting " + sbWaiting.toString() + " change name");
                else if (Constant.isInternet && count == 0)
                    getTvWaitingInternet().setText("Waiting " + hostVla + " to start the game!");
                else if (Constant.isBluetooth && count == 0)
                    getTvWaitingBluetooth().setText("Waiting " + hostVla + " to start the game!");

                sbWaiting.delete(0, sbWaiting.length());
            }
        });
    }

    public void SetPlayer(final List<Player> list, boolean isSetIndexPosition) {
        log.debug("SetPlayer: " + list.size());

        // This is posted before the per-player adds below, so the clear runs first. On the UI
        // thread, runOnUiThread runs it at once, so that order still holds.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constant.bluetoothChatService.getmPlayerListArrayAdapter() != null) {
                    Constant.bluetoothChatService.clearmPlayerListArrayAdapter();
                }

                Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
            }
        });

        StringBuilder sb = new StringBuilder();

        int playVia;
        String address = null;

        log.debug("Constant.isBluetooth: " + Constant.isBluetooth);
        log.debug("Constant.isInternet: " + Constant.isInternet);

        if (Constant.isBluetooth) {
            playVia = 1;

            if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null)
                address = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();

            log.debug("PLAY_VIA_BLUETOOTH address: " + address);

        } else if (Constant.isInternet) {
            playVia = 2;
            address = Constant.mMyId;

            log.debug("PLAY_VIA_INTERNET address: " + address);
        } else {
            log.debug("playVia = 0");

            // With neither Bluetooth nor Internet set there is no transport. State is reset and
            // the main screen shown, and no players are stored.
            Constant.gameMethod.resetAll(false);
            Constant.gameMethod.mainScreen();
            return;
        }

        int pointView = 0;
        for (int i = 0; i < list.size(); i++) {
            Player player = PlayerService.findPlayer(list.get(i).get_address());
            // A player already stored keeps its stored name and flags. Only the active state and
            // point view come from the incoming list.
            if (player == null) {
                player = (Player)list.get(i).clone();
            } else {
                player.setPlayActive(list.get(i).getPlayActive());
                player.setPlayerPointView(list.get(i).getPlayerPointView());
            }
            String name = player.get_name();

            if (player.get_address().equals(address)) {
                pointView = player.getPlayerPointView();

                if (Constant.isInternet) {
                    if (Constant.mGoogleApiClient != null && Constant.mGoogleApiClient.isConnected())
                        if (player.getPlayFlag() == 0)
                            name = Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getName();
                }
            }

            player.set_name(name);
            player.setPlayVia(playVia);

            log.debug("player.getPlayerPointView(): " + player.getPlayerPointView() + " player.get_address() " + player.get_address() + " player.getPlayVia() " + player.getPlayVia() + " player.get_name() " + player.get_name() + " player.get_active() " + player.getPlayActive() + " player.getIndexPosition() " + player.getIndexPosition() + "player.getPlayFlag(): " + player.getPlayFlag());

            sb.append("Player ").append(player.getPlayerPointView()).append(": ").append(player.get_name());
            // The runnable runs later on the UI thread, and sb is cleared and reused below. The
            // text is therefore copied into s now.
            final String s = sb.toString();
            log.debug("Players: " + sb.toString());

            if (Constant.isBluetooth) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Constant.bluetoothChatService.addmPlayerListArrayAdapter(s);
                    }
                });
            } else if (Constant.isInternet) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Constant.gameMethod.addmInternetPlayerListArrayAdapter(s);
                    }
                });
            }

            sb.delete(0, sb.length());

            PlayerService.insertPlayer((Player)player.clone());
        }

        log.debug("pointView: " + pointView + " isSetIndexPosition: " + isSetIndexPosition);

        // pointView stays 0 when no incoming address matches the local one. Index positions are
        // then left unchanged.
        if (pointView > 0 && isSetIndexPosition) {
            Constant.gameMethod.setPlayerIndexPositions(pointView, list, false);
        }
    }

    public void setChangeLocalUserName(){
        Player localPlayer = getLocalPlayer();

        if (localPlayer != null) {
            log.debug("localAddress: "+localPlayer.get_address()+" localname: " + localPlayer.get_name() + " localFlag: " + localPlayer.getPlayFlag()+" localActive: "+localPlayer.getPlayActive() + " Constant.changeNameDialog: " + Constant.changeNameDialog);

            // Without a saved name the player is asked for one. The dialog is opened only if none
            // is already showing.
            SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);
            if (savedNameBean == null) {
                if (localPlayer.getPlayFlag() == 0 && localPlayer.getPlayActive() == 1) {
                    if (Constant.changeNameDialog == null) {
                        ChangeNameDialog changeNameDialog = new ChangeNameDialog();
                        changeNameDialog.showDialog(activity, localPlayer.get_address());
                    }
                }
            } else {
                // Only an active player who has not yet set a name triggers this. Afterwards
                // playFlag is 1, so the name is not sent again.
                if (localPlayer.getPlayFlag() == 0 && localPlayer.getPlayActive() == 1) {
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray();
                        jsonArray.put(new JSONObject().put(String.valueOf(115), String.valueOf(115)));
                        jsonArray.put(new JSONObject().put("sync_who", localPlayer.get_address()));
                        jsonArray.put(new JSONObject().put("sync_name", savedNameBean.getName()));
                        StringBuilder sb = new StringBuilder();
                        // The tag has the form NAME_<address>_1.
                        sb.append("NAME").append("_").append(localPlayer.get_address()).append("_").append(1);
                        Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
                        sb.delete(0, sb.length());

                        //change playFlag to 1
                        Constant.gameMethod.setChangePlayerName(localPlayer.get_address(), savedNameBean.getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else
            log.error("localPlayer null");
    }

    /**
     * Tells a player who has just joined the names already chosen (117), one message each, so
     * that it shows them too.
     */
    public void syncNames(String joinedAddress) {
        try {
            for (Player p : PlayerService.findAllActivePlayers()) {
                if (p.getPlayFlag() == 1 && !p.get_address().equals(joinedAddress)) {
                    JSONArray nameArray = new JSONArray();
                    nameArray.put(new JSONObject().put(String.valueOf(117), String.valueOf(117)));
                    nameArray.put(new JSONObject().put("sync_who", p.get_address()));
                    nameArray.put(new JSONObject().put("sync_name", p.get_name()));
                    nameArray.put(new JSONObject().put("sync_flag", p.getPlayFlag()));
                    StringBuilder sb = new StringBuilder();
                    sb.append("NAME").append("_").append(p.get_address()).append("_").append(joinedAddress);
                    Constant.gameMethod.sendMessage(nameArray, 0, sb.toString());
                    sb.delete(0, sb.length());
                }
            }
        } catch (JSONException e) {
            log.error("syncNames", e);
        }
    }

    /**
     * Gives the local player index position 1 and the others the following indices in seat order,
     * wrapping around. This assumes point views run 1..size without gaps. Example: with 4 players
     * and pointView 3, c starts at 3, so point views 1,2,3,4 get indices 3,4,1,2.
     */
    public void setPlayerIndexPositions(int pointView, List<Player> pList, boolean updatePointView) {
        // Sorts the caller's list in place.
        Collections.sort(pList, new Comparator<Player>() {
            public int compare(Player s1, Player s2) {
                return s1.getPlayerPointView() - s2.getPlayerPointView();
            }
        });

        log.debug("setPlayerIndexPositions pointView " + pointView + " pList.size() " + pList.size());

        int c = 0;
        switch (pointView) {
            case 1:
                // This always evaluates to 1, so point view 1 keeps the identity mapping.
                c = pList.size() - (pList.size() - 1);
                break;
            case 2:
                c = pList.size();
                break;
            case 3:
                c = pList.size() - 1;
                break;
            case 4:
                c = pList.size() - 2;
                break;
            case 5:
                c = pList.size() - 3;
                break;
        }

        for (int i = 0; i < pList.size(); i++) {
            log.debug("name " + pList.get(i).get_name() + " PointView " + pList.get(i).getPlayerPointView());
            Player p = PlayerService.findPlayer(pList.get(i).get_address());
            if (p != null) {
                // c can pass the size by at most one, so a single reset to 1 is enough.
                if (c > pList.size())
                    c = 1;

                log.debug("setPlayerIndexPositions name " + p.get_name() + " setIndexPosition: " + c + " setActive: " + p.getPlayActive());
                p.setIndexPosition(c);

                if (updatePointView)
                    p.setPlayerPointView(pList.get(i).getPlayerPointView());

                PlayerService.updatePlayerIndexPosition((Player) p.clone(), updatePointView);
                // c moves on only for players found in the store, so an address with no stored
                // player uses up no index.
                c++;
            }
        }
    }

    public void refreshPlayerInfo(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frames 2-5 are hidden first, and only the seats present below are shown again.
                // The player 1 frame is never hidden.
                Constant.monopolyTableScreen.getP2Frame().setVisibility(View.GONE);
                Constant.monopolyTableScreen.getP3Frame().setVisibility(View.GONE);
                Constant.monopolyTableScreen.getP4Frame().setVisibility(View.GONE);
                Constant.monopolyTableScreen.getP5Frame().setVisibility(View.GONE);

                List<Player> players2 = PlayerService.findAllPlayers();
                // Sorts by index position, so index 1 is the local player's own panel.
                Collections.sort(players2, new Comparator<Player>() {
                    public int compare(Player s1, Player s2) {
                        return s1.getIndexPosition() - s2.getIndexPosition();
                    }
                });

                log.info("TOTAL_PLAYERS: " + Constant.monopolyTableScreen.getTOTAL_PLAYERS());

                BankRules bankRules = new BankRules(activity);

                // players2 must hold at least TOTAL_PLAYERS entries, or get(i) throws.
                for (int i = 0; i < Constant.monopolyTableScreen.getTOTAL_PLAYERS(); i++) {
                    log.info("Name: " + players2.get(i).get_name() + " Point View: " + players2.get(i).getPlayerPointView() + " Index Position: " + players2.get(i).getIndexPosition());
                    switch (players2.get(i).getIndexPosition()) {
                        case 1:
                            Constant.monopolyTableScreen.getTvPlayer1().setText(players2.get(i).get_name());
                            break;
                        case 2:
                            Constant.monopolyTableScreen.getP2Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer2().setText(players2.get(i).get_name());
                            break;
                        case 3:
                            Constant.monopolyTableScreen.getP3Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer3().setText(players2.get(i).get_name());
                            break;
                        case 4:
                            Constant.monopolyTableScreen.getP4Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer4().setText(players2.get(i).get_name());
                            break;
                        case 5:
                            Constant.monopolyTableScreen.getP5Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer5().setText(players2.get(i).get_name());
                            break;
                    }

                    bankRules.calculateOtherPositionMoney(players2.get(i).getIndexPosition());
                    Constant.gameMethod.setBtnSignVisible(players2.get(i).getIndexPosition());
                }

                // The turn banner is updated only while it is someone else's turn. If the turn
                // holder is not found, the bold name is left empty.
                if (!Constant.monopolyTableScreen.isYourTurn()) {
                    ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
                    if (turnBean != null) {
                        String name = "";
                        if (turnBean.getActionValue() != null) {
                            Player player = PlayerService.findPlayer(turnBean.getActionValue());
                            if (player != null)
                                name = player.get_name();
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append("<b>").append(name).append("'s").append("</b>").append(" turn");
                        String message = sb.toString();
                        sb.delete(0, sb.length());

                        Constant.monopolyTableScreen.getTvWhoseTurn().setText(Html.fromHtml(message));
                    }
                }
            }
        });
    }




    private List<Player> setInternetPlayerList(Room room) {
        ConcurrentHashMap<String, Player> playerListTemp = new ConcurrentHashMap<>();
        List<Player> playerList = new ArrayList<>();
        List<Participant> participants = room.getParticipants();
        List<Player> players = PlayerService.findAllPlayersOrderByPointView();
        if (players.size() > 0) {
            for (Player p : players) {
                // The map is seeded with clones of every stored player, keyed by address; for
                // network players the address is the participant id.
                playerListTemp.put(p.get_address(), (Player) p.clone());
            }
        }
        for (Participant p : participants) {
            String pid = p.getParticipantId();
            log.debug("Constant.mMyId " + Constant.mMyId + " p.getParticipantId() " + p.getParticipantId() + "p.getDisplayName() " + p.getDisplayName() + " p.getStatus() " + p.getStatus() + " Participant.STATUS_JOINED " + Participant.STATUS_JOINED);
            // Statuses above JOINED are handled as departures. Statuses below JOINED fall through
            // here and are only counted as waiting at the check further down.
            if (p.getStatus() == Participant.STATUS_JOINED) {
                Player player = PlayerService.findPlayer(pid);
                if (player == null) {
                    player = new Player();
                    player.set_name(p.getDisplayName());
                    // The participant id doubles as the address, so later lookups by participant
                    // id find this player.
                    player.set_address(p.getParticipantId());
                    player.setPlayActive(1);
                    // A new joiner goes only into the local map, not through PlayerService here,
                    // and starts active (1).
                    playerListTemp.put(player.get_address(), (Player) player.clone());
                }
                log.debug("p.getDisplayName() " + player.get_name() + " PlayerPointView " + player.getPlayerPointView() + " PlayActive " + player.getPlayActive());
            } else if (p.getStatus() > Participant.STATUS_JOINED) {
                log.debug("p.getStatus() " + p.getStatus());
                if (!Constant.mPlaying) {
                    boolean cancelGame = shouldCancelGame(room);
                    if (cancelGame) {
                        boolean isWaiting = false;
                        // Any participant still below JOINED means invitations are outstanding.
                        // Then only the leaver is removed and the invite list refreshed; otherwise
                        // the room is left.
                        for (Participant pp : participants) {
                            if (pp.getStatus() < Participant.STATUS_JOINED) {
                                isWaiting = true;
                            }
                        }
                        Player player = PlayerService.findPlayer(pid);
                        if (player != null) {
                            log.debug("lost address: " + player.get_address() + " Constant.invitation.getInviter().getParticipantId()): " + (Constant.invitation != null ? Constant.invitation.getInviter().getParticipantId() : null));
                            // && binds tighter than ||, so this reads the same as the grouped test
                            // further down. The host is the local id when this device hosts, and
                            // otherwise the inviter's participant id.
                            if (Constant.isInternetHost && Constant.mMyId.equals(player.get_address()) || (!Constant.isInternetHost && Constant.invitation != null && player.get_address().equals(Constant.invitation.getInviter().getParticipantId()))) {
                                Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                                Constant.gameMethod.leaveRoom();
                                // The break stops the participant loop once the room is left, so
                                // later participants are not examined.
                                break;
                            } else {
                                if (isWaiting) {
                                    Constant.gameMethod.customToast(null, null, null, player.get_name() + " has left the room!", false);
                                    PlayerService.deletePlayer(player.get_address());
                                    Constant.gameMethod.updateInvitedPlayerList();
                                } else {
                                    Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
                                    Constant.gameMethod.leaveRoom();
                                    break;
                                }
                            }
                        }
                    } else {
                        Player player = PlayerService.findPlayer(pid);
                        if (player != null) {
                            log.debug("lost address: " + player.get_address() + " Constant.invitation.getInviter().getParticipantId()): " + (Constant.invitation != null ? Constant.invitation.getInviter().getParticipantId() : null));
                            if ((Constant.isInternetHost && Constant.mMyId.equals(player.get_address())) || (!Constant.isInternetHost && Constant.invitation != null && player.get_address().equals(Constant.invitation.getInviter().getParticipantId()))) {
                                Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                                Constant.gameMethod.leaveRoom();
                                break;
                            } else {
                                PlayerService.deletePlayer(player.get_address());
                            }
                        }
                    }
                } else {
                    Player player = PlayerService.findPlayer(pid);
                    // A departing host ends the game for everyone, whatever the number of players
                    // still connected.
                    if (player != null && ((Constant.isInternetHost && Constant.mMyId.equals(player.get_address()))
                            || (!Constant.isInternetHost && Constant.invitation != null && player.get_address().equals(Constant.invitation.getInviter().getParticipantId())))) {
                        // host left and end the game
                        Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                        Constant.gameMethod.leaveRoom();
                        break;
                    } else if (player != null && player.getPlayActive() == 1) {
                        boolean cancelGame = shouldCancelGame(room);
                        if (cancelGame) {
                            Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
                            Constant.gameMethod.leaveRoom();
                            break;
                        } else {
                            log.debug("<< peersWhoLeft >>" + player.get_name());
                            StringBuilder sb = new StringBuilder().append(player.get_name()).append(" has left the room!");
                            Constant.gameMethod.customToast(null, null, null, sb.toString(), false);
                            sb.delete(0, sb.length());

                            Constant.gameMethod.recyclePlayers(p.getParticipantId());
                            Constant.gameMethod.setRecycleNextPlayer(p.getParticipantId());
                        }
                    } else {
                        // A departing player who is inactive or unknown ends the game only when
                        // fewer than two participants remain connected.
                        boolean cancelGame = shouldCancelGame(room);
                        if (cancelGame) {
                            log.debug("<< RealTimeMultiplayer.leave >>");
                            Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
                            Constant.gameMethod.leaveRoom();
                            break;
                        }
                    }
                }
            }
        }

        // Point views are assigned only in the lobby, and only when at least one player was
        // collected. During play the list comes back empty. The host gets view 1 and the rest get
        // 2, 3 and so on, in the map's iteration order, which is not insertion order. With three
        // guests they get 2, 3 and 4, and the sort below puts the host first: [host, 2, 3, 4].
        if (!Constant.mPlaying && playerListTemp.size() > 0) {
            List<Player> playerListPoint = new ArrayList<>();
            Player host = null;
            for (Player p : playerListTemp.values()) {
                if ((!Constant.isInternetHost && Constant.invitation != null && p.get_address().equals(Constant.invitation.getInviter().getParticipantId())) || (Constant.isInternetHost && Constant.mMyId != null && Constant.mMyId.equals(p.get_address()))) {
                    p.setPlayerPointView(1);
                    log.info("host name: " + p.get_name());
                    host = (Player) p.clone();
                } else {
                    playerListPoint.add((Player) p.clone());
                }
            }
            // The map is cleared after its players are copied out; the returned list holds clones
            // only.
            playerListTemp.clear();
            if (host != null) {
                // The host takes point view 1, the other players follow from 2
                int pointView = 2;
                for (Player player : playerListPoint) {
                    player.setPlayerPointView(pointView);
                    log.info("other name: " + player.get_name() + " pointView: " + player.getPlayerPointView());
                    playerList.add((Player) player.clone());
                    pointView++;
                }
                playerList.add((Player) host.clone());

                Collections.sort(playerList, new Comparator<Player>() {
                    @Override
                    public int compare(Player s1, Player s2) {
                        // Sorts ascending by point view, so view 1 (the host) comes first.
                        return ((s1.getPlayerPointView() - s2.getPlayerPointView()));
                    }
                });
            } else {
                // No Host!!!
                log.error("Failed to find host");
                // When no host was matched, the room is left and an empty list is returned.
                Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                Constant.gameMethod.leaveRoom();
            }
        }
        return playerList;
    }

    /**
     * Counts participants connected to the room, the local device included. A result below two
     * means at most one is still connected.
     */
    private boolean shouldCancelGame(Room room) {
        int connectedPlayers = 0;
        for (Participant p : room.getParticipants()) {
            if (p.isConnectedToRoom()) {
                ++connectedPlayers;
            }
        }
        log.debug("<< connectedPlayers >> " + connectedPlayers);
        return connectedPlayers < 2;
    }

    void exit() {
        // This uses the same monitor as the process handlers, so leaving and resetting cannot
        // interleave with an incoming sync message handled on another thread.
        synchronized (activity.getApplicationContext()) {
            log.debug("exit");

            if (Constant.mRoom != null)
                Games.RealTimeMultiplayer.leave(Constant.mGoogleApiClient, new InternetRoomUpdateListener(), Constant.mRoom.getRoomId());

            resetAll(true);
            mainScreen();
        }
    }

    /**
     * Returns the shared state to its menu defaults. isInternetHost goes back to true, mCurScreen
     * to -1, and the Bluetooth service to host at index 0.
     */
    public void resetAll(boolean isShowAd) {
        // The win dialog is dismissed here only when the winner is someone other than the local
        // player.
        if (Constant.monopolyTableScreen.getWhoWin() > 0) {
            Player local = Constant.gameMethod.getLocalPlayer();
            Player p = PlayerService.findPlayer(Constant.monopolyTableScreen.getWhoWin());
            if (p != null && local != null && !local.get_address().equals(p.get_address())) {
                Constant.gameMethod.dismissAlertWinDialog();
            }
        }
        SaveSharedPreference.removePrefPing(context);

        Constant.gameMethod.cancelPendingTimer();
        Constant.gameMethod.cancelTimer();
        Constant.gameMethod.stopViaService();
        Constant.gameLayout.resetLayout();

        Constant.gameMethod.dismissAlertDialog();
        Constant.gameMethod.dismissPopUpDialog();
        Constant.gameMethod.dismissAlertResponseDialog();
        Constant.gameMethod.dismissChangeNameDialog();
        Constant.gameMethod.dismisChatDialog();
        Constant.gameMethod.dismissAlertChooseWildcardDialog();
        Constant.gameMethod.stopPlayingMediaPlayer(0);

        if (Constant.monopolyTableScreen.getTimer() != null) {
            Constant.monopolyTableScreen.stoptimertask();
        }

        if (Constant.vibrator != null) {
            Constant.vibrator.cancel();
        }

        if (Constant.monopolyTableScreen.getmRecordingThread() != null) {
            Constant.monopolyTableScreen.getmRecordingThread().stopRecording();
            Constant.monopolyTableScreen.setmRecordingThread(null);
        }

        if (Constant.monopolyTableScreen.getmPlaybackThread() != null) {
            Constant.monopolyTableScreen.getmPlaybackThread().stopPlayback();
            Constant.monopolyTableScreen.setmPlaybackThread(null);
        }

        Constant.IS_PLAY_AGAIN = false;
        Constant.isBluetooth = false;
        Constant.isInternet = false;
        Constant.isInternetHost = true;
        Constant.isHowPlay = false;

        Constant.mPlaying = false;
        Constant.isWin = false;
        Constant.isWaiting = false;
        Constant.mRoom = null;

        Constant.mMyId = null;
        Constant.invitation = null;
        Constant.mIncomingInvitationId = null;
        Constant.mCurScreen = -1;


        Constant.bluetoothChatService.setHost(true);
        Constant.bluetoothChatService.setMyIndex(0);

        // View changes are posted to the UI thread, so they may run after the fields below have
        // already been reset.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (Constant.monopolyTableScreen.getTvWhoseTurn() != null) {
                    Constant.monopolyTableScreen.getTvWhoseTurn().setText("");
                }

                if (Constant.gameMethod.getmInternetPlayerListArrayAdapter() != null) {
                    Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
                }

                if (Constant.bluetoothChatService.getmPlayerListArrayAdapter() != null) {
                    Constant.bluetoothChatService.clearmPlayerListArrayAdapter();
                }

                if (Constant.monopolyTableScreen.getCountDownTimer() != null) {
                    Constant.monopolyTableScreen.getCountDownTimer().cancel();
                    Constant.monopolyTableScreen.setCountDownTimer(null);
                    Constant.monopolyTableScreen.getTvTimer().setText("");
                }
            }
        });

        Constant.monopolyTableScreen.setRoundCounter(0);
        Constant.monopolyTableScreen.setTOTAL_PLAYERS(0);
        Constant.monopolyTableScreen.setTopDeck1(0);

        Constant.monopolyTableScreen.setWhoWin(0);
        Constant.monopolyTableScreen.setCardDeck(null);
        Constant.monopolyTableScreen.setCardList(null);
        Constant.gameMethod.deleteAllActionOption();
        Constant.changePlayerCounter = 0;

        Constant.monopolyTableScreen.setChatKey(0);
        Constant.monopolyTableScreen.clearChatBeanList();
    }

    private void processChangeName(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            log.debug("processChangeName");
            String playerAddress = null;
            String changeName = null;
            int i = 1;
            try {
                // Element 0 is not read; fields come from index 1 onward. A key repeated in a
                // later element overwrites the earlier value.
                for (; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        playerAddress = handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_name")) {
                        changeName = jobj.getString("sync_name");
                    }
                }

                // Both address and name are required. A JSONException while parsing leaves the
                // name unchanged.
                if (playerAddress != null && changeName != null) {
                    setChangePlayerName(playerAddress, changeName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void processSyncName(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            log.debug("processSyncName");
            String playerAddress = null;
            String changeName = null;
            int flag = 0;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        playerAddress = handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_name")) {
                        changeName = jobj.getString("sync_name");
                    }

                    if (jobj.has("sync_flag")) {
                        flag = jobj.getInt("sync_flag");
                    }
                }

                // The rename applies only when sync_flag is exactly 1. A message without the flag
                // keeps 0 and is ignored.
                if (playerAddress != null && changeName != null && flag == 1) {
                    setChangePlayerName(playerAddress, changeName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean processSwitchTurn(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            boolean isValid = true;
            log.debug("setInitTurnAction");
            int activeViewPlayer = -1;
            int i = 1;
            try {
                for (; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        // whoPass is updated even when the message carries no turn and is
                        // rejected.
                        Constant.whoPass = handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_turn")) {
                        activeViewPlayer = handlePlayerTurn(jobj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isValid = false;
            }
            log.debug("activeViewPlayer: " + activeViewPlayer);
            // A parse error after sync_turn was read still switches the turn but returns false. A
            // missing or negative turn returns false without switching.
            if (activeViewPlayer > -1) {
                setInitTurnAction(activeViewPlayer, false);
                switchPlayerTurn(true);
            } else {
                isValid = false;
            }
            return isValid;
        }
    }

    private boolean processWaitDealOut(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            String updateAddress = null;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        updateAddress = handleUpdateAddress(jobj);
                    }
                }

                // A message without sync_who is accepted and changes nothing.
                if (updateAddress == null) return true;
                // Only the host tallies these deal-out acknowledgements, under action option 158.
                if (Constant.isHost()) {
                    List<String> list = null;
                    Object object = Constant.gameMethod.getActionOption(158);
                    if (object != null) {
                        list = (List<String>) object;
                    }
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(updateAddress);

                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut " + updateAddress + " TOTAL_PLAYERS " + activePlayers.size() + " list.size() " + list.size());
                    // Completion compares counts, not distinct addresses, so a repeated address
                    // counts twice. With 4 active players and 3 stored, the fourth arrival gives 4
                    // == 4, clears the tally and starts the runner with sleep time 100.
                    if (list.size() == activePlayers.size()) {
                        // Completed
                        Constant.gameMethod.deleteActionOption(158);
                        log.info("ASYNC_SWITCH_PLAYER");
                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                        String sleepTime = String.valueOf(100);
                        String methodName = String.valueOf(1);
                        String deckScreen = String.valueOf(true);
                        runner.execute(sleepTime, methodName, deckScreen);

                    } else {
                        // Store the addresses collected so far
                        Constant.gameMethod.deleteActionOption(158);
                        for (String s : list) {
                            ActionOptionBean actionOptionBean = new ActionOptionBean(158, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    private boolean processWaitResetDeck(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            String updateAddress = null;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        updateAddress = handleUpdateAddress(jobj);
                    }
                }

                if (updateAddress == null) return true;
                // Here the tally belongs to the player whose turn it is, under action option 161.
                if (Constant.monopolyTableScreen.isYourTurn()) {
                    List<String> list = null;
                    Object object = Constant.gameMethod.getActionOption(161);
                    if (object != null) {
                        list = (List<String>) object;
                    }
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(updateAddress);

                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitResetDeck " + updateAddress + " TOTAL_PLAYERS " + activePlayers.size() + " list.size() " + list.size());
                    // Same count rule as the deal-out tally: with 3 active players, the third
                    // stored address completes it.
                    if (list.size() == activePlayers.size()) {
                        // Completed
                        Constant.gameMethod.deleteActionOption(161);
                        Object objResult = Constant.gameMethod.getActionOption(107);
                        if (objResult != null) {
                            List<PlayerCardBean> listDeck = new ArrayList<>();
                            // Collects up to two cards of type 1 below topDeck1 and skips negative
                            // indices. topDeck1 = 5 gives 4 and 3, topDeck1 = 1 gives only 0, and
                            // topDeck1 = 0 gives an empty list.
                            int deck = Constant.monopolyTableScreen.getTopDeck1();
                            for (int i = 0; i < 2; i++) {
                                --deck;
                                log.info("topDeck1 " + deck);
                                if (deck > -1) {
                                    PlayerCardBean playerCardBean = PlayerCardService.findPlayerCardByNumberAndType(deck, 1);
                                    listDeck.add((PlayerCardBean) playerCardBean.clone());
                                }
                            }
                            Constant.gameMethod.startTimer(listDeck, true);
                        } else {
                            // Without action option 107, the hand is dealt out automatically
                            // instead of starting the timer.
                            if (Constant.monopolyTableScreen.isYourTurn()) {
                                HandRules handRules = new HandRules(activity);
                                handRules.autoDealOutCard();
                            }
                        }

                    } else {
                        // Store the addresses collected so far
                        Constant.gameMethod.deleteActionOption(161);
                        for (String s : list) {
                            ActionOptionBean actionOptionBean = new ActionOptionBean(161, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    private boolean processWaitSwitchPlayer(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            String updateAddress = null;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        updateAddress = handleUpdateAddress(jobj);
                    }
                }

                // updateAddress is still null when no element has sync_who, and it is passed on as
                // is.
                return processWaitCompleteSync(updateAddress);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

	/*********************************** STATE MANAGEMENT **********************************/
	// Screens to display
	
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
	

	/**
	 * Top-level layouts that mainScreen and updateRoom toggle, leaving one visible (or switching
	 * to screen_game) and setting the rest to GONE.
	 */

	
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
				Constant.gameMethod.setActionOption(actionOptionBean.clone());
					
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
			Constant.gameMethod.setActionOption(actionOptionBean.clone());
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
	    log.debug("MIN_PLAYERS " + Constant.MIN_PLAYERS);
	    // The waiting room result comes back in onActivityResult with request code 10002.
	    Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(Constant.mGoogleApiClient, room, Constant.MIN_PLAYERS);

	    // show waiting room UI
	    activity.startActivityForResult(i, Constant.RC_WAITING_ROOM);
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
	
	


    private void syncTo(JSONArray jsonArray, String seqCode, int type, String sendTo) {
        synchronized (activity.getApplicationContext()) {
            log.info("<<<***sync SeqCode***>>>: " + seqCode);
            SequenceCodeBean isExist = SequenceCodeService.findSequence(seqCode);
            if (isExist == null && type == 1 || type == 0) {
                SequenceCodeBean sequenceBean = new SequenceCodeBean();
                sequenceBean.setSeqCode(seqCode);
                sequenceBean.setMessage(jsonArray.toString());
                sequenceBean.setType(type);
                SequenceCodeService.insertSequence((SequenceCodeBean) sequenceBean.clone());
                SequenceCodeBean bean = SequenceCodeService.findSequence(seqCode);

                if (bean != null) {
                    Player localPlayer = getLocalPlayer();
                    if (localPlayer != null) {
                        JSONArray jsonArrayFinal = new JSONArray();
                        try {
                            jsonArrayFinal.put(new JSONObject().put("seq", seqCode));
                            jsonArrayFinal.put(new JSONObject().put("seq_cont", jsonArray.toString()));
                            jsonArrayFinal.put(new JSONObject().put("seq_type", bean.getType()));
                            jsonArrayFinal.put(new JSONObject().put("seq_frm", localPlayer.get_address()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        log.info("<<<***syncTo sendTo***>>>: " + sendTo + " localAddress: " + localPlayer.get_address());
                        if (!sendTo.trim().equals(localPlayer.get_address().trim())) {
                            String toSend = jsonArrayFinal.toString();
                            log.info("syncTo content: " + toSend);
                            log.info("syncTo length: " + toSend.length());
                            PendingSequenceCodeBean b = new PendingSequenceCodeBean();
                            b.setSeqCode(seqCode);
                            b.setPlayerAddress(sendTo);
                            PendingSequenceCodeService.insertPendingSequence((PendingSequenceCodeBean) b.clone());
                            List<PendingSequenceCodeBean> pendinglist = PendingSequenceCodeService.findPendingSequence(sendTo);
                            if (pendinglist.size() == 1) {
                                if (localPlayer.getPlayVia() == 1) {
                                    Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                                } else if (localPlayer.getPlayVia() == 2) {
                                    broadcastDataTo(toSend, sendTo);
                                }
                            }
                        }
                    }
                }
            } else {
                log.error("<<<***sync already exist SeqCode***>>>: " + seqCode);
            }
        }
    }

    public void ping() {
        if (Constant.isInternet) {
            try {
                SaveSharedPreference.setPrefPing(context, "ping");
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("ping", "ping"));
                jsonArrayFinal.put(new JSONObject().put("sync_who", getLocalAddress()));

                List<Player> activePlayer = PlayerService.findAllActivePlayersExceptLocalPlayer();
                if (activePlayer != null) {
                    String toSend = jsonArrayFinal.toString();
                    for (Player p : activePlayer) {
                        broadcastDataTo(toSend, p.get_address());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void pingTo() {
        if (Constant.isInternet && Constant.isHost()) {
            try {
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("ping_to", "ping_to"));
                jsonArrayFinal.put(new JSONObject().put("sync_who", getLocalAddress()));

                List<Player> activePlayer = PlayerService.findAllActivePlayersExceptLocalPlayer();
                if (activePlayer != null) {
                    String toSend = jsonArrayFinal.toString();
                    for (Player p : activePlayer) {
                        SaveSharedPreference.setPrefPingTo(context, p.get_address());
                        broadcastDataTo(toSend, p.get_address());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePingTo(String address) {
        if (Constant.isInternet && Constant.isHost()) {
            SaveSharedPreference.setPrefPingTo(context, address);
        }
    }

    private void responsePing(String toAddress) {
        if (Constant.isInternet) {
            try {
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("resp_ping", "resp_ping"));
                Player p = PlayerService.findPlayer(toAddress);
                if (p != null) {
                    String toSend = jsonArrayFinal.toString();
                    broadcastDataTo(toSend, p.get_address());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void responsePingTo(String toAddress) {
        if (Constant.isInternet) {
            try {
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("resp_ping_to", "resp_ping_to"));
                jsonArrayFinal.put(new JSONObject().put("sync_who", getLocalAddress()));
                Player p = PlayerService.findPlayer(toAddress);
                if (p != null) {
                    String toSend = jsonArrayFinal.toString();
                    broadcastDataTo(toSend, p.get_address());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkPing() {
        boolean isInternet = Constant.isInternet;
        try {
            if (isInternet) {
                int size = SaveSharedPreference.getPrefPing(context);
                if (size > 15) {
                    log.info("terminate checkPing size " + size);
                    StringBuilder sb = new StringBuilder();
                    sb.append("There is a problem with your network connection.");
                    if (Constant.isHost()) {
                        sb.append("You can resume the game by re-invite the same players!");
                    } else {
                        sb.append("Please contact your host to resume the game if you still want to continue!");
                    }
                    Constant.gameMethod.customToast(null, null, null, sb.toString(), true);
                    sb.delete(0, sb.length());

                    leaveRoom();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPingTo() {
        if (Constant.isInternet && Constant.isHost()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // While the dialog is up its counts stay, so that Continue finds the
                        // players it names.
                        if (Constant.monopolyTableScreen.getNoInternetDialog() == null || (Constant.monopolyTableScreen.getNoInternetDialog().dialog != null && !Constant.monopolyTableScreen.getNoInternetDialog().dialog.isShowing())) {

                            ConcurrentHashMap<String, Integer> lostPlayers = SaveSharedPreference.getPrefPingTo(context);
                            if (lostPlayers.size() > 0) {
                                log.info("lostPlayers " + lostPlayers.size());
                                StringBuilder sb = new StringBuilder();
                                int count = 0;
                                for (String s : ((AbstractMap<String, Integer>) lostPlayers).keySet()) {
                                    if (count > 0) {
                                        sb.append(", ");
                                    }
                                    Player player = PlayerService.findPlayer(s);
                                    if (player != null) {
                                        if (player.getPlayActive() == 1) {
                                            sb.append(player.get_name());
                                        }
                                    }

                                    count++;
                                }
                                List<String> playerList = PlayerService.findAllActivePlayerAddressExceptLocalPlayer();
                                Constant.monopolyTableScreen.setNoInternetDialog(new CustomAlertDialog());
                                if (lostPlayers.size() == playerList.size()) {
                                    sb.append(". You need to exit this game! You are able to resume the game by re-invite the same players.");
                                    Constant.monopolyTableScreen.getNoInternetDialog().showDialog(activity, "Connection Problem", "Unable to connect to " + sb.toString(), 9, null);
                                    Constant.monopolyTableScreen.getNoInternetDialog().yesButton.setText(context.getResources().getString(R.string.exit));
                                    Constant.monopolyTableScreen.getNoInternetDialog().dialog.setCancelable(false);
                                } else {
                                    sb.append(". You are able to resume the game by re-invite the same players or continue playing without those players.");
                                    Constant.monopolyTableScreen.getNoInternetDialog().showDialog(activity, "Connection Problem", "Unable to connect to " + sb.toString(), 9, null);
                                    Constant.monopolyTableScreen.getNoInternetDialog().yesButton.setText(context.getResources().getString(R.string.exit));
                                    Constant.monopolyTableScreen.getNoInternetDialog().noButton.setText(context.getResources().getString(R.string.continue_play));
                                    Constant.monopolyTableScreen.getNoInternetDialog().noButton.setVisibility(View.VISIBLE);
                                    Constant.monopolyTableScreen.getNoInternetDialog().dialog.setCancelable(false);
                                }

                                sb.delete(0, sb.length());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void syncResponse(String responseSeqCode, String toAddress, boolean sendAll) {
        synchronized (activity.getApplicationContext()) {
            log.info("<<<***responseSeqCode***>>>: " + responseSeqCode);
            SequenceCodeBean bean = SequenceCodeService.findSequence(responseSeqCode);
            if (bean != null) {
                JSONArray jsonArrayFinal = new JSONArray();
                try {
                    jsonArrayFinal.put(new JSONObject().put("resp_seq_id", responseSeqCode));
                    jsonArrayFinal.put(new JSONObject().put("resp_seq_frm", getLocalAddress()));
                    jsonArrayFinal.put(new JSONObject().put("resp_seq_to", toAddress));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String toSend = jsonArrayFinal.toString();
                log.info("response to send : " + toSend);
                log.info("response length: " + toSend.length());
                Player player = PlayerService.findPlayer(getLocalAddress());

                if (player != null) {
                    if (player.getPlayVia() == 1) {
                        String sendTo = "ALL";
                        if (bean.getType() == 1) {
                            sendTo = toAddress;
                        }

                        Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                    } else if (player.getPlayVia() == 2) {
                        if (sendAll) {
                            broadcastDataAll(toSend);
                        } else {
                            broadcastDataTo(toSend, toAddress);
                        }
                    }
                } else {
                    log.error("player == null");
                }
            }
        }
    }

    public void syncRequestSeq(String seqId, int type, String toAddress, String fromAddress) {
        synchronized (activity.getApplicationContext()) {
            JSONArray jsonArrayFinal = new JSONArray();
            try {
                jsonArrayFinal.put(new JSONObject().put("req_seq", seqId));
                jsonArrayFinal.put(new JSONObject().put("req_seq_to", toAddress));
                jsonArrayFinal.put(new JSONObject().put("req_seq_frm", fromAddress));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String toSend = jsonArrayFinal.toString();
            log.info("toSend syncRequestSeq: " + toSend);
            log.info("toSend syncRequestSeq length: " + toSend.length());
            Player player = PlayerService.findActivePlayer(1);
            if (player != null) {
                if (player.getPlayVia() == 1) {
                    String sendTo = "ALL";
                    if (type == 1) {
                        sendTo = toAddress;
                    }
                    Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                } else if (player.getPlayVia() == 2) {
                    broadcastDataTo(toSend, toAddress);
                }
            }
        }
    }

    public void syncResentSeq(String seqId, String content, int type, String toAddress, String fromAddress) {
        synchronized (activity.getApplicationContext()) {
            JSONArray jsonArrayFinal = new JSONArray();
            try {
                jsonArrayFinal.put(new JSONObject().put("r_seq", seqId));
                jsonArrayFinal.put(new JSONObject().put("r_seq_cont", content));
                jsonArrayFinal.put(new JSONObject().put("r_seq_type", type));
                jsonArrayFinal.put(new JSONObject().put("r_seq_to", toAddress));
                jsonArrayFinal.put(new JSONObject().put("r_seq_frm", fromAddress));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String toSend = jsonArrayFinal.toString();
            log.info("toSend syncResentSeq: " + toSend);
            log.info("toSend syncResentSeq length: " + toSend.length());
            Player player = PlayerService.findActivePlayer(1);
            if (player != null) {
                if (player.getPlayVia() == 1) {
                    String sendTo = "ALL";
                    if (type == 1) {
                        sendTo = toAddress;
                    }
                    Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                } else if (player.getPlayVia() == 2) {
                    broadcastDataTo(toSend, toAddress);
                }
            }
        }
    }

    public void syncMessageCommunication(String split) {
        synchronized (activity.getApplicationContext()) {
            try {
                if (split != null && !Constant.isWaiting) {
                    JSONArray jsonArray = new JSONArray(split);
                    JSONObject jObj = jsonArray.getJSONObject(0);
                    if (jObj.has("ping")) {
                        String fromAddress = jsonArray.getJSONObject(1).getString("sync_who");
                        Constant.gameMethod.responsePing(fromAddress);
                        return;
                    } else if (jObj.has("resp_ping")) {
                        SaveSharedPreference.removePrefPing(context);
                        return;
                    } else if (jObj.has("ping_to")) {
                        String fromAddress = jsonArray.getJSONObject(1).getString("sync_who");
                        Constant.gameMethod.responsePingTo(fromAddress);
                        return;
                    } else if (jObj.has("resp_ping_to")) {
                        String fromAddress = jsonArray.getJSONObject(1).getString("sync_who");
                        SaveSharedPreference.removePrefPingTo(context, fromAddress);
                        return;
                    } else {
                        log.debug("jsonArray " + jsonArray);
                        log.debug("jObj " + jObj);
                        if (jObj.has("seq")) {
                            JSONArray array = new JSONArray(jsonArray.getJSONObject(1).getString("seq_cont"));
                            boolean playAgain = processPlayAgain(array);
                            if (playAgain) {
                                Player local = Constant.gameMethod.getLocalPlayer();
                                Player p = PlayerService.findPlayer(Constant.monopolyTableScreen.getWhoWin());
                                if (p != null && local != null && !local.get_address().equals(p.get_address())) {
                                    Constant.gameMethod.dismissAlertWinDialog();
                                }
                                Constant.monopolyTableScreen.setWhoWin(0);
                                Constant.isWin = false;
                                Constant.gameMethod.deleteActionOption(100);
                                SequenceCodeService.deleteAllSequences();
                                PendingSequenceCodeService.deleteAllPendingSequences();
                                Constant.gameMethod.startPendingTimer();
                            }
                        }
                    }

                    if (jObj.has("seq")) {
                        String seqCode = jObj.getString("seq");
                        String content = jsonArray.getJSONObject(1).getString("seq_cont");
                        int type = jsonArray.getJSONObject(2).getInt("seq_type");
                        String addressFrom = jsonArray.getJSONObject(3).getString("seq_frm");
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }


                        SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
                        if (sequenceBean == null) {
                            processSequence(seqCode, content, type, addressFrom);
                        } else {
                            log.debug("<<<===*** sequence Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " + sequenceBean.getMessage() + " ***===>>>");
                            Constant.gameMethod.syncResponse(seqCode, addressFrom, false);
                        }
                    } else if (jObj.has("req_seq")) {
                        String seqCode = jObj.getString("req_seq");
                        String addressTo = jsonArray.getJSONObject(1).getString("req_seq_to");
                        String addressFrom = jsonArray.getJSONObject(2).getString("req_seq_frm");
                        String localAddress = getLocalAddress();
                        log.debug("<<<===***addressFrom: " + addressFrom + " ***===>>>");
                        log.debug("<<<===***addressTo: " + addressTo + " ***===>>>");
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }
                        String temp2 = Constant.monopolyTableScreen.getResumePlayerAddress(addressTo);
                        if (temp2 != null) {
                            addressTo = temp2;
                        }
                        log.debug("<<<===***addressTo: " + addressTo + " localAddress: " + localAddress + " ***===>>>");
                        if (addressTo.equals(localAddress)) {
                            log.debug("<<<===***REQUEST_SEQUENCE FROM: " + addressFrom + " seqCode: " + seqCode + " ***===>>>");
                            SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
                            if (sequenceBean == null) {
                                log.debug("<<<===*** Request Failed for SqeCode: " + seqCode + " ***===>>>");
                            } else {
                                log.debug("<<<===*** Request Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " + sequenceBean.getMessage() + " ***===>>>");
                                Constant.gameMethod.syncResentSeq(sequenceBean.getSeqCode(), sequenceBean.getMessage(), sequenceBean.getType(), addressFrom, localAddress);
                            }
                        }
                    } else if (jObj.has("resp_seq_id")) {
                        String seqCode = jObj.getString("resp_seq_id");
                        String addressFrom = jsonArray.getJSONObject(1).getString("resp_seq_frm");
                        String addressTo = jsonArray.getJSONObject(2).getString("resp_seq_to");
                        String localAddress = getLocalAddress();
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }
                        String temp2 = Constant.monopolyTableScreen.getResumePlayerAddress(addressTo);
                        if (temp2 != null) {
                            addressTo = temp2;
                        }
                        if (addressTo.equals(localAddress)) {
                            SaveSharedPreference.removePrefPingTo(context, addressFrom);
                            PendingSequenceCodeBean pendingSequenceBean = PendingSequenceCodeService.findPendingSequence(seqCode, addressFrom);
                            if (pendingSequenceBean != null) {
                                PendingSequenceCodeService.deleteSequence((PendingSequenceCodeBean) pendingSequenceBean.clone());
                                if (Constant.mPlaying) {
                                    Constant.gameMethod.deleteActionOption(165, addressFrom);
                                    Constant.gameMethod.startProgressBar();
                                }

                            }

                            Object object = Constant.gameMethod.getActionOption(164);
                            if (object != null && object.equals(seqCode)) {

                                handleWaitSwitchPlayer(addressFrom);

                            }
                        }
                    } else if (jObj.has("r_seq")) {
                        String seqCode = jObj.getString("r_seq");
                        String content = jsonArray.getJSONObject(1).getString("r_seq_cont");
                        int type = jsonArray.getJSONObject(2).getInt("r_seq_type");
                        String addressTo = jsonArray.getJSONObject(3).getString("r_seq_to");
                        String addressFrom = jsonArray.getJSONObject(4).getString("r_seq_frm");
                        String localAddress = getLocalAddress();
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }
                        String temp2 = Constant.monopolyTableScreen.getResumePlayerAddress(addressTo);
                        if (temp2 != null) {
                            addressTo = temp2;
                        }
                        log.debug("<<<===***addressTo: " + addressTo + " localAddress: " + localAddress + " ***===>>>");
                        if (addressTo.equals(localAddress)) {
                            SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
                            if (sequenceBean == null) {
                                processSequence(seqCode, content, type, addressFrom);
                            } else {
                                log.debug("<<<===*** resent Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " + sequenceBean.getMessage() + " ***===>>>");
                                Constant.gameMethod.syncResponse(seqCode, addressFrom, false);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Constant.gameMethod.getActionOption(106) != null) {
                Constant.gameMethod.cancelTimer();
            }
        }
    }

	/*
	 * Applies synced game messages and drives the table screen's dialogs, sign buttons and popup. Work
	 * is routed through Constant.gameMethod and Constant.monopolyTableScreen rather than through this
	 * instance.
	 */



    /**
     * Applies one received message. For type 1 the code must look like "<prefix>-<number>", and
     * only the id directly after the latest local one is applied. Other types skip the order
     * check.
     */
    private void processSequence(String seqCode, String content, int type, String addressFrom) {
        boolean isTrue = true;

        // request missing sequences when the received id does not follow the latest local one
        if (type == 1) {
            if (seqCode == null) {
                log.error("Missing sequence code");
                return;
            }
            String[] splitCode = seqCode.split("-");
            if (splitCode.length < 2) {
                log.error("Invalid sequence code: " + seqCode);
                return;
            }
            int seqId;
            try {
                seqId = Integer.parseInt(splitCode[1]);
            } catch (NumberFormatException e) {
                log.error("Invalid sequence code: " + seqCode);
                return;
            }
            // The latest applied id is one below the next id to be issued. If getNewSeqId()
            // returns 8, the latest is 7, so "X-8" is in order. "X-10" makes seq 8, and "X-8" is
            // requested from the sender. An older id such as "X-5" gives 8 < 5 false, so nothing
            // is requested and the message is dropped.
            int latestSqeId = Constant.gameMethod.getNewSeqId() - 1;
            log.debug("latestSqeId: " + latestSqeId + " seqId - 1 " + (seqId - 1));

            if(latestSqeId == (seqId - 1)) {
                isTrue = true;
            } else {
                isTrue = false;
                int seq = latestSqeId + 1;
                log.debug("request seq: " + seq + " seqId " + seqId);
                // A gap makes this method request only the first missing id. The message that
                // showed the gap is neither applied, stored nor acknowledged, so it has to arrive
                // again later.
                if(seq < seqId) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(splitCode[0]).append("-").append(seq);
                    Constant.gameMethod.syncRequestSeq(sb.toString(), 1, addressFrom,
                            getLocalAddress());
                    sb.delete(0, sb.length());
                }
            }
        }

        if(isTrue) {
            boolean isValid = true;

            //check sequence if exist
            SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
            // A sequence already on record is not applied again. isValid stays true, though, so it
            // is stored and acknowledged once more, which answers a resend whose first
            // acknowledgement was lost.
            if (sequenceBean == null) {
                isValid = Constant.gameMethod.handleMessageBroadcast(seqCode, content);
            } else {
                log.debug("<<<===*** Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " +
                            sequenceBean.getMessage() + " type: " + sequenceBean.getType() +
                            " ***===>>>");
            }

            if(isValid) {
                //insert sequence bean
                SequenceCodeBean insertBean = new SequenceCodeBean();
                insertBean.setSeqCode(seqCode);
                insertBean.setMessage(content);
                insertBean.setType(type);
                SequenceCodeService.insertSequence((SequenceCodeBean) insertBean.clone());

                // The final flag of syncResponse is true only when no game is in progress.
                if(Constant.mPlaying) {
                    //response sequence code
                    Constant.gameMethod.syncResponse(seqCode, addressFrom, false);
                } else {
                    Constant.gameMethod.syncResponse(seqCode, addressFrom, true);
                }
            }
        }
    }

    /**
     * All message handling is serialized on the application context, so concurrent receive threads
     * cannot interleave game-state updates. Returns true only when the caller should store and
     * acknowledge the sequence. Parse errors and ignored messages return false.
     */
    private boolean handleMessageBroadcast(String seqCode, String content) {
        synchronized (activity.getApplicationContext()) {
            boolean isValid = false;
            // Lenient parsing accepts the loosely formed JSON that is embedded as strings inside
            // the message.
            GsonBuilder gbuilder = new GsonBuilder().setLenient();
            gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
            final Gson gson = gbuilder.create();
            JSONArray jsonArray;
            JsonReader reader = null;
            try {
                // Only the first object of the array selects the handler. The handlers receive the
                // whole array.
                jsonArray = new JSONArray(content);
                JSONObject jObj = jsonArray.getJSONObject(0);

                if (jObj.has(String.valueOf(115))) {
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_CHANGE_PLAYER_NAME))");
                    Constant.gameMethod.processChangeName(jsonArray);
                    isValid = true;
                } else if (jObj.has(String.valueOf(117))) {
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_PLAYER_NAME))");
                    Constant.gameMethod.processSyncName(jsonArray);
                    isValid = true;
                } else if (jObj.has("sync_csr")) {
                    log.debug("jObj.has(Constant.SYNC_CHECK_SAVE_RECORD)");
                    Constant.gameMethod.processWaitSyncSaveRecord(jsonArray);
                    isValid = true;
                } else if (jObj.has(String.valueOf(120))) {
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_SYNC_PLAYER))");
                    Constant.gameMethod.processWaitSyncPlayerPointView(jsonArray);
                    isValid = true;
                } else if (jObj.has("play")) {
                    log.debug("jObj.has(Constant.PLAY)");
                    String message = jObj.getString("play");
                    // An empty "play" string leaves reader null. The current deck is then kept,
                    // but a client still starts the game.
                    if(!message.equals("")) {
                        reader = new JsonReader(new StringReader(message));
                        reader.setLenient(true); //lenient parsing of the embedded JSON
                    }

                    // Only a client takes the deck from the message: a Bluetooth client not yet
                    // playing, or a non-host Internet player. On the host isValid stays false, so
                    // a "play" message is neither stored nor acknowledged there.
                    if ((!Constant.mPlaying && Constant.isBluetooth && Constant.bluetoothChatService != null &&
                            !Constant.bluetoothChatService.isHost()) ||
                            (Constant.isInternet && !Constant.isInternetHost)) {

                        if (reader != null) {
                            Constant.monopolyTableScreen.setCardDeck(gson.fromJson
                                    (reader, int[].class));

                            log.debug("**** GameMethod.cardDeck **** " +
                                    Constant.monopolyTableScreen.getCardDeck().length);
                        }

                        //start game
                        log.debug("start Game.");
                        Constant.monopolyTableScreen.startGameView();
                        isValid = true;
                    }

                } else if (jObj.has("ch")) {
                    log.debug("jObj.has(Constant.CHAT)");
                    String message = jObj.getString("ch");
                    reader = new JsonReader(new StringReader(message));
                    reader.setLenient(true); //lenient parsing of the embedded JSON

                    ChatBean chatBean = gson.fromJson(reader, ChatBean.class);
                    // Chat type 1 is always kept in the screen's list, but it is shown only when
                    // the screen is ready for its audio key. Other types are shown at once. Clones
                    // are passed so each holder gets its own copy.
                    if(chatBean.getChatType() == 1) {
                        Constant.monopolyTableScreen.addChatBeanList((ChatBean) chatBean.clone());
                        if(Constant.monopolyTableScreen.isReadyToListen(chatBean.getChatAudioKey())) {
                            Constant.gameMethod.addLocalChatAdapter((ChatBean) chatBean.clone());
                        }
                    } else {
                        Constant.gameMethod.addLocalChatAdapter((ChatBean) chatBean.clone());
                    }

                    isValid = true;
                } else if(jObj.has(String.valueOf(121))) {
                    //sync recycle player card
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_RECYCLE_PLAYER))");
                    // The anonymous TypeToken subclass keeps the generic map type, which Gson
                    // needs to build a ConcurrentHashMap<String, Integer>.
                    Type listType = new TypeToken<ConcurrentHashMap<String, Integer>>() {}.getType();
                    ConcurrentHashMap<String, Integer> lostPlayers = gson.fromJson
                            (jObj.getString(String.valueOf(121)), listType);

                    //recycle player
                    if(lostPlayers.size() > 0) {
                        for (String s3 : lostPlayers.keySet()) {
                            Player player = PlayerService.findPlayer(s3);
                            if(player != null && player.getPlayActive() == 1) {
                                //recycle player card
                                Constant.gameMethod.recyclePlayers(player.get_address());

                                //sync recycle next player
                                Constant.gameMethod.setRecycleNextPlayer(player.get_address());
                            }
                        }
                    }

                    isValid = true;
                } else {
                    // From here on the key checks are independent ifs, not else-ifs. An object
                    // holding several keys runs every matching handler in this order, and isValid
                    // keeps only the result of the last one. A "sync_finish" object still falls
                    // through to the checks below.
                    if(jObj.has("sync_finish")) {
                        //sync finish to exit game from game table
                        log.debug("jObj.has(Constant.SYNC_FINISH)");
                        Constant.gameMethod.exit();
                        isValid = true;
                    }

                    if (activity != null) {
                        // The table screen is shown before any game action is applied, because the
                        // handlers below update its views.
                        if (Constant.mCurScreen != R.id.screen_game) {
                            Constant.gameMethod.switchToScreen(R.id.screen_game);
                        }

                        if (jObj.has(String.valueOf(116))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_DEAL_OUT))");
                            isValid = Constant.gameMethod.processWaitDealOut(jsonArray);
                        }

                        if (jObj.has(String.valueOf(118))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_RESET_DECK))");
                            isValid = Constant.gameMethod.processWaitResetDeck(jsonArray);
                        }

                        if (jObj.has(String.valueOf(119))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_SWITCH_PLAYER))");
                            isValid = Constant.gameMethod.processWaitSwitchPlayer(jsonArray);
                        }

                        if(jObj.has(String.valueOf(103))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_DECK2_CARD))");
                            Constant.gameMethod.checkContinueGame();
                            DeckRules deckRules = new DeckRules(activity);
                            isValid = deckRules.processHandDeck2(jsonArray, seqCode);
                        }

                        if(jObj.has(String.valueOf(104))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_MONEY_CARD))");
                            Constant.gameMethod.checkContinueGame();
                            BankRules bankRules = new BankRules(activity);
                            isValid = bankRules.processBank(jsonArray);
                        }

                        if(jObj.has(String.valueOf(102))) {
                            Constant.gameMethod.checkContinueGame();
                            PropertyRules propertyRules = new PropertyRules(activity);
                            isValid = propertyRules.processProperty(jsonArray);
                        }

                        if(jObj.has(String.valueOf(113))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_PROP_CARD_LOOP))");
                            PropertyRules propertyRules = new PropertyRules(activity);
                            isValid = propertyRules.processPropertyLoop(jsonArray);
                        }

                        if(jObj.has(String.valueOf(101))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_MULTI_CARD))");
                            PropertyRules propertyRules = new PropertyRules(Constant.gameMethod.getActivity());
                            isValid = propertyRules.processPropertyMultiColor(jsonArray);
                        }

                        // A payment stores its own sequence record with type 0 and acknowledges
                        // the address taken from the second array element. It then forces isValid
                        // to false so processSequence does not store or acknowledge it a second
                        // time. A missing second element throws JSONException and ends up in the
                        // catch below.
                        if (jObj.has(String.valueOf(107))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_PAYMENT))");
                            //insert sequence bean
                            SequenceCodeBean insertBean = new SequenceCodeBean();
                            insertBean.setSeqCode(seqCode);
                            insertBean.setMessage(content);
                            insertBean.setType(0);
                            SequenceCodeService.insertSequence((SequenceCodeBean) insertBean.clone());

                            String fromAddress = Constant.gameMethod.handleUpdateAddress
                                    (jsonArray.getJSONObject(1));

                            //response sequence code msg
                            Constant.gameMethod.syncResponse(seqCode, fromAddress, false);

                            PaymentRules paymentRules = new PaymentRules(activity);
                            paymentRules.processPayment(jsonArray);
                            isValid = false;
                        }

                        if(jObj.has(String.valueOf(106))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_DEAL_DECK1_TO_HAND))");
                            DeckRules deckRules = new DeckRules(activity);
                            isValid = deckRules.processDeck1ToHand(jsonArray);
                        }

                        if (jObj.has(String.valueOf(100))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_SWITCH_PLAYER))");
                            isValid = Constant.gameMethod.processSwitchTurn(jsonArray);
                        }

                        if(jObj.has(String.valueOf(108))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_SLY_DEAL))");
                            SlyDealRules slyDealRules = new SlyDealRules(activity);
                            isValid = slyDealRules.processSlyDeal(jsonArray);
                        }

                        if(jObj.has(String.valueOf(109))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_SAY_NO_RESPONSE))");
                            String updateAddress = null;
                            String sayNoValue = null;
                            // Index 0 holds the action key, so the scan starts at 1. A missing
                            // "sync_who" or "sync_no_val" is passed on as null.
                            for (int i = 1; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                if (jobj.has("sync_who")) {
                                    updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);

                                }
                                if (jobj.has("sync_no_val")) {
                                    sayNoValue = jobj.getString("sync_no_val");
                                }
                            }

                            JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                            justSayNoRules.processSayNoResponse(null, sayNoValue,
                                    updateAddress, null, null);
                            isValid = true;
                        }

                        if(jObj.has(String.valueOf(110))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_FORCED_DEAL))");
                            ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                            isValid = forcedDealRules.processForcedDeal(jsonArray);
                        }

                        if(jObj.has(String.valueOf(111))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_DEAL_BREAKER))");
                            DealBreakerRules dealBreakerRules = new DealBreakerRules(Constant.gameMethod.getActivity());
                            isValid = dealBreakerRules.processDealBreaker(jsonArray);
                        }

                        if(jObj.has(String.valueOf(112))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_FULL_PROP))");
                            PropertyRules propertyRules = new PropertyRules(activity);
                            isValid = propertyRules.processAddFullProperty(jsonArray);
                        }

                        if(jObj.has(String.valueOf(114))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_RESET_DECK2))");
                            DeckRules deckRules = new DeckRules(activity);
                            isValid = deckRules.processResetDeck2(jsonArray);
                        }

                        // stop the timer while a deck-to-hand deal action is pending
                        if(Constant.gameMethod.getActionOption(106) != null) {
                            Constant.gameMethod.cancelTimer();
                        }
                    }
                }

            } catch (JSONException e) {
                isValid = false;
                e.printStackTrace();
                log.error(e.getMessage());
            }

            log.debug("isValid: " + isValid);
            return isValid;
        }
    }

    /**
     * Builds the dialog for ids 2 to 7 and returns null for any other id. Ids 3 and 7 can be
     * cancelled, id 6 is shown at once, and id 5 opens the drawer and shows the chat dialog.
     */
    public Dialog onCreateDialog(AppCompatActivity context, int id, Class<?> className) {
        Dialog dialog = null;
        CustomAlertDialog alert = new CustomAlertDialog();
        switch (id) {
            case 2:
                Constant.monopolyTableScreen.setAlertResponseDialog(alert.showDialog(context, Constant.monopolyTableScreen.getDialogTitle(),
                        Constant.monopolyTableScreen.getDialogMessage(), 2, null));
                dialog = Constant.monopolyTableScreen.getAlertResponseDialog();
                break;
            case 3:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        3, className));
                // This reads alert.dialog, which showDialog has just set, so the call must stay
                // after showDialog.
                alert.dialog.setCancelable(true);
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            case 4:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        4, null));
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            case 5: // add chat message view
                Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);
                Constant.monopolyTableScreen.getChatDialog().show();
                dialog = Constant.monopolyTableScreen.getChatDialog();
                break;
            case 6:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        6, null));
                Constant.monopolyTableScreen.getAlertDialog().show();
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            case 7:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        7, null));
                alert.dialog.setCancelable(true);
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    public void setPrefInProgress(boolean b) {
        SaveSharedPreference.setPrefInProgress(context, b);
    }

    /**
     * isGreen hides the sign button and a red state shows it. The tooltip is stored for any
     * position, but only positions 1 to 5 change a button.
     */
    public void setBtnSign(int position, boolean isGreen, String msg) {
        //change toolTipMessage when perform double rent
        if(!isGreen && msg == null && Constant.gameMethod.getActionOption(138) != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(" and ").append("<b>").append("Double Rent").append("</b>").append(" it to ");
            log.info("<<<===Previous===>>>: " + Constant.monopolyTableScreen.getToolTipMessage().get(position));

            if(Constant.monopolyTableScreen.getToolTipMessage().get(position) != null &&
                    Constant.monopolyTableScreen.getToolTipMessage().get(position).
                    contains(sb.toString())) {
                String[] split = Constant.monopolyTableScreen.getToolTipMessage().get(position).
                        split(sb.toString());
                msg = split[0];
                log.info("<<<===Previous msg===>>>: " + msg);
            } else if(Constant.monopolyTableScreen.getToolTipMessage().get(position) != null) {
                msg = Constant.monopolyTableScreen.getToolTipMessage().get(position);
            }

            sb.delete(0, sb.length());
        }

        Constant.monopolyTableScreen.addToolTipMessage(position, msg);
        switch (position) {
            case 1:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign1().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign1().setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign2().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign2().setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign3().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign3().setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign4().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign4().setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign5().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign5().setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Despite the name, this only attaches click listeners to sign buttons 1 to 5. Visibility is
     * left unchanged, and other positions are ignored.
     */
    private void setBtnSignVisible(int position) {

        switch (position) {
            case 1:
                    Constant.monopolyTableScreen.getBtnSign1().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 2:
                    Constant.monopolyTableScreen.getBtnSign2().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 3:
                    Constant.monopolyTableScreen.getBtnSign3().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 4:
                    Constant.monopolyTableScreen.getBtnSign4().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 5:
                    Constant.monopolyTableScreen.getBtnSign5().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
        }
    }

    /**
     * The window is dismissed before its view's bitmaps are recycled. Both references are cleared
     * even when the window was not showing, so later calls see no popup.
     */
    public void dismissPopupWindow() {
        if (Constant.monopolyTableScreen.getPopupWindow() != null
                && Constant.monopolyTableScreen.getPopupWindow().isShowing()) {
            log.info("MonopolyTableScreen.popupWindow != null isShowing"
                    + Constant.monopolyTableScreen.getPopupWindow().isShowing());
            Constant.monopolyTableScreen.getPopupWindow().dismiss();
            Constant.recycleBitmap(Constant.monopolyTableScreen.getPopupView());
        }

        Constant.monopolyTableScreen.setPopupWindow(null);
        Constant.monopolyTableScreen.setPopupView(null);
    }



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
				case 102:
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
				case 119:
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
			case 119:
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

			case 102:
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

	public void sendChatMessage(ChatBean chatBean) {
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
					// The code reads like "CHAT_14:05:09_<point view>_<nano time>"; the nano time
					// keeps apart messages sent in the same second (voice fragments), as the
					// receiver drops a code it already holds. It is sent with type 0, so no SYNC
					// number is used up.
					stringBuilderSeq.append("CHAT").append("_").append(localTime).append("_").append(player.getPlayerPointView()).append("_").append(System.nanoTime());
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




    /**
     * Chat rows are added on the UI thread because the drawer adapter and drawer are views. The
     * list keeps at most 25 rows by dropping the oldest one after each add.
     */
    private void addLocalChatAdapter(final ChatBean chatBean) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A clone is stored so later changes to the caller's bean do not alter the row
                // already shown.
                Constant.monopolyTableScreen.getDrawerChatAdapter().add((ChatBean) chatBean.clone());
                if(Constant.monopolyTableScreen.getDrawerChatAdapter().getCount() > 25) {
                    ChatBean m = Constant.monopolyTableScreen.getDrawerChatAdapter().getItem(0);
                    if(m != null) {
                        Constant.monopolyTableScreen.getDrawerChatAdapter().remove(m);
                        // Audio entries (chat type 1) also have a bean list keyed by their audio
                        // key, which is cleared when the row is dropped.
                        if(m.getChatType() == 1) {
                            Constant.monopolyTableScreen.removeChatBeanList(m.getChatAudioKey());
                        }
                    }
                }
                Constant.monopolyTableScreen.getDrawerChatAdapter().notifyDataSetChanged();
                Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Returns the leading decimal digit by dividing by 10 until one digit remains. For example,
     * 4731 gives 4, -4731 gives -4 because division truncates toward zero, and 0 gives 0.
     */
    public int firstDigit(int num) {
        return num/10 != 0 ? firstDigit(num/10) : num;
    }

    /**
     * Writes the data to saveKey.txt, then packs it into saveKey.zip. The zip step deletes the
     * .txt, so only the zip is left. Failures are logged, never thrown.
     */
    private void writeToFile(String saveKey, String data) {
        boolean isSuccess = true;
        FileOutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStream = context.openFileOutput(saveKey+".txt", Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(data);
        } catch (IOException e) {
            isSuccess = false;
            log.error("Exception", "File write failed: " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                // The writer is closed before the stream so its buffered characters reach the
                // file.
                if(outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if(outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is zipped only if the write succeeded, so a failed write never replaces an
        // existing zip.
        if(isSuccess) {
            File mydir = context.getFilesDir();
            File unzipFile = new File(mydir, saveKey + ".txt");
            String[] files = {unzipFile.getAbsolutePath()};
            log.info("prepare write file: "+unzipFile.length());

            File zipfileTo = new File(mydir, saveKey+".zip");

            try {
                log.info("zip location: "+zipfileTo.getAbsolutePath());

                zip(files, zipfileTo.getAbsolutePath());
            } catch (IOException e) {
                log.error("Exception", "zip file failed: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the saved text or null. Unzipping recreates saveKey.txt in the files directory, and
     * it stays there until deleteSaveRecordUnZip removes it.
     */
    private String readFromFile(String saveKey) {
        String ret = null;
        File mydir = null;
        File unzipFile = null;
        boolean isSuccess = unZipFile(saveKey);
        if(isSuccess) {
            isSuccess = true;
            mydir = context.getFilesDir();
            unzipFile = new File(mydir, saveKey + ".txt");
            log.info("prepare unzip file: "+unzipFile.getAbsolutePath());
            int size = (int) unzipFile.length();
            log.info("prepare unzip file length: "+size);
            // The buffer is sized to the whole file length, and the file is read in one call.
            byte[] bytes = new byte[size];

            FileInputStream in = null;
            try {
                in = new FileInputStream(unzipFile);
                in.read(bytes);
            } catch(FileNotFoundException e) {
                isSuccess = false;
                log.error("Exception", "FileNotFoundException: " + e.toString());
                e.printStackTrace();
            } catch(IOException e) {
                isSuccess = false;
                e.printStackTrace();
                log.error("IOException", "IOException: " + e.toString());
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(isSuccess) {
                ret = new String(bytes);
            }
        }
        return ret;
    }

    /**
     * Each source file is deleted in the finally block, whether or not its copy into the archive
     * succeeded. Errors while copying are only logged. Errors opening a source or the zip are
     * thrown.
     */
    private void zip(String[] files, String zipFile) throws IOException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            byte data[] = new byte[1024];

            for (String file : files) {
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                try {
                    // The entry name is only the part after the last '/', so no directories are
                    // stored. unZipFile writes it back into the files directory under that name.
                    ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                } catch(Exception e) {
                    log.error("Failed to zip save file", e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    origin.close();
                    File oldFile = new File(file);
                    log.info("delete "+oldFile.getAbsolutePath());
                    boolean deleted = oldFile.delete();
                    if(!deleted) {
                        log.info("Failed to delete "+oldFile.getAbsolutePath());
                    }
                }
            }
        } finally {
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Extracts every entry of saveKey.zip into the app's private files directory. Returns false on
     * any exception, including a missing zip.
     */
    private boolean unZipFile(String saveKey) {
        boolean ok = true;
        try {
            File mydir = context.getFilesDir();
            File fileZipFile = new File(mydir, saveKey + ".zip");
            FileInputStream in = new FileInputStream(fileZipFile);
            log.info("zipFile "+fileZipFile.getAbsolutePath());
            int buffer = 1024;
            ZipInputStream zipInputStream = new ZipInputStream(in);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                FileOutputStream zipOutputStream = context.openFileOutput(zipEntry.getName(), Context.MODE_PRIVATE);
                int size;
                byte[] buffer1 = new byte[buffer];
                while ((size = zipInputStream.read(buffer1)) > 0) {
                    zipOutputStream.write(buffer1, 0, size);
                }
                zipOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    public void deleteSaveRecordZip(String saveKey) {
            File mydir = context.getFilesDir();
            File zipFile = new File(mydir, saveKey + ".zip");
            if(zipFile.exists()) {
                boolean deleted = zipFile.delete();
                if (!deleted) {
                    log.info("Failed to delete " + zipFile.getAbsolutePath());
                }
            }
    }

    void deleteSaveRecordUnZip(String saveKey) {
        File mydir = context.getFilesDir();
        File unzipFile = new File(mydir, saveKey + ".txt");
        if(unzipFile.exists()) {
            boolean deleted = unzipFile.delete();
            if (!deleted) {
                log.info("Failed to delete " + unzipFile.getAbsolutePath());
            }
        }
    }

    public void deleteScreenShotFile() {
        log.info("deleteScreenShotFile");
        File mydir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.scandiumsc.cardsdeal/files/");
        // Files are removed only while no alert window is showing.
        if(Constant.alertWin == null || (Constant.alertWin != null && !Constant.alertWin.isShowing())) {
            try {
                delete(mydir);
            } catch (IOException e) {
                log.error("failed deleteScreenShotFile", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Recurses into directories and deletes only plain files, so the directory tree itself
     * remains.
     */
    void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        } else {
            log.info("delete ScreenShotFile "+f.getName());
            if (!f.delete()) {
                log.error("Failed to delete file: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Acts only on the local player's turn. It resets option 162 to hold just the local address
     * and cancels the timer before starting task 119.
     */
    public void waitCompleteSync() {
        log.info("waitCompleteSync isYourTurn "+Constant.monopolyTableScreen.isYourTurn());
        if(Constant.monopolyTableScreen.isYourTurn()) {
            List<String> list = new ArrayList<>();
            list.add(Constant.gameMethod.getLocalAddress());
            Constant.gameMethod.deleteActionOption(162);
            for (String s : list) {
                ActionOptionBean actionOptionBean = new ActionOptionBean(162, s, 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
            Constant.gameMethod.cancelTimer();
            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
            runner.execute(String.valueOf(119), null);
        }
    }

    /**
     * True exactly when an address was supplied.
     */
    private boolean processWaitCompleteSync(String updateAddress) {
        return updateAddress != null;
    }

    /**
     * Collects the addresses that reported under option 162. An address reported twice is counted
     * twice.
     */
    private void handleWaitSwitchPlayer(String updateAddress) {
        if(Constant.monopolyTableScreen.isYourTurn()) {
            List<String> list = null;
            Object object = Constant.gameMethod.getActionOption(162);
            if (object != null) {
                list = (List) object;
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(updateAddress);
            List<Player> activePlayers = PlayerService.findAllActivePlayers();
            log.info("WaitSwitchPlayer TOTAL_PLAYERS " + activePlayers.size() + " list.size() " + list.size());

            // Once the count equals the number of active players, both pending options are cleared
            // and the switch to the next player's point of view is started.
            if (list.size() == activePlayers.size()) {
                Constant.gameMethod.deleteActionOption(162);
                Constant.gameMethod.deleteActionOption(164);
                log.info("ASYNC_SWITCH_PLAYER");
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(String.valueOf(100), String.valueOf(getPointOfviewNextplayer()), String.valueOf(true));
            } else {
                // Otherwise the option is rewritten with the grown list so the next report
                // continues from it.
                Constant.gameMethod.deleteActionOption(162);
                for (String s : list) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(162, s, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
            }
        }
    }

    /**
     * The game is saved before the player, card and sequence tables are emptied, because
     * saveRecordGame reads from those tables. Clearing the new save key afterwards keeps a later
     * save from reusing it.
     */
    private void stopViaService() {
        if(Constant.bluetoothChatService.getmChatService() != null) {
            Constant.bluetoothChatService.getmChatService().stop();
            Constant.bluetoothChatService.setmChatService(null);
        }
        Constant.gameMethod.saveRecordGame();
        SaveSharedPreference.setPrefNewSaveKey(context, null);
        log.info("deleteAllPlayer");
        PlayerService.deleteAllPlayer();
        PlayerCardService.deleteAllPlayerCard();
        SequenceCodeService.deleteAllSequences();
        PendingSequenceCodeService.deleteAllPendingSequences();
        Constant.monopolyTableScreen.setWhoWin(0);
    }

    /**
     * Builds keys of the form host_time_NNN. When keys for the same host and time exist, the last
     * match is taken as the highest. For example, a last key ending _007 gives _008, and _041
     * gives _042.
     */
    public String generateSaveRecordKey(String host) {
        log.info("generateSaveRecordKey hostId "+host);
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        String localTime = (Constant.dateformat2).format(currentLocalTime);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("_").append(localTime);
        List<SaveRecordBean> exist = SaveRecordService.findSaveRecordByKeyLike(sb.toString());
        sb.delete(0, sb.length());
        String finalKey;
        if(exist != null && exist.size() > 0) {
            // Index 3 is the sequence only when host and the formatted time together contain
            // exactly one underscore. checkContinueGame splits keys the same way.
            int seq = Integer.valueOf(exist.get(exist.size() - 1).getSaveKey().split("_")[3]);
            seq++;
            sb = new StringBuilder().append(host).append("_").append(localTime).append("_");
            // Pads to three digits. A sequence of 1000 or more appends nothing, so the key ends in
            // '_'.
            if (seq < 10) {
                sb.append("00").append(seq);
            } else if (seq < 100) {
                sb.append("0").append(seq);
            } else if (seq < 1000) {
                sb.append(seq);
            }
            finalKey = sb.toString();
            sb.delete(0, sb.length());
        } else {
            sb = new StringBuilder().append(host).append("_").append(localTime).append("_").append("001");
            finalKey = sb.toString();
            sb.delete(0, sb.length());
        }
        return finalKey;
    }

    /**
     * First discards the save being resumed: its record, zip and text file. Then it writes the
     * current game under the new key, unless a record with that key already exists.
     */
    void saveRecordGame() {
        log.info("saveRecordGame");
        if (SaveSharedPreference.getPrefResumeSaveKey(context) != null) {
            SaveRecordService.deleteSaveRecord(SaveSharedPreference.getPrefResumeSaveKey(context));
            Constant.gameMethod.deleteSaveRecordZip(SaveSharedPreference.getPrefResumeSaveKey(context));
            Constant.gameMethod.deleteSaveRecordUnZip(SaveSharedPreference.getPrefResumeSaveKey(context));
            SaveSharedPreference.setPrefResumeSaveKey(context, null);
        }
        if (SaveSharedPreference.getPrefNewSaveKey(context) != null) {
            log.info("saveRecordGame saveKey: " + SaveSharedPreference.getPrefNewSaveKey(context));
            List<SaveRecordBean> saveList = SaveRecordService.findSaveRecords();
            for (SaveRecordBean s : saveList) {
                log.info("SaveRecord " + s.getSaveKey());
            }
            SaveRecordBean exist = SaveRecordService.findSaveRecordByKey(SaveSharedPreference.getPrefNewSaveKey(context));
            if (exist == null) {
                try {
                    List<Player> players = PlayerService.findAllPlayers();
                    List<PlayerCardBean> pcbList = PlayerCardService.findAllCards();
                    List<SequenceCodeBean> sequenceCodeBeanList = SequenceCodeService.findAllSequences();
                    List<PendingSequenceCodeBean> pendingSequenceCodeBeanList = PendingSequenceCodeService.findPendingSequences();
                    List<ActionOptionBean> actionOptionBeanList = ActionOptionService.findAllActionOption();
                    log.info("saveRecordGame players.size(): " + players.size() + " pcbList.size(): " + pcbList.size());
                    // Nothing is saved without players and cards. The sections are keyed 1 to 5:
                    // cards, sequences, pending sequences, action options and players. Sections 2
                    // to 4 are left out when empty.
                    if (players.size() > 0 && pcbList.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(new JSONObject().put(String.valueOf(1), Constant.monopolyTableScreen.getGson().toJson(pcbList)));
                        if (sequenceCodeBeanList != null && sequenceCodeBeanList.size() > 0) {
                            jsonArray.put(new JSONObject().put(String.valueOf(2), Constant.monopolyTableScreen.getGson().toJson(sequenceCodeBeanList)));
                        }
                        if (pendingSequenceCodeBeanList != null && pendingSequenceCodeBeanList.size() > 0) {
                            jsonArray.put(new JSONObject().put(String.valueOf(3), Constant.monopolyTableScreen.getGson().toJson(pendingSequenceCodeBeanList)));
                        }
                        if (actionOptionBeanList != null && actionOptionBeanList.size() > 0) {
                            log.info("<<***actionOptionBeanList.size()***>> " + actionOptionBeanList.size());
                            jsonArray.put(new JSONObject().put(String.valueOf(4), Constant.monopolyTableScreen.getGson().toJson(actionOptionBeanList)));
                        }
                        jsonArray.put(new JSONObject().put(String.valueOf(5), Constant.monopolyTableScreen.getGson().toJson(players)));
                        Player localPlayer = Constant.gameMethod.getLocalPlayer();
                        String saveKey = SaveSharedPreference.getPrefNewSaveKey(context);
                        Constant.gameMethod.writeToFile(saveKey, jsonArray.toString());
                        List<Player> activePlayer = PlayerService.findAllActivePlayers();
                        // The record stores the local player's point of view and the number of
                        // active players at save time.
                        SaveRecordBean bean = new SaveRecordBean(saveKey, localPlayer.getPlayerPointView(), activePlayer.size());
                        SaveRecordService.insertSaveRecord(bean.clone());
                        log.info("saveRecordGame save to database saveKey: " + saveKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If a record already exists under the new key, the key moves to the next sequence (for
     * example, _003 becomes _004). The old record and its files are then deleted, so the next save
     * writes fresh.
     */
    void checkContinueGame() {
        if (SaveSharedPreference.getPrefNewSaveKey(context) != null) {
            SaveRecordBean saveRecordBean = SaveRecordService.findSaveRecordByKey(SaveSharedPreference.getPrefNewSaveKey(context));
            if (saveRecordBean != null) {
                String[] split = saveRecordBean.getSaveKey().split("_");
                // This relies on the same four-part key layout as generateSaveRecordKey.
                int seq = Integer.valueOf(split[3]);
                seq++;
                StringBuilder sb = new StringBuilder().append(split[0]).append("_").append(split[1]).append("_").append(split[2]).append("_");
                if (seq < 10) {
                    sb.append("00").append(seq);
                } else if (seq < 100) {
                    sb.append("0").append(seq);
                } else if (seq < 1000) {
                    sb.append(seq);
                }
                SaveSharedPreference.setPrefNewSaveKey(context, sb.toString());
                // The resumed save is discarded here as well, matching saveRecordGame.
                if (SaveSharedPreference.getPrefResumeSaveKey(context) != null) {
                    SaveRecordService.deleteSaveRecord(SaveSharedPreference.getPrefResumeSaveKey(context));
                    Constant.gameMethod.deleteSaveRecordZip(SaveSharedPreference.getPrefResumeSaveKey(context));
                    Constant.gameMethod.deleteSaveRecordUnZip(SaveSharedPreference.getPrefResumeSaveKey(context));
                    SaveSharedPreference.setPrefResumeSaveKey(context, null);
                }
                sb.delete(0, sb.length());
                SaveRecordService.deleteSaveRecord(saveRecordBean.getSaveKey());
                Constant.gameMethod.deleteSaveRecordZip(saveRecordBean.getSaveKey());
                Constant.gameMethod.deleteSaveRecordUnZip(saveRecordBean.getSaveKey());
            }
        }
    }

	/*
	 * Holds the screen's views and buttons along with the resume, screenshot and share helpers.
	 */
	
	

	
	
	 

	
	/**
	 * Restores a saved game from the file named by the resume key, or starts the timer when there
	 * is none. Every exception is logged and swallowed, so callers never see a failure.
	 */
	public void startOrResumeGame() {

		try {
			
			String newSaveKey = SaveSharedPreference.getPrefNewSaveKey(context);
			if (newSaveKey != null) {
				
				String saveKey = SaveSharedPreference.getPrefResumeSaveKey(context);
				if (saveKey != null) {
					
					SaveRecordBean saveRecordBean = SaveRecordService.findSaveRecordByKey(saveKey);
					if(saveRecordBean != null){
						
						// The application context's monitor is held for the whole restore, so two
						// resume passes, or other code locking the same object, cannot interleave
						// their inserts.
						synchronized (activity.getApplicationContext()) {
							try {
								
								// The key is later read as str[1] and str[2] in the resume toast,
								// so it needs at least three "_"-separated parts. For example,
								// "x_a_b" shows "a b". A shorter key throws
								// ArrayIndexOutOfBoundsException, which the inner catch does not
								// handle.
								String[] str = saveKey.split("_");
		
								String resumeContent = Constant.gameMethod.readFromFile(saveKey);
								if(resumeContent != null){
									
									log.info("Resume "+resumeContent);
									
									// This is set before any restore and cleared only after the
									// loop completes; a JSONException or any other exception
									// leaves it true.
									Constant.isWaiting = true;
									
									Type listType;
									JSONArray array = new JSONArray(resumeContent);
									
									// Each entry may hold any of the keys "1" to "5", checked in
									// that order. Key "5" remaps the addresses of action options
									// and pending sequences, so keys "3" and "4" must be restored
									// in the same entry or an earlier one for their rows to be
									// remapped.
									for (int i = 0; i < array.length(); i++) {
										
										JSONObject jsonObject = array.getJSONObject(i);
										
										if(jsonObject.has(String.valueOf(1))){
											
											log.info("<<*** resume Constant.RESTORE_SAVE_CARDS ***>> " + jsonObject.getString(String.valueOf(1)));
											
											listType = new TypeToken<List<PlayerCardBean>>() {
											}.getType();
											List<PlayerCardBean> pcb = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(1)), listType);
											
											if(pcb != null && pcb.size() > 0){
												
												PlayerCardService.insertPlayerCard(pcb);
												
												// Decks, hands, money and properties are rebuilt
												// only after the cards are inserted. Position 1
												// resumes its money cards; every other position has
												// its money recalculated.
												DeckRules deckRules = new DeckRules(activity);
												deckRules.resumeDeck1();
												deckRules.resumeDeck2();
												
												BankRules bankRules = new BankRules(activity); 
												
												HandRules handRules = new HandRules(activity);
												
												PropertyRules propertyRules = new PropertyRules(activity);
												
												List<Player> activePlayers = PlayerService.findAllActivePlayers();
												for (Player player : activePlayers) {
													
													handRules.resumeHandLayout(player.getIndexPosition());
													
													if(player.getIndexPosition() == 1) {
														bankRules.resumePlayer1MoneyCard();
													} else {
														bankRules.calculateOtherPositionMoney(player.getIndexPosition());
													}
													
													propertyRules.resetProperty(player.getIndexPosition(), propertyRules.fillPropMap(player.getIndexPosition()));
												}
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(2))){
											
											log.info("<<*** resume Constant.RESTORE_SAVE_SEQUENCES ***>> " + jsonObject.getString(String.valueOf(2)));
											
											listType = new TypeToken<List<SequenceCodeBean>>() {
											}.getType();
											List<SequenceCodeBean> scb = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(2)), listType);
											
											if(scb != null && scb.size() > 0) {
												
												SequenceCodeService.insertSequences(scb);
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(3))){
											
											log.info("<<*** resume RESTORE_SAVE_PENDING_SEQUENCES ***>> " + jsonObject.getString(String.valueOf(3)));
											
											listType = new TypeToken<List<PendingSequenceCodeBean>>() {
											}.getType();
											List<PendingSequenceCodeBean> pscb = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(3)), listType);
											
											if(pscb != null && pscb.size() > 0) {
												
												for (PendingSequenceCodeBean psc : pscb) {
													// Each pending sequence is inserted as a clone, not
													// as the deserialized instance.
													PendingSequenceCodeService.insertPendingSequence((PendingSequenceCodeBean) psc.clone());
												}
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(4))){
											
											log.info("<<*** resume RESTORE_SAVE_ACTION_OPTION ***>> " + jsonObject.getString(String.valueOf(4)));
											
											listType = new TypeToken<List<ActionOptionBean>>() {}.getType();
											List<ActionOptionBean> actionOptionBeanList = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(4)), listType);
											
											if(actionOptionBeanList != null && actionOptionBeanList.size() > 0) {
												
												ActionOptionService.insertActionOptions(actionOptionBeanList);
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(5))){
											
											log.info("<<*** resume RESTORE_SAVE_PLAYER ***>> " + jsonObject.getString(String.valueOf(5)));
											
											listType = new TypeToken<List<Player>>() {}.getType();
											List<Player> playerList = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(5)), listType);
											
											if(playerList != null && playerList.size() > 0) {
												
												// The current active players are read once, before
												// remapping. The resume address map is replaced by a
												// fresh empty one, so entries from an earlier resume
												// do not carry over.
												List<Player> newPlayerList = PlayerService.findAllActivePlayers();
												
												Constant.monopolyTableScreen.setResumePlayerAddress(new ConcurrentHashMap<String, String>());
												
												for (Player pl : playerList) {
													
													for (Player npl : newPlayerList) {
														
														// Saved and current players are paired by point
														// view. A saved player with no matching active
														// player gets no address mapping, and its action
														// options and pending sequences keep the old
														// address.
														if (pl.getPlayerPointView() == npl.getPlayerPointView()) {
															
															Constant.monopolyTableScreen.addResumePlayerAddress(pl.get_address(), npl.get_address());
															
															List<ActionOptionBean> actionOptionBean = ActionOptionService.findActionOptionValue(pl.get_address());
															if(actionOptionBean != null) {
																
																for (ActionOptionBean actionOption : actionOptionBean) {
																	
																	log.info("before update turn old "+pl.get_address()+" new "+npl.get_address());
																	
																	// The option's value is rewritten from the old
																	// address to the new one and stored again as a
																	// clone.
																	actionOption.setActionValue(npl.get_address());
																	Constant.gameMethod.setActionOption(actionOption.clone());
																	
																}
																
															}
															
															List<PendingSequenceCodeBean> pendingSequenceCodeBean = PendingSequenceCodeService.findPendingSequence(pl.get_address());
															if(pendingSequenceCodeBean !=null ) {
																for (PendingSequenceCodeBean pendingSequence : pendingSequenceCodeBean) {
																	// The delete runs before setPlayerAddress, while the
																	// bean still carries the old address; the same bean
																	// is then reinserted under the new one.
																	PendingSequenceCodeService.deleteSequence(pendingSequence);
																	pendingSequence.setPlayerAddress(npl.get_address());
																	PendingSequenceCodeService.insertPendingSequence(pendingSequence);
																}
																
															}
															
														}
														
													}
													
												}
												
												// This is reached only from an entry whose key "5"
												// holds a non-empty player list. Without one, no
												// turn, dialog or payment state is resumed, though
												// cards and sequences may already be restored.
												resumePlayerTurn();
												
												if(Constant.monopolyTableScreen.isYourTurn()) {
													
													Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
													
													// The checks below form a chain: the first one that
													// finds pending state returns true and the rest are
													// skipped, so their order decides which prompt wins.
													boolean isResume = false;
													
													// A stored option 175 takes precedence over every
													// other resume check and opens the wildcard
													// confirmation, with PROCEED_WILDCARD reset to 0
													// first.
													if(Constant.gameMethod.getActionOption(175) != null) {
														
														isResume = true;
														Constant.PROCEED_WILDCARD = 0;
														
														CustomAlertDialog customAlertDialog = new CustomAlertDialog();
														customAlertDialog.showDialog(activity,"Choose Wildcard Property","Are you sure want to choose this colour property?",10,null);
														customAlertDialog.dialog.setCancelable(false);
														customAlertDialog.yesButton.setText(context.getResources().getString(R.string.yes));
														customAlertDialog.noButton.setText(context.getResources().getString(R.string.no));
														customAlertDialog.noButton.setVisibility(View.VISIBLE);
														
													}
													
													if(!isResume) {
														isResume = resumeMultiHouseOrHotel();
													}
													
													if(!isResume) {
														isResume = resumecallSelectionForRent();
													}
													
													if(!isResume) {
														isResume = resumeSelectionForDebt();
													}
													
													if(!isResume) {
														
														isResume = new SlyDealRules(activity).resumeSelectionForSlyDeal();
														
													}
													
													if(!isResume) {
														
														isResume = new ForcedDealRules(activity).resumeSelectionForForceDeal();
														
													}
													
													if(!isResume) {
														
														isResume = new DealBreakerRules(activity).resumeSelectionForDealBreaker();
														
													}
													
													if(!isResume) {
														
														Object waitingPaymentObj = Constant.gameMethod.getActionOption(106);
														
														// Option 106 must hold an int[] of point views. Each
														// one must resolve to an active player, since its
														// index position and name are read without a null
														// check. The timer is then cancelled.
														if(waitingPaymentObj != null && ((int[])waitingPaymentObj).length > 0) {
															
															int[] paymentWaitingPoints = (int[])waitingPaymentObj;
															for (int pointView : paymentWaitingPoints) {
																
																Player waitingPlayer = PlayerService.findActivePlayerByPointView(pointView);
																Constant.gameMethod.setBtnSign(waitingPlayer.getIndexPosition(),false,"Waiting payment from "+waitingPlayer.get_name());
																
															}
															Constant.gameMethod.cancelTimer();
															
														} else {
															
															ActionOptionBean playerTurnCheck = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
															// Hand cards are checked only when option 100 exists
															// with an action key below 1, and only for the local
															// player.
															if(playerTurnCheck != null && playerTurnCheck.getActionKey() < 1) {
																
																Player player = Constant.gameMethod.getLocalPlayer();
																if(player != null) {
																	HandRules handRules = new HandRules(activity);
																	handRules.checkHandCards(Constant.gameMethod.checkEndAction(),player.getIndexPosition(),false);
																}
																
															}
															
														}
														
													}
													
												} else {
													
													if(Constant.gameMethod.getActionOption(175) != null) {
														
														Constant.PROCEED_WILDCARD = 0;
														
														CustomAlertDialog customAlertDialog = new CustomAlertDialog();
														customAlertDialog.showDialog(activity,"Choose Wildcard Property","Are you sure want to choose this colour property?",10,null);
														customAlertDialog.dialog.setCancelable(false);
														customAlertDialog.yesButton.setText(context.getResources().getString(R.string.yes));
														customAlertDialog.noButton.setText(context.getResources().getString(R.string.no));
														customAlertDialog.noButton.setVisibility(View.VISIBLE);
														
													} else {
														
														// When it is not this player's turn, all four
														// resumes run in sequence; none of them stops the
														// others.
														new ForcedDealRules(activity).resumeForcedDeal();
														new SlyDealRules(activity).resumeSlyDeal();
														new DealBreakerRules(activity).resumeDealBreaker();
														new PaymentRules(activity).resumePayment();

													}
													
												}
												
												Constant.gameMethod.customToast(null, null, null, "Resume last game on "+str[1]+" "+str[2], true);
												
											} 

										}

									}
									
									// On success only the unzipped copy is removed; the save
									// record and its zip are kept, unlike the failure paths below,
									// which remove all three.
									Constant.isWaiting = false;
									Constant.gameMethod.deleteSaveRecordUnZip(saveKey);
									
								} else {
									
									// The content could not be read, so the record, the zip and
									// the unzipped copy are all removed before leaving the room.
									SaveRecordService.deleteSaveRecord(saveKey);
									Constant.gameMethod.deleteSaveRecordZip(saveKey);
									Constant.gameMethod.deleteSaveRecordUnZip(saveKey);
									
									Constant.gameMethod.customToast(null, null, null, "Failed to resume game! Start new game!", true);
									Constant.gameMethod.leaveRoom();
									
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					} else {
						
						// With no record for the resume key, the cleanup matches the
						// unreadable-file path, but this path calls exit() instead of leaveRoom().
						SaveRecordService.deleteSaveRecord(saveKey);
						Constant.gameMethod.deleteSaveRecordZip(saveKey);
						Constant.gameMethod.deleteSaveRecordUnZip(saveKey);
						
						Constant.gameMethod.customToast(null, null, null, "Failed to resume game! Start new game!", true);
						Constant.gameMethod.exit();
						
					}
					
				} else {
					
					log.info("startTimer 1");
					// With no resume key there is nothing to restore, so the timer starts a fresh
					// game.
					Constant.monopolyTableScreen.startTimer(1, true);
					
				}
				
			}else {
				
				log.error("Failed to start game newSaveKey is null");
				Constant.gameMethod.customToast(null, null, null, "Failed to start game newSaveKey is null", true);
				
			}

		} catch (Exception e) {
			log.error("Exception",e.getMessage());
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Shares the PNG written by takeScreenshot under the same name; pass the filename without
	 * ".png". If no app can handle the chooser, a short toast is shown instead.
	 */
	void shareImage (String filename) {
		
		log.info("shareImage "+filename +".png");
		
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.example.cardsdeal/files/");
		
        File rawFile = new File(dir, filename+".png");
        
        log.info("shareImage rawFile "+rawFile.getAbsolutePath());
        
        Uri uri = Uri.fromFile(rawFile);        
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Monopoly Cards Deal");
        intent.putExtra(Intent.EXTRA_TEXT, "Sharing Monopoly Cards Deal Achievement");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	
        	activity.startActivity(Intent.createChooser(intent, "Share File"));
        } catch (ActivityNotFoundException e) {
			
        	Toast.makeText(context, "No App Available", Toast.LENGTH_SHORT).show();
        }

	}
	
	/**
	 * Draws the view at its current size into an ARGB_8888 bitmap and writes it as PNG,
	 * overwriting any file of the same name. A view with zero width or height makes createBitmap
	 * throw; that and out-of-memory errors are caught below, and nothing is written.
	 */
	void takeScreenshot(View viewer, String filename) {

		try{
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.example.cardsdeal/files/");
			// The directory is created on first use; shareImage reads from the same path.
			if(!dir.exists()){
	    		dir.mkdirs();
	    	}
	    	
	        File imageFile = new File(dir,filename+".png");
	        
	        log.info("takeScreenshot fileName "+filename+" width "+viewer.getWidth() + " height "+viewer.getHeight());
	        
	        Bitmap mBitmap = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(mBitmap);
	        viewer.draw(canvas);
	    	
	    	FileOutputStream outputStream = new FileOutputStream(imageFile);
	    	// PNG is lossless, so Bitmap.compress ignores this quality value.
	    	int quality = 100;
	    	mBitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
	    	outputStream.flush();
	    	outputStream.close();

	    }catch(Throwable e){
	    	
	        // Several error may come out with file handling or OOM
	        e.printStackTrace();
	    }

	}
	public CircleButton getInvite() {
		return invite;
	}

	public void setInvite(CircleButton invite) {
		this.invite = invite;
	}

	public CircleButton getPlay() {
		return play;
	}

	public void setPlay(CircleButton play) {
		this.play = play;
	}

	public CircleButton getDiscoverable() {
		return discoverable;
	}

	public void setDiscoverable(CircleButton discoverable) {
		this.discoverable = discoverable;
	}

	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}
	public ListView getmInternetPlayerListView() {
		return mInternetPlayerListView;
	}

	public void setmInternetPlayerListView(ListView mInternetPlayerListView) {
		this.mInternetPlayerListView = mInternetPlayerListView;
	}

	public ArrayAdapter<String> getmInternetPlayerListArrayAdapter() {
		return mInternetPlayerListArrayAdapter;
	}

	public void setmInternetPlayerListArrayAdapter(
			ArrayAdapter<String> mInternetPlayerListArrayAdapter) {
		this.mInternetPlayerListArrayAdapter = mInternetPlayerListArrayAdapter;
	}
	
	/**
	 * The adapter must be set through its setter first, or add and clear throw
	 * NullPointerException.
	 */
	private void addmInternetPlayerListArrayAdapter(String str) {
		this.mInternetPlayerListArrayAdapter.add(str);
	}
	
	private void clearmInternetPlayerListArrayAdapter() {
		this.mInternetPlayerListArrayAdapter.clear();
	}

	public ShowcaseView getShowcaseView() {
		return showcaseView;
	}

	public void setShowcaseView(ShowcaseView showcaseView) {
		this.showcaseView = showcaseView;
	}

	public int[] getINTERNET_CLICKABLES() {
		return INTERNET_CLICKABLES;
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	public TextView getTvPlayerName() {
		return tvPlayerName;
	}

	public void setTvPlayerName(TextView tvPlayerName) {
		this.tvPlayerName = tvPlayerName;
	}

	public TextView getTvNoPlay() {
		return tvNoPlay;
	}

	public void setTvNoPlay(TextView tvNoPlay) {
		this.tvNoPlay = tvNoPlay;
	}

	public TextView getTvNoWin() {
		return tvNoWin;
	}

	public void setTvNoWin(TextView tvNoWin) {
		this.tvNoWin = tvNoWin;
	}

	public TextView getTvLastPlayed() {
		return tvLastPlayed;
	}

	public void setTvLastPlayed(TextView tvLastPlayed) {
		this.tvLastPlayed = tvLastPlayed;
	}

	private TextView getTvWaitingInternet() {
		return tvWaitingInternet;
	}

	private void setTvWaitingInternet(TextView tvWaitingInternet) {
		this.tvWaitingInternet = tvWaitingInternet;
	}

	private TextView getTvWaitingBluetooth() {
		return tvWaitingBluetooth;
	}

	private void setTvWaitingBluetooth(TextView tvWaitingBluetooth) {
		this.tvWaitingBluetooth = tvWaitingBluetooth;
	}
}
