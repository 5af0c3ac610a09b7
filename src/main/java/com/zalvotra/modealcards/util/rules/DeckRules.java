/*
 * Keeps the two on-screen card decks in step with the game: it builds card views for deck 1 and
 * deck 2, rebuilds both decks on resume from stored player cards, and applies sync messages that
 * move cards from deck 1 into a hand or from a hand onto deck 2. Every method reads and writes
 * shared static state on Constant (the table screen, the game layout and the game-method helper),
 * so the only instance state is the activity. The process methods take a JSONArray whose entries
 * from index 1 on carry keyed parts of one message; they gather those parts first, then act on
 * them and report through a boolean whether the message was usable. Outgoing data (a rebuilt deck,
 * cards played from the hand) is passed to an AsyncTaskRunner as a numeric code plus a JSON
 * payload.
 */
package com.zalvotra.modealcards.util.rules;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.card.CardView;
import com.zalvotra.modealcards.util.listener.MyAnimationListener;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeckRules {
	private static Logger log = LoggerFactory.getLogger(DeckRules.class);
	/**
	 * Context for every CardView and rules helper created here; its application context is also
	 * the lock shared by the process methods.
	 */
	private AppCompatActivity activity;

	public DeckRules(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Adds card key card to deck 1 as entry count of the card list, pushes a clone of its view
	 * onto the deck-1 stack and into layout 1, updates the total label and runs a fade-in on the
	 * returned view; returns null when the card list is not set yet.
	 */
	public CardView addNewCard(int card, int count) {
		CardView cardView = null;
		// The card list has to exist already (resumeDeck1 sets a new one); otherwise nothing is
		// built and null is returned.
		if (Constant.monopolyTableScreen.getCardList() != null) {
			CardBean cb = CardService.findCard(card);
			Constant.monopolyTableScreen.addCardList(count, (CardBean) cb.clone());
			cardView = new CardView(activity, card, 1);
			// The translation comes from the deck size read before this card is pushed, so a deck
			// holding 5 cards passes 5 here and the next card will pass 6.
			cardView.updateTranslation(Constant.monopolyTableScreen.getmStackCardsDeck1().size());
			// The tag carries the card-list index, not the card key.
			cardView.setTag(count);
			cardView.setPadding(
					Constant.monopolyTableScreen.getmHorizontalPadding(),
					Constant.monopolyTableScreen.getmVerticalPadding(),
					Constant.monopolyTableScreen.getmHorizontalPadding(),
					Constant.monopolyTableScreen.getmVerticalPadding()
			);
			// The params are twice the width and height of layout 1, anchored at its top-left
			// corner.
			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							Constant.monopolyTableScreen.getmLayout1().getWidth() * 2,
							Constant.monopolyTableScreen.getmLayout1().getHeight() * 2
					);
			params.topMargin = 0;
			params.leftMargin = 0;

			Constant.monopolyTableScreen.addmStackCardsDeck1(card, (CardView) cardView.clone());
			Constant.monopolyTableScreen.addmLayout1((View) cardView.clone(), params);

			StringBuilder sb = new StringBuilder();
			// The size is read after the push, so a deck that held 5 cards now shows "Total: 6".
			sb.append("Total: ").append(Constant.monopolyTableScreen.getmStackCardsDeck1().size());
			Constant.monopolyTableScreen.getTvTotalDeck1().setText(sb.toString());
			sb.delete(0, sb.length());
			// Fades from fully transparent to opaque over 100 ms.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cardView, "alpha", 0f, 1f);
			fadeIn.setDuration(100);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.play(fadeIn);
			animatorSet.start();
			cardView.destroyDrawingCache();
		} else {
			log.error("Constant.monopolyTableScreen.getCardList() is null");
		}
		return cardView;
	}

	/**
	 * Rebuilds deck 1 after a resume from the stored player cards for deck 1: a new card list is
	 * set, every stored card is pushed onto the deck-1 stack in stored order, but only the last
	 * few get a view in layout 1. The top of deck 1 is then set to the stack size and the game
	 * layout is refreshed. Nothing happens when no cards are stored.
	 */
	public void resumeDeck1() {
		List<PlayerCardBean> list = PlayerCardService.findPlayerCard(1);
		if (list != null && list.size() > 0) {
			Constant.monopolyTableScreen.setCardList(new SparseArray<CardBean>());
			// start bounds the cards that get a view: with 50 stored cards start is 30, so indexes
			// 31 to 49 (19 cards) go into the layout; with 20 cards start is 0 and only index 0 is
			// left out; with 10 cards start is -10 and all are added.
			int start = list.size() - 20;
			for (int i = 0; i < list.size(); i++) {
				CardView cardView = new CardView(activity,
						list.get(i).getCardKey(), 1);
				// The translation uses the stack size before this card is pushed, so when the
				// stack starts empty card i gets step i.
				cardView.updateTranslation(Constant.monopolyTableScreen.getmStackCardsDeck1().size());
				// The tag is the card's position in the stored list.
				cardView.setTag(i);
				cardView.setPadding(
						Constant.monopolyTableScreen.getmHorizontalPadding(),
						Constant.monopolyTableScreen.getmVerticalPadding(),
						Constant.monopolyTableScreen.getmHorizontalPadding(),
						Constant.monopolyTableScreen.getmVerticalPadding()
				);
				cardView.invalidate();
				Constant.monopolyTableScreen.addmStackCardsDeck1(list.get(i).getCardKey(), (CardView) cardView.clone());
				// Only the last cards of the deck get a view in the layout
				if (i > start) {
					RelativeLayout.LayoutParams params =
							new RelativeLayout.LayoutParams(
									Constant.monopolyTableScreen.getmLayout1().getWidth() * 2,
									Constant.monopolyTableScreen.getmLayout1().getHeight() * 2
							);
					params.topMargin = 0;
					params.leftMargin = 0;
					Constant.monopolyTableScreen.addmLayout1((View) cardView.clone(), params);
				}
				cardView.destroyDrawingCache();
			}
			// The top index becomes the stack size; processDeck1ToHand later overwrites it with
			// each drawn card's index.
			Constant.monopolyTableScreen.setTopDeck1(Constant.monopolyTableScreen.getmStackCardsDeck1().size());
			StringBuilder sb = new StringBuilder();
			sb.append("Total: ").append(Constant.monopolyTableScreen.getmStackCardsDeck1().size());
			Constant.monopolyTableScreen.getTvTotalDeck1().setText(sb.toString());
			sb.delete(0, sb.length());
			Constant.gameLayout.updateDeck1();
		}
	}

	/**
	 * Places one card, given by key, on top of deck 2: builds its view, pushes it onto the deck-2
	 * stack, updates the total label, records the card's deck-2 position through
	 * updatePlayerCardBean, starts a translate animation and refreshes the deck-2 layout. When it
	 * is not the local player's turn, the start-side drawer is opened first.
	 */
	@SuppressLint("PrivateResource")
	public void addNewDeck2Card(int cardKey) {
		log.info("addNewDeck2Card");
		if (!Constant.monopolyTableScreen.isYourTurn()) {
			Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);
		}
		CardView cardView = new CardView(activity, cardKey, 2);
		// As with deck 1, the step is the deck-2 size before the push; a deck of 3 passes 3.
		cardView.updateTranslation(Constant.monopolyTableScreen.getmStackCardsDeck2().size());
		cardView.setPadding(
				Constant.monopolyTableScreen.getmHorizontalPadding(),
				Constant.monopolyTableScreen.getmVerticalPadding(),
				Constant.monopolyTableScreen.getmHorizontalPadding(),
				Constant.monopolyTableScreen.getmVerticalPadding()
		);
		Constant.monopolyTableScreen.addmStackCardsDeck2(cardKey, (CardView) cardView.clone());
		StringBuilder sb = new StringBuilder();
		sb.append("Total: ").append(Constant.monopolyTableScreen.getmStackCardsDeck2().size());
		Constant.monopolyTableScreen.getTvTotalDeck2().setText(sb.toString());
		sb.delete(0, sb.length());
		PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(cardKey);
		// The recorded position is the size after the push minus one, the card's zero-based index;
		// with 3 cards already on deck 2 it is 3.
		Constant.gameMethod.updatePlayerCardBean(0, 2,
				Constant.monopolyTableScreen.getmStackCardsDeck2().size() - 1,
				pcb
		);

		// Both Y values are 50, so the view sits 50 pixels down for the whole 300 ms and, with
		// fillAfter, stays there; MyAnimationListener is given this view.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 50.0f, 50.0f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new MyAnimationListener(cardView));
		cardView.startAnimation(animation);
		Constant.gameLayout.updateDeck2();
		cardView.destroyDrawingCache();
		log.info("addNewCard End");
	}

	/**
	 * Rebuilds the deck-2 stack from stored player cards for deck 2 in stored order, then
	 * refreshes the deck-2 layout and the total label. Unlike resumeDeck1 it adds no views to a
	 * layout and leaves the card list as it is; nothing happens when no cards are stored.
	 */
	public void resumeDeck2() {
		List<PlayerCardBean> list = PlayerCardService.findPlayerCard(2);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CardView cardView = new CardView(activity, list.get(i).getCardKey(), 2);
				cardView.updateTranslation(Constant.monopolyTableScreen.getmStackCardsDeck2().size());
				cardView.setPadding(
						Constant.monopolyTableScreen.getmHorizontalPadding(),
						Constant.monopolyTableScreen.getmVerticalPadding(),
						Constant.monopolyTableScreen.getmHorizontalPadding(),
						Constant.monopolyTableScreen.getmVerticalPadding()
				);
				Constant.monopolyTableScreen.addmStackCardsDeck2(list.get(i).getCardKey(), (CardView) cardView.clone());
				cardView.invalidate();
				cardView.destroyDrawingCache();
			}
			Constant.gameLayout.updateDeck2();
			StringBuilder sb = new StringBuilder();
			sb.append("Total: ").append(Constant.monopolyTableScreen.getmStackCardsDeck2().size());
			Constant.monopolyTableScreen.getTvTotalDeck2().setText(sb.toString());
			sb.delete(0, sb.length());
		}
	}

	/**
	 * Collects every card key on deck 2 (from the given list) and on deck 1 (read from storage),
	 * runs them through Constant.ShuffleArray, stores the result as the table's card deck and
	 * starting count, and passes it with code 114 to an AsyncTaskRunner. Either list may be null
	 * or empty; with both empty an empty deck is produced.
	 */
	public void resetDeck2ToDeck1(List<PlayerCardBean> deck2List) {

		List<Integer> keyList = new ArrayList<>();
		if (deck2List != null && deck2List.size() > 0) {

			for (PlayerCardBean b : deck2List) {
				keyList.add(b.getCardKey());
			}
		}

		List<PlayerCardBean> deck1List = PlayerCardService.findPlayerCard(1);

		if (deck1List != null && deck1List.size() > 0) {

			for (PlayerCardBean b : deck1List) {
				keyList.add(b.getCardKey());
			}
		}

		log.info("keyList.size() " + keyList.size());
		// The key list is first turned into an int array and stored, then replaced by
		// ShuffleArray's result on it.
		Constant.monopolyTableScreen.setCardDeck(Constant.convertIntegers(keyList));
		Constant.monopolyTableScreen.setCardDeck(Constant.ShuffleArray(Constant.monopolyTableScreen.getCardDeck()));
		keyList.clear();
		log.info("cardDeck " + Constant.monopolyTableScreen.getCardDeck().length);
		// The starting count equals the combined size, e.g. 12 keys from deck 2 and 30 from deck 1
		// give 42.
		Constant.monopolyTableScreen.setSTARTING_NUMBER_CARDS(Constant.monopolyTableScreen.getCardDeck().length);

		AsyncTaskRunner runner = new AsyncTaskRunner(activity);
		// The payload is the stored deck written by the table's Gson as an int array, e.g.
		// [4,17,2].
		runner.execute(String.valueOf(114),
				Constant.monopolyTableScreen.getGson().toJson(Constant.monopolyTableScreen.getCardDeck(), int[].class));
	}

	/**
	 * Returns the table to an empty state: both total labels read "Total: 0", the card list, both
	 * layouts and the deck-2 stack are emptied, and startTimer(1, false) is called. The deck-1
	 * stack is not cleared here.
	 */
	public void resetDeck2() {
		StringBuilder sb = new StringBuilder();
		sb.append("Total: 0");
		Constant.monopolyTableScreen.getTvTotalDeck1().setText(sb.toString());
		Constant.monopolyTableScreen.getTvTotalDeck2().setText(sb.toString());
		sb.delete(0, sb.length());

		Constant.monopolyTableScreen.clearCardList();
		Constant.monopolyTableScreen.removeAllmLayout1();
		Constant.monopolyTableScreen.removeAllmLayout2();
		Constant.monopolyTableScreen.removeAllmStackCardsDeck2();
		Constant.monopolyTableScreen.startTimer(1, false);
	}

	/**
	 * Handles a message carrying a new draw deck: the rst_d2 value, a JSON int array, becomes the
	 * table's card deck and starting count, and resetDeck2 then empties the table. Returns false
	 * when no entry has rst_d2 or when reading an entry throws JSONException.
	 */
	public boolean processResetDeck2(JSONArray jsonArray) {
		// Locking on the application context serialises this with the other process methods, which
		// lock on the same object.
		synchronized (activity.getApplicationContext()) {
			boolean isValid = true;
			// Any open alert dialog is dismissed before the message is read, even if it proves
			// invalid.
			Constant.gameMethod.dismissAlertDialog();
			String message = null;
			try {
				// Index 0 is skipped, and a later rst_d2 entry overrides an earlier one.
				for (int i = 1; i < jsonArray.length(); i++) {
					JSONObject jobj = jsonArray.getJSONObject(i);
					if (jobj.has("rst_d2")) {
						message = jobj.getString("rst_d2");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				isValid = false;
			}

			if (message != null) {
				JsonReader reader = new JsonReader(new StringReader(message));
				// Lenient reading lets Gson accept loosely formed JSON, such as unquoted strings.
				reader.setLenient(true);
				Constant.monopolyTableScreen.setCardDeck(
						Constant.monopolyTableScreen.getGson().<int[]>fromJson(reader, int[].class));
				Constant.monopolyTableScreen.setSTARTING_NUMBER_CARDS(Constant.monopolyTableScreen.getCardDeck().length);
				resetDeck2();
			} else {
				isValid = false;
			}
			return isValid;
		}
	}

	/**
	 * Reads the sync_hand string of one entry and parses it with a lenient Gson into a list of int
	 * arrays; returns null when the key is missing or its value cannot be read as a string.
	 */
	private List<int[]> handleDeck1ToHand(JSONObject jo) {

		GsonBuilder gbuilder = new GsonBuilder().setLenient();
		gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
		Gson gson = gbuilder.create();
		List<int[]> arrayList = null;
		String update = null;
		if (jo.has("sync_hand")) {
			try {
				update = jo.getString("sync_hand");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (update != null) {
				JsonReader reader = new JsonReader(new StringReader(update));
				reader.setLenient(true);
				// The TypeToken keeps the generic type ArrayList<int[]> at runtime, so Gson builds
				// int arrays instead of lists of doubles.
				Type listType = new TypeToken<ArrayList<int[]>>() {
				}.getType();
				arrayList = gson.fromJson(reader, listType);
			}
		}
		return arrayList;
	}

	/**
	 * Applies a message that moves cards from deck 1 into a player's hand. It gathers the move
	 * count (sync_c_act), the sender's address (sync_who) and the card pairs (sync_hand) from
	 * entries after index 0, then updates the turn action and move label when both count and
	 * address exist. Returns false when the address, its player, a valid position or the card
	 * pairs are missing, or when JSON reading fails.
	 */
	public boolean processDeck1ToHand(JSONArray jsonArray) {

		synchronized (activity.getApplicationContext()) {
			boolean isValid = true;
			String updateAddress = null;
			List<int[]> arrayList = null;
			String updateCount = null;

			try {
				for (int i = 1; i < jsonArray.length(); i++) {
					JSONObject jobj = jsonArray.getJSONObject(i);

					if (jobj.has("sync_c_act")) {
						updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);
					}

					if (jobj.has("sync_who")) {
						updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
					}

					if (jobj.has("sync_hand")) {
						arrayList = handleDeck1ToHand(jobj);
					}
				}

				// Turn action 100 is replaced with one holding the sender's address and the parsed
				// count; a non-numeric count makes parseInt throw NumberFormatException, which the
				// JSONException handler does not catch.
				if (updateAddress != null && updateCount != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("Move: ").append(updateCount);
					// The previous turn action is read only to log it.
					ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);

					if (bean != null) {
						log.info("who turn now " + bean.getActionValue() + " update turn count " + updateAddress);
					}
					bean = new ActionOptionBean(100, updateAddress, Integer.parseInt(updateCount));
					Constant.gameMethod.setActionOption(bean.clone());
					Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
					sb.delete(0, sb.length());
				}

				if (updateAddress != null) {
					int position = -1;
					Player player = PlayerService.findPlayer(updateAddress);
					if (player != null) {
						position = player.getIndexPosition();
					}
					if (position > -1) {
						log.debug("last topDeck: " + Constant.monopolyTableScreen.getTopDeck1());
						if (arrayList != null && arrayList.size() > 0) {
							int count = 0;
							for (int[] array : arrayList) {
								// Each pair is [cardKey, index on deck 1]; e.g. [42, 17] moves
								// card 42 and sets the deck-1 top to 17, so after the loop the top
								// holds the last matched pair's index.
								int cardKey = array[0];
								int indexNo = array[1];
								// A pair whose lookup by key, position and 1 returns null is only
								// logged; it does not make the result false.
								PlayerCardBean pcb = PlayerCardService.findPlayerCard(
										cardKey, position, 1
								);
								if (pcb != null) {
									Constant.monopolyTableScreen.setTopDeck1(indexNo);
									Constant.gameLayout.removeDeck1Card(cardKey);
									HandRules handRules = new HandRules(activity);
									// The hand size is read afresh for each pair and passed to
									// setHandCard along with a clone of the card.
									int totalHand = handRules.totalCardInHand(position);
									log.debug("totalHand: " + totalHand);
									handRules.setHandCard((PlayerCardBean) pcb.clone(), position, totalHand, true);
									Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
								}
								else {
									log.debug("pcb == null");
								}
								count++;
							}
						}
						else {
							isValid = false;
						}
					}
					else {
						isValid = false;
					}
				}
				else {
					isValid = false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				isValid = false;
			}

			return isValid;
		}
	}

	/**
	 * Reads the sync_deck2 string of one entry and parses it the same way handleDeck1ToHand parses
	 * sync_hand, returning null when the key is missing or unreadable.
	 */
	private List<int[]> handleDeck2(JSONObject jo) {

		GsonBuilder gbuilder = new GsonBuilder().setLenient();
		gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
		Gson gson = gbuilder.create();
		List<int[]> arrayList = null;
		String update = null;
		if (jo.has("sync_deck2")) {
			try {
				update = jo.getString("sync_deck2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (update != null) {
				JsonReader reader = new JsonReader(new StringReader(update));
				reader.setLenient(true);
				Type listType = new TypeToken<ArrayList<int[]>>() {
				}.getType();
				arrayList = gson.fromJson(reader, listType);
			}
		}
		return arrayList;
	}

	/**
	 * Applies a message in which a player plays cards from hand onto deck 2. Besides count,
	 * address and card pairs (sync_deck2), it may carry two key lists, sync_c_to1 and sync_c_to2,
	 * stored as action options 135 and 136 and turned into bean lists sorted by number. Each
	 * listed card is moved out of the hand onto deck 2; if the last one moved was found, the Just
	 * Say No and payment rules run with the first moved card and both lists, and their result is
	 * returned.
	 */
	public boolean processHandDeck2(JSONArray jsonArray, String seqCode) {

		synchronized (activity.getApplicationContext()) {
			boolean isValid = true;
			String updateAddress = null;
			List<int[]> arrayList = null;
			List<Integer> to1 = null;
			List<Integer> to2 = null;
			String updateCount = null;
			JSONObject jobj;
			ActionOptionBean bean;

			try {
				for (int i = 1; i < jsonArray.length(); i++) {
					jobj = jsonArray.getJSONObject(i);

					if (jobj.has("sync_c_act")) {
						updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);
					}

					if (jobj.has("sync_who")) {
						updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
					}

					if (jobj.has("sync_deck2")) {
						arrayList = handleDeck2(jobj);
					}

					if (jobj.has("sync_c_to1")) {
						to1 = Constant.gameMethod.handleActionCardTo(jobj, 1);
					}

					if (jobj.has("sync_c_to2")) {
						to2 = Constant.gameMethod.handleActionCardTo(jobj, 2);
					}
				}

				if (updateAddress != null && updateCount != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("Move: ").append(updateCount);
					bean = Constant.gameMethod.getTurnAction(100);

					if (bean != null) {
						log.info("who turn now " + bean.getActionValue() + " update turn count " + updateAddress);
					}
					bean = new ActionOptionBean(100, updateAddress, Integer.parseInt(updateCount));
					Constant.gameMethod.setActionOption(bean.clone());
					Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
					sb.delete(0, sb.length());
				}

				Player player = PlayerService.findPlayer(updateAddress);

				// Cards are moved only when the address maps to a known player.
				if (updateAddress != null && player != null) {
					int position = player.getIndexPosition();
					if (position > -1) {
						List<PlayerCardBean> beanList1 = null;
						List<PlayerCardBean> beanList2 = null;
						PlayerCardBean b;
						if (to1 != null && to1.size() > 0) {
							beanList1 = new ArrayList<>();
							// Options under 135 are deleted before one is added per key in
							// sync_c_to1.
							Constant.gameMethod.deleteActionOption(135);
							for (int i : to1) {
								bean = new ActionOptionBean(135, "", i);
								Constant.gameMethod.setActionOption(bean.clone());
								b = PlayerCardService.findPlayerCardByKey(i);
								beanList1.add((PlayerCardBean) b.clone());
							}

							// Sorts ascending by getNumber: numbers 7 and 3 give 4, so the card
							// numbered 3 comes first.
							Collections.sort(beanList1, new Comparator<PlayerCardBean>() {
								public int compare(PlayerCardBean p1, PlayerCardBean p2) {
									return p1.getNumber() - p2.getNumber();
								}
							});
						}

						if (to2 != null && to2.size() > 0) {
							beanList2 = new ArrayList<>();
							Constant.gameMethod.deleteActionOption(136);
							for (int i : to2) {
								bean = new ActionOptionBean(136, "", i);
								Constant.gameMethod.setActionOption(bean.clone());
								b = PlayerCardService.findPlayerCardByKey(i);
								beanList2.add((PlayerCardBean) b.clone());
							}

							Collections.sort(beanList2, new Comparator<PlayerCardBean>() {
								public int compare(PlayerCardBean p1, PlayerCardBean p2) {
									return p1.getNumber() - p2.getNumber();
								}
							});
						}

						PlayerCardBean pcb = null;
						int count = 0;
						PlayerCardBean firstCard = null;

						if (arrayList != null && arrayList.size() > 0) {
							HandRules handRules = new HandRules(activity);
							// Pairs are consumed from the front, leaving arrayList empty; only the
							// key at index 0 of each pair is used.
							while (!arrayList.isEmpty()) {
								int cardKey = arrayList.remove(0)[0];
								pcb = handRules.moveHandCard(position, cardKey);
								// A null result is logged and the card is skipped, though count
								// still advances.
								if (pcb == null) {
									log.debug("Key :" + cardKey + " position: " + position + " PLAYER_CARD_TYPE_HAND is not found!");
									log.debug("isValid : " + isValid);
								}
								if (pcb != null) {
									// firstCard is set only when the first pair yields a card; if
									// that lookup fails, count is already 1 and firstCard stays
									// null.
									if (count == 0) {
										firstCard = (PlayerCardBean) pcb.clone();
									}
									log.debug("pcb.getCardTypeKey(): " + pcb.getCardTypeKey());
									// A card with type 2 and type key 2 doubles option 138, or
									// sets it to 2 when absent; two such cards in a row leave an
									// unset option at 4.
									if (pcb.getCardType() == 2 &&
											pcb.getCardTypeKey() == 2) {
										Object object = Constant.gameMethod.getActionOption(138);
										if (object != null) {
											bean = new ActionOptionBean(138, "", ((Integer) object).intValue() * 2);
											Constant.gameMethod.setActionOption(bean.clone());
										} else {
											bean = new ActionOptionBean(138, "", 2);
											Constant.gameMethod.setActionOption(bean.clone());
										}
									}
									else {
										// Any other card deletes option 138, unless its type key
										// is 8 or option 106 is set.
										if (pcb.getCardTypeKey() != 8 &&
												Constant.gameMethod.getActionOption(106) == null &&
												Constant.gameMethod.getActionOption(138) != null) {
											log.debug("removeChooseOption: ACTION_DOUBLE_RENT");
											Constant.gameMethod.deleteActionOption(138);
										}
									}
									Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
									// The card goes onto deck 2 after the option update;
									// addNewDeck2Card also records its deck-2 position.
									addNewDeck2Card(cardKey);
									handRules.refreshHandLayout(position);
								}
								count++;
							}
						}

						// SEQ_ID_PAYMENT is set to seqCode before the Just Say No rules run; when
						// they return false, payment handling is skipped and false is returned at
						// once.
						if (pcb != null) {
							Constant.SEQ_ID_PAYMENT = seqCode;
							JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
							isValid = justSayNoRules.processResponseJustSayNo(jsonArray, updateAddress, firstCard, beanList1, beanList2);
							log.info("isValid : " + isValid);
							if (!isValid) {
								return isValid;
							}
							log.info("Constant.SEQ_ID_PAYMENT: " + Constant.SEQ_ID_PAYMENT);
							PaymentRules paymentRules = new PaymentRules(activity);
							isValid = paymentRules.handlePayment(updateAddress, firstCard, beanList1, beanList2, jsonArray);
							log.info("isValid : " + isValid);
						}
						if (beanList1 != null) {
							beanList1.clear();
						}
						if (beanList2 != null) {
							beanList2.clear();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				isValid = false;
			}
			return isValid;
		}
	}

	/**
	 * Prepares and passes on the local player's chosen hand card. It deletes option 138, reads the
	 * chosen card from option 137, copies the keys of the cards in option 132 into option 136,
	 * and, when option 160 is set, copies into option 135 the keys that
	 * findPropertyByPropertyPosition returns for 1 and that value. Only when a card was chosen
	 * does it set option 173 to 0, build [cardKey, number] pairs starting with that card and
	 * followed by the option-132 cards, set the in-progress flag and pass the pairs with code 103
	 * to an AsyncTaskRunner.
	 */
	public void processHandToDeck2() {
		log.info("processHandToDeck2 start");
		List<int[]> arrayList;
		int[] array;
		PlayerCardBean pCard = null;
		Object object;
		ActionOptionBean actionOptionBean;
		Constant.gameMethod.deleteActionOption(138);
		object = Constant.gameMethod.getActionOption(137);
		if (object != null) {
			log.info("ACTION_HAND_CARD");
			pCard = (PlayerCardBean) object;
		}
		Object objectAskAction = Constant.gameMethod.getActionOption(132);
		if (objectAskAction != null) {
			List<PlayerCardBean> temp = (List<PlayerCardBean>) objectAskAction;
			Constant.gameMethod.deleteActionOption(136);
			for (PlayerCardBean b : temp) {
				actionOptionBean = new ActionOptionBean(136, "", b.getCardKey());
				Constant.gameMethod.setActionOption(actionOptionBean.clone());
				log.info("b.getCardKey() " + b.getCardKey());
			}
		}

		object = Constant.gameMethod.getActionOption(160);

		if (object != null) {
			List<PlayerCardBean> beanList1 = PlayerCardService.findPropertyByPropertyPosition(
					1, (Integer) object);
			if (beanList1 != null) {
				Constant.gameMethod.deleteActionOption(135);
				for (PlayerCardBean b : beanList1) {
					actionOptionBean = new ActionOptionBean(135, "", b.getCardKey());
					Constant.gameMethod.setActionOption(actionOptionBean.clone());
				}
			}
		}

		if (pCard != null) {
			actionOptionBean = new ActionOptionBean(173, "", 0);
			Constant.gameMethod.setActionOption(actionOptionBean.clone());
			log.info("ACTION_HAND_CARD");
			arrayList = new ArrayList<>();
			// The chosen card comes first in the list; e.g. card 42 numbered 5 becomes [42, 5].
			array = new int[]{pCard.getCardKey(), pCard.getNumber()};
			arrayList.add(array);
			if (objectAskAction != null) {
				List<PlayerCardBean> beanList = (List<PlayerCardBean>) objectAskAction;
				for (PlayerCardBean b : beanList) {
					array = new int[]{b.getCardKey(), b.getNumber()};
					arrayList.add(array);
					log.info("b.getCardKey() " + b.getCardKey() +
							" b.getCardType() " + b.getCardType() +
							" b.getCardTypeKey() " + b.getCardTypeKey());

					// Each option-132 card with type 2 and type key 2 triggers an extra
					// setTurnAction(100, current, -1) call, on top of the one made below for every
					// send.
					if (b.getCardType() == 2 &&
							b.getCardTypeKey() == 2) {
						Constant.gameMethod.setTurnAction(
								100,
								Constant.gameMethod.getTurnAction(100),
								-1
						);
					}
				}

				// Option 132 is deleted and its list cleared only after its pairs are built.
				Constant.gameMethod.deleteActionOption(132);
				beanList.clear();
			}
			// The in-progress flag is saved to shared preferences and the turn action updated
			// before the runner starts.
			SaveSharedPreference.setPrefInProgress(activity.getApplicationContext(), true);
			Constant.gameMethod.setTurnAction(
					100,
					Constant.gameMethod.getTurnAction(100),
					-1
			);
			AsyncTaskRunner runner = new AsyncTaskRunner(activity);
			runner.execute(String.valueOf(103), Constant.monopolyTableScreen.getGson().toJson(arrayList));

		}
		log.info("processHandToDeck2 end");
	}

	/**
	 * Moves the given card from deck 1 into the local player's hand when that player is known and
	 * findPlayerCard returns no match for the card key, the player's position and 3. It removes
	 * the card's deck-1 view and passes a clone to setHandCard with the current hand size; nothing
	 * happens for an unknown local player.
	 */
	public void autoDealoutDeck1(PlayerCardBean pcb) {
		log.info("autoDealoutDeck1 Start");
		int position = -1;
		Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
		if (player != null) {
			position = player.getIndexPosition();
		}
		if (position > -1) {
			PlayerCardBean pBean = PlayerCardService.findPlayerCard(pcb.getCardKey(), position,
					3);
			if (pBean == null) {
				log.info("topDeck1: " + pcb.getNumber());
				Constant.gameLayout.removeDeck1Card(pcb.getCardKey());
				HandRules handRules = new HandRules(activity);
				int totalHand = handRules.totalCardInHand(position);
				log.info("totalHand: " + totalHand);
				handRules.setHandCard((PlayerCardBean) pcb.clone(), position, totalHand, true);
				log.info("totalHand: " + totalHand);
			}
		}
		log.info("autoDealoutDeck1 end");
	}
}
