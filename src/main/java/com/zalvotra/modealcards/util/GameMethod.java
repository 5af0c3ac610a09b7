package com.zalvotra.modealcards.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.games.Games;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.listener.OnSwipeTouchListener;
import com.zalvotra.modealcards.util.listener.ZoomViewListener;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.service.CardFileNameService;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerInfoService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {

	private static Logger log = LoggerFactory.getLogger(GameMethod.class);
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

}
