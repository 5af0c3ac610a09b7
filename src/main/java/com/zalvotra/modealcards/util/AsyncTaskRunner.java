/*
 * Turns a numeric game-event code plus string arguments into local game-state changes and a JSON
 * sync message for the other players, then runs a follow-up step for the same code. doInBackground
 * does no work off the main thread: it posts one Runnable to the main looper that switches on
 * params[0], reads and writes the shared action-option store and turn actions through
 * Constant.gameMethod, calls the rules helpers and sends the message. The parsed code is returned,
 * and onPostExecute posts a second Runnable that decides the local player's next step, such as
 * drawing cards, answering a Just Say No, opening a sly deal, forced deal or deal breaker dialog,
 * or ending a payment. Both steps share the position field and the global Constant state, so the
 * second step depends on options the first one set or left in place.
 */
package com.zalvotra.modealcards.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.BankRules;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles one event: params[0] is the decimal event code and the later params carry
 * that event's JSON or flags, as the per-case comments list. The Integer result is that same code.
 * An AsyncTask can be executed only once, so callers create a new runner for each event, as case
 * 113 does for each card it forwards.
 */
public class AsyncTaskRunner extends AsyncTask<String, String, Integer> {
    /**
     * Shared by all runners; every case logs its event name here, and caught exceptions are logged
     * with their message.
     */
    private static Logger log = LoggerFactory.getLogger(AsyncTaskRunner.class);
    /**
     * Activity passed to every rules helper, dialog and resource lookup; both posted runnables
     * reach it through AsyncTaskRunner.this.
     */
    private AppCompatActivity activity;
    /**
     * Hand position handed to HandRules in onPostExecute. It starts at 1 and only case 101
     * reassigns it from params[1], so every other code runs its follow-up hand check with position
     * 1.
     */
    private int position = 1;

    /**
     * Keeps the activity only; no work starts until execute is called with the event arguments.
     */
    public AsyncTaskRunner(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Runs on the pool thread but only posts a Runnable to the main looper and returns, so all
     * game-state changes, view updates and network sends happen on the UI thread. The post happens
     * before this method returns, so the Runnable is queued on the main looper ahead of the result
     * delivery that leads to onPostExecute.
     */
    @Override
    protected Integer doInBackground(String... params) {
        // Locks this runner only while the Handler is created and the Runnable posted; the
        // Runnable itself runs later on the main thread, outside this lock.
        synchronized (this) {
            // A Handler bound to the main looper is what moves the work onto the UI thread, which
            // the views, dialogs and toasts touched below require.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    // One catch at the end covers every case, so a JSONException from a put call
                    // that has no local try, a bad number in params or a null lookup ends just
                    // that case with a log line. The sync message for that event is then not sent,
                    // while onPostExecute still runs for the code, because doInBackground has
                    // already returned normally.
                    try {
                        // The same code is parsed again at the end of doInBackground for the
                        // result; a bad value here is caught by the catch below and only logged.
                        int async = Integer.parseInt(params[0]);
                        log.info("async: " + async);
                        // Codes with no case here, such as 115 or 117, change nothing in this step
                        // but still reach onPostExecute.
                        switch (async) {
                            case 100:
                                // params[1] position yourTurn
                                log.info("async: ASYNC_SWITCH_PLAYER params[1]: " + params[1]);
                                // params[1] is the player position and params[2] the yourTurn
                                // flag. onPostExecute then calls switchPlayerTurn(true) for code
                                // 100, so the turn switch always follows this set-up.
                                Constant.gameMethod.setInitTurnAction(Integer.parseInt(params[1]), Boolean.parseBoolean(params[2]));
                                break;
                            case 101:
                                //params[1] position
                                //params[2] pcbJson
                                //params[3] forPosition
                                //params[4] isHand
                                log.info("async: ASYNC_MULTI_CARD");
                                // The only place position is assigned, so for code 101
                                // onPostExecute passes this player position to
                                // HandRules.checkHandCards.
                                position = Integer.parseInt(params[1]);
                                // Deserialises the card with the table screen's shared Gson. A
                                // clone is passed to PropertyRules, while the sync fields below
                                // read the key and number from pcb itself.
                                PlayerCardBean pcb = Constant.monopolyTableScreen.getGson().fromJson(params[2], PlayerCardBean.class);
                                boolean isHand = Boolean.parseBoolean(params[4]);
                                PropertyRules propertyRules = new PropertyRules(AsyncTaskRunner.this.activity);
                                // params[3] is the target property position and isHand tells the
                                // rules whether the card comes from the hand; both are also synced
                                // as sync_prop_pos and sync_is_hand.
                                propertyRules.setPlayerPropertyMultiColor(Integer.parseInt(params[1]), (PlayerCardBean) pcb.clone(), Integer.parseInt(params[3]), isHand);
                                try {
                                    // Every sync message is a JSONArray of one-key objects. The
                                    // first object repeats the event code as both key and value, a
                                    // pattern every message in this class follows, and sync_who
                                    // names the acting address.
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(101), String.valueOf(101)));
                                    jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                    jsonArray.put(new JSONObject().put("sync_key", pcb.getCardKey()));
                                    jsonArray.put(new JSONObject().put("sync_idx", pcb.getNumber()));
                                    jsonArray.put(new JSONObject().put("sync_prop_pos", Integer.parseInt(params[3])));
                                    jsonArray.put(new JSONObject().put("sync_is_hand", isHand));
                                    // Option 134 is consumed here: when present it is forwarded as
                                    // sync_no_val and deleted, and only otherwise is the key of
                                    // turn action 100 sent as sync_c_act, so this message never
                                    // carries both fields.
                                    Object object = Constant.gameMethod.getActionOption(134);
                                    if (object != null) {
                                        jsonArray.put(new JSONObject().put("sync_no_val", object));
                                        Constant.gameMethod.deleteActionOption(134);
                                    } else {
                                        jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                    }
                                    // Sent with mode 1 and no sequence id, like most cases; case
                                    // 107 and the wait cases 116 and 118 pass 0 together with a
                                    // built id.
                                    Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    log.error(e.getMessage());
                                }
                                break;
                            case 102:
                                // params[1] pcbJson
                                // params[2] playerAddress
                                // params[3] isHand
                                log.info("async: ASYNC_PROP_CARD");
                                log.info("params[1]: " + params[1]);
                                // checkContinueGame runs before the card is applied, as in cases
                                // 103 and 104.
                                Constant.gameMethod.checkContinueGame();
                                pcb = Constant.monopolyTableScreen.getGson().fromJson(params[1], PlayerCardBean.class);
                                String playerAddress = params[2];
                                isHand = Boolean.parseBoolean(params[3]);
                                // A card played from the hand must still be found in the local
                                // player's hand with findPlayerCard(key, position, 3); only then
                                // is it removed from the hand layout and its index number recycled
                                // under position 1. When it is not found, the hand is left alone
                                // and an error logged, but the card is still placed below.
                                if (isHand) {
                                    Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                    PlayerCardBean isExist = null;
                                    if (player != null) {
                                        isExist = PlayerCardService.findPlayerCard(pcb.getCardKey(), player.getIndexPosition(), 3);
                                    }
                                    if (isExist != null) {
                                        Constant.gameLayout.updateRemoveHand(pcb.getNumber());
                                        Constant.gameMethod.recyclePlayerCardIndexNo(1, 3, (PlayerCardBean) pcb.clone());
                                    } else {
                                        log.error("isExist is null");
                                    }
                                }
                                // The card goes to whichever player owns playerAddress, which may
                                // differ from the local player that gave up the hand card. An
                                // unknown address skips placement, but the sync message is still
                                // built and handled.
                                Player player = PlayerService.findPlayer(playerAddress);
                                if (player != null) {
                                    propertyRules = new PropertyRules(AsyncTaskRunner.this.activity);
                                    propertyRules.setPlayerProperty((PlayerCardBean) pcb.clone(), player.getIndexPosition());
                                }
                                if (isHand) {
                                    HandRules handRules = new HandRules(AsyncTaskRunner.this.activity);
                                    // position is still 1 here, because only case 101 changes it
                                    // and a runner executes one code.
                                    handRules.refreshHandLayout(position);
                                }
                                try {
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(102), String.valueOf(102)));
                                    jsonArray.put(new JSONObject().put("sync_who", playerAddress));
                                    jsonArray.put(new JSONObject().put("sync_idx", pcb.getNumber()));
                                    jsonArray.put(new JSONObject().put("sync_key", pcb.getCardKey()));
                                    jsonArray.put(new JSONObject().put("sync_slct_key", pcb.getCardSelectedKey()));
                                    jsonArray.put(new JSONObject().put("sync_is_hand", isHand));
                                    // Same exclusive choice between sync_no_val and sync_c_act as
                                    // in case 101, except that here the action key is put as an
                                    // int rather than as a string.
                                    Object object = Constant.gameMethod.getActionOption(134);
                                    if (object != null) {
                                        jsonArray.put(new JSONObject().put("sync_no_val", object));
                                        Constant.gameMethod.deleteActionOption(134);
                                    } else {
                                        jsonArray.put(new JSONObject().put("sync_c_act", Constant.gameMethod.getTurnAction(100).getActionKey()));
                                    }
                                    log.info("Constant.PROCEED_WILDCARD " + Constant.PROCEED_WILDCARD);
                                    // With PROCEED_WILDCARD at 1 the message goes out at once. Any
                                    // other value stores the card key in option 175 and the
                                    // finished message text in option 176, then asks the player to
                                    // confirm in a dialog that cannot be cancelled; this case
                                    // sends nothing on that path.
                                    if (Constant.PROCEED_WILDCARD == 1) {
                                        Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                    } else {
                                        ActionOptionBean actionOptionBean = new ActionOptionBean(175, "", pcb.getCardKey());
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        actionOptionBean = new ActionOptionBean(176, jsonArray.toString(), 0);
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        CustomAlertDialog alert = new CustomAlertDialog();
                                        // The dialog is kept in Constant.alertChooseWildCard,
                                        // labelled with the yes and no strings from resources, and
                                        // the no button is made visible so the player can decline.
                                        Constant.alertChooseWildCard = alert.showDialog(AsyncTaskRunner.this.activity, "Choose Wildcard Property", "Are you sure want to choose this colour property?", 10, null);
                                        alert.dialog.setCancelable(false);
                                        alert.yesButton.setText(AsyncTaskRunner.this.activity.getResources().getString(R.string.yes));
                                        alert.noButton.setText(AsyncTaskRunner.this.activity.getResources().getString(R.string.no));
                                        alert.noButton.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    log.error(e.getMessage());
                                }
                                break;
                            case 103:
                                // params[1] deck2SyncList
                                log.info("async: ASYNC_DECK2_CARD");
                                Constant.gameMethod.checkContinueGame();
                                // A TypeToken keeps the List<int[]> generic type for Gson. Each
                                // int[] carries a card key at index 0, the shape case 105 writes
                                // as {key, number}.
                                Type listType = new TypeToken<List<int[]>>() {
                                }.getType();
                                List<int[]> deck2SyncList = Constant.monopolyTableScreen.getGson().fromJson(params[1], listType);
                                List<PlayerCardBean> actionCardTo1 = null;
                                List<PlayerCardBean> actionCardTo2 = null;
                                PlayerCardBean pHand = null;
                                // Options 135 and 136 hold card-key lists, logged as
                                // ACTION_CARD_TO1 and ACTION_CARD_TO2. Each key is resolved to a
                                // cloned card and the list sorted for the rent toast below;
                                // neither option is deleted here, since the sync message
                                // serialises them again.
                                Object object = Constant.gameMethod.getActionOption(135);
                                if (object != null) {
                                    log.info("ACTION_CARD_TO1 " + object);
                                    List<Integer> to1 = (List<Integer>) object;
                                    actionCardTo1 = new ArrayList<>();
                                    for (Integer integer : to1) {
                                        actionCardTo1.add((PlayerCardBean) PlayerCardService.findPlayerCardByKey(integer.intValue()).clone());
                                    }
                                    // Sorts ascending by getNumber; Collections.sort is stable, so
                                    // cards with equal numbers keep the order of the key list.
                                    Collections.sort(actionCardTo1, new Comparator<PlayerCardBean>() {
                                        @Override
                                        public int compare(PlayerCardBean p1, PlayerCardBean p2) {
                                            return p1.getNumber() - p2.getNumber();
                                        }
                                    });
                                }
                                object = Constant.gameMethod.getActionOption(136);
                                if (object != null) {
                                    log.info("ACTION_CARD_TO2 " + object);
                                    List<Integer> to2 = (List<Integer>) object;
                                    actionCardTo2 = new ArrayList<>();
                                    for (Integer integer : to2) {
                                        actionCardTo2.add((PlayerCardBean) PlayerCardService.findPlayerCardByKey(integer.intValue()).clone());
                                    }
                                    Collections.sort(actionCardTo2, new Comparator<PlayerCardBean>() {
                                        @Override
                                        public int compare(PlayerCardBean p1, PlayerCardBean p2) {
                                            return p1.getNumber() - p2.getNumber();
                                        }
                                    });
                                }
                                // Option 137, logged as ACTION_HAND_CARD, is taken once and
                                // deleted, so a later run no longer sees it.
                                object = Constant.gameMethod.getActionOption(137);
                                if (object != null) {
                                    log.info("ACTION_HAND_CARD");
                                    pHand = (PlayerCardBean) object;
                                    Constant.gameMethod.deleteActionOption(137);
                                }
                                // Cards are moved out of the local player's hand; with no local
                                // player the list is still drained below but nothing moves.
                                player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                if (deck2SyncList != null && deck2SyncList.size() > 0) {
                                    HandRules handRules = new HandRules(AsyncTaskRunner.this.activity);
                                    DeckRules deckRules = new DeckRules(AsyncTaskRunner.this.activity);
                                    // Read once before the loop, so every card in the loop is
                                    // tested against the same pending-payment state.
                                    Object askPaymentObject = Constant.gameMethod.getActionOption(105);
                                    // Pops from the front until empty, so deck2SyncList is
                                    // consumed; the sync message later still sends the original
                                    // JSON from params[1].
                                    while (!deck2SyncList.isEmpty()) {
                                        // Inside the anonymous Runnable, this refers to the
                                        // Runnable, so this lock is on it rather than on the
                                        // runner.
                                        synchronized (this) {
                                            int[] array = deck2SyncList.remove(0);
                                            if (array != null && player != null) {
                                                PlayerCardBean movedCard = handRules.moveHandCard(player.getIndexPosition(), array[0]);
                                                if (movedCard != null) {
                                                    log.info("pcb.getCardType(): " + movedCard.getCardType() + " pcb.getCardTypeKey(): " + movedCard.getCardTypeKey());
                                                    // For a moved card whose type key is not 8, while no
                                                    // payment request is pending (option 105 was null),
                                                    // option 138 is removed if set; the log names this
                                                    // REMOVE_DOUBLE_RENT. A card with type key 8 leaves
                                                    // option 138 as it is.
                                                    if (movedCard.getCardTypeKey() != 8) {
                                                        if (askPaymentObject == null && Constant.gameMethod.getActionOption(138) != null) {
                                                            Constant.gameMethod.deleteActionOption(138);
                                                            log.info("REMOVE_DOUBLE_RENT");
                                                        }
                                                    }
                                                    log.info("key: " + array[0]);
                                                    // Only cards that actually left the hand are added
                                                    // to deck 2; a failed move logs the key and position
                                                    // and skips the card.
                                                    deckRules.addNewDeck2Card(array[0]);
                                                } else {
                                                    log.error("pcb is null card key " + array[0] + " position : " + player.getIndexPosition());
                                                }
                                            }
                                        }
                                    }
                                    // Option 108 holds the amount to pay; without it amountToPay
                                    // stays 0 and no doubling happens.
                                    int amountToPay = 0;
                                    object = Constant.gameMethod.getActionOption(108);
                                    if (object != null) {
                                        amountToPay = (Integer) object;
                                    }
                                    // Doubling applies only on the local player's turn, with a
                                    // positive amount and at least one card in the 136 list.
                                    // Option 138 becomes size*2, so one card gives 2 and two cards
                                    // give 4, and the toast shows amountToPay*2*size: with 3M, one
                                    // card reads 6M and two cards read 12M.
                                    if (amountToPay > 0 && actionCardTo2 != null && actionCardTo2.size() > 0 && Constant.monopolyTableScreen.isYourTurn()) {
                                        ActionOptionBean actionOptionBean = new ActionOptionBean(138, "", actionCardTo2.size() * 2);
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        StringBuilder sb;
                                        // Exactly two cards use the double-the-rent-again wording;
                                        // any other size uses the plain wording, both with the
                                        // same formula.
                                        if (actionCardTo2.size() == 2) {
                                            sb = new StringBuilder().append("You double rent and double the rent again from ").append("<b>").append(amountToPay).append("M").append("</b>").append(" to ").append("<b>").append(amountToPay * 2 * actionCardTo2.size()).append("M").append("</b>");
                                            Constant.gameMethod.customToast(actionCardTo1, actionCardTo2, pHand, sb.toString(), true);
                                        } else {
                                            sb = new StringBuilder().append("You double the rent from ").append("<b>").append(amountToPay).append("M").append("</b>").append(" to ").append("<b>").append(amountToPay * 2 * actionCardTo2.size()).append("M").append("</b>");
                                            Constant.gameMethod.customToast(actionCardTo1, actionCardTo2, pHand, sb.toString(), true);
                                        }
                                        // Clearing the builder does not affect the toast, which
                                        // has already received the finished string.
                                        sb.delete(0, sb.length());
                                    }
                                }
                                // The card lists were needed only for the toast; they are cleared
                                // before the sync, which reads options 135 and 136 directly.
                                if (actionCardTo1 != null) actionCardTo1.clear();
                                if (actionCardTo2 != null) actionCardTo2.clear();
                                try {
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(103), String.valueOf(103)));
                                    jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                    jsonArray.put(new JSONObject().put("sync_deck2", params[1]));
                                    // Read again after the loop; the message below chooses between
                                    // the Just Say No fields and the payment request with it.
                                    Object askPaymentObject = Constant.gameMethod.getActionOption(105);
                                    object = Constant.gameMethod.getActionOption(135);
                                    if (object != null) {
                                        jsonArray.put(new JSONObject().put("sync_c_to1", Constant.monopolyTableScreen.getGson().toJson(object)));
                                    }
                                    object = Constant.gameMethod.getActionOption(136);
                                    if (object != null) {
                                        jsonArray.put(new JSONObject().put("sync_c_to2", Constant.monopolyTableScreen.getGson().toJson(object)));
                                    }
                                    // Option 133 decides the message shape: without it the turn
                                    // action is sent; with it the Just Say No source, any value in
                                    // 134 and the event in 110 are sent instead. Option 134 is
                                    // left in place here; for code 103 onPostExecute reads it and
                                    // deletes both 133 and 134.
                                    object = Constant.gameMethod.getActionOption(133);
                                    if (object == null) {
                                        jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                    }
                                    if (object != null) {
                                        jsonArray.put(new JSONObject().put("sync_no_from", object));
                                        object = Constant.gameMethod.getActionOption(134);
                                        if (object != null) {
                                            jsonArray.put(new JSONObject().put("sync_no_val", object));
                                        }
                                        object = Constant.gameMethod.getActionOption(110);
                                        if (object != null) {
                                            jsonArray.put(new JSONObject().put("sync_act_event", object));
                                        }
                                    } else if (askPaymentObject != null) {
                                        if (Constant.monopolyTableScreen.isYourTurn()) {
                                            Object eventObject = Constant.gameMethod.getActionOption(110);
                                            // Both are read before the request options are deleted
                                            // at the end of this block, as is the amount in option
                                            // 108 put as sync_amt.
                                            Object whoPayObject = Constant.gameMethod.getActionOption(111);
                                            jsonArray.put(new JSONObject().put("sync_pay_to", Constant.gameMethod.getLocalAddress()));
                                            jsonArray.put(new JSONObject().put("sync_amt", Constant.gameMethod.getActionOption(108)));
                                            jsonArray.put(new JSONObject().put("sync_act_event", eventObject));
                                            jsonArray.put(new JSONObject().put("sync_who_pay", whoPayObject));
                                            // Starts empty, so a payer address that matches no
                                            // player leaves no 106 entries below.
                                            int[] otherPlayers = new int[]{};
                                            // ALL targets every active player except the local
                                            // one, returned as point views and looked up with
                                            // findActivePlayerByPointView; any other value is a
                                            // single payer's address.
                                            if (whoPayObject.equals("ALL")) {
                                                otherPlayers = Constant.gameMethod.getActivePlayersExceptPlayerAddress(Constant.gameMethod.getLocalAddress());
                                                log.info("otherPlayers: " + otherPlayers.length);
                                                log.info("otherPlayers content: " + Arrays.toString(otherPlayers));
                                                for (int otherPlayer : otherPlayers) {
                                                    Player whoPayPlayer = PlayerService.findActivePlayerByPointView(otherPlayer);
                                                    log.info("whoPayPlayer.get_name(): " + whoPayPlayer.get_name());
                                                    // Each payer gets a waiting note on its button, an
                                                    // option 172 entry holding that note keyed by its
                                                    // point view and, when option 138 is set, an option
                                                    // 166 entry with its address and the 138 multiplier.
                                                    StringBuilder sb = new StringBuilder().append("Waiting ").append("<b>").append(whoPayPlayer.get_name()).append("</b>").append(" to approve your ").append("<b>").append(Constant.actionEventName(((Integer) eventObject).intValue())).append("</b>").append(" action card");
                                                    Constant.gameMethod.setBtnSign(whoPayPlayer.getIndexPosition(), false, sb.toString());
                                                    ActionOptionBean aob = new ActionOptionBean(172, sb.toString(), whoPayPlayer.getPlayerPointView());
                                                    Constant.gameMethod.setActionOption(aob.clone());
                                                    sb.delete(0, sb.length());
                                                    object = Constant.gameMethod.getActionOption(138);
                                                    if (object != null) {
                                                        ActionOptionBean actionOptionBean = new ActionOptionBean(166, whoPayPlayer.get_address(), ((Integer) object).intValue());
                                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                    }
                                                }
                                            } else {
                                                // The single-payer path sets the button note and,
                                                // when option 138 is set, option 166, but adds no
                                                // option 172 entry.
                                                Player oPlayer = PlayerService.findPlayer((String) whoPayObject);
                                                if (oPlayer != null) {
                                                    log.info("WHO_PAY: " + oPlayer.get_name());
                                                    log.info("WHO_PAY View position: " + oPlayer.getPlayerPointView());
                                                    otherPlayers = new int[1];
                                                    otherPlayers[0] = oPlayer.getPlayerPointView();
                                                    StringBuilder sb = new StringBuilder().append("Waiting ").append("<b>").append(oPlayer.get_name()).append("</b>").append(" to approve your ").append("<b>").append(Constant.actionEventName(((Integer) Constant.gameMethod.getActionOption(110)).intValue())).append("</b>").append(" action card");
                                                    Constant.gameMethod.setBtnSign(oPlayer.getIndexPosition(), false, sb.toString());
                                                    sb.delete(0, sb.length());
                                                    object = Constant.gameMethod.getActionOption(138);
                                                    if (object != null) {
                                                        ActionOptionBean actionOptionBean = new ActionOptionBean(166, oPlayer.get_address(), ((Integer) object).intValue());
                                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                    }
                                                }
                                            }
                                            // After announcing, the request options are cleared
                                            // and option 106 is rebuilt with one entry per payer
                                            // point view, so three other players give three
                                            // entries. onPostExecute then sees option 106 and
                                            // stops the timer in its chain and again in its final
                                            // check.
                                            Constant.gameMethod.deleteActionOption(105);
                                            Constant.gameMethod.deleteActionOption(108);
                                            Constant.gameMethod.deleteActionOption(110);
                                            Constant.gameMethod.deleteActionOption(111);
                                            Constant.gameMethod.deleteActionOption(160);
                                            Constant.gameMethod.deleteActionOption(173);
                                            Constant.gameMethod.deleteActionOption(106);
                                            for (int otherPlayer : otherPlayers) {
                                                ActionOptionBean actionOptionBean = new ActionOptionBean(106, "", otherPlayer);
                                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                            }
                                            // The local timer stops once the request has been
                                            // announced.
                                            Constant.gameMethod.cancelTimer();
                                        }
                                    }
                                    // Sent on every path of this case, including when no payment
                                    // was pending or it was not the local player's turn.
                                    Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    log.error(e.getMessage());
                                }
                                break;
                            case 104:
                                // params[1] pcbJson
                                // params[2] isHand
                                log.info("async: ASYNC_MONEY_CARD");
                                log.info("params[1]: " + params[1]);
                                Constant.gameMethod.checkContinueGame();
                                // params[1] is the card JSON and params[2] whether it came from
                                // the hand; case 113 sends false for each card it turns into
                                // money.
                                pcb = Constant.monopolyTableScreen.getGson().fromJson(params[1], PlayerCardBean.class);
                                log.info("key " + pcb.getCardKey() + " index " + pcb.getNumber());
                                isHand = Boolean.parseBoolean(params[2]);
                                // A hand card must still be in the local hand: index position 1
                                // updates the local hand view, any other index calls
                                // updateOtherHandValue, and the number is recycled for that index.
                                // A card not from the hand is removed from the table properties
                                // instead.
                                if (isHand) {
                                    PlayerCardBean isExist = null;
                                    player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                    if (player != null)
                                        isExist = PlayerCardService.findPlayerCard(pcb.getCardKey(), player.getIndexPosition(), 3);
                                    if (isExist != null) {
                                        if (player.getIndexPosition() == 1)
                                            Constant.gameLayout.updateRemoveHand(pcb.getNumber());
                                        else
                                            Constant.gameMethod.updateOtherHandValue(player.getIndexPosition());
                                        Constant.gameMethod.recyclePlayerCardIndexNo(player.getIndexPosition(), 3, (PlayerCardBean) pcb.clone());
                                    } else {
                                        log.error("isExist is null");
                                    }
                                } else {
                                    propertyRules = new PropertyRules(AsyncTaskRunner.this.activity);
                                    propertyRules.removePropertyCard((PlayerCardBean) pcb.clone());
                                }
                                BankRules bankRules = new BankRules(AsyncTaskRunner.this.activity);
                                // addPlayer1MoneyCard returns a count, which is synced as sync_idx
                                // in place of the card's own number.
                                int count = bankRules.addPlayer1MoneyCard((PlayerCardBean) pcb.clone());
                                // The put calls of this case have no local try, so a JSONException
                                // falls to the catch at the end of the Runnable and the message is
                                // not sent.
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(new JSONObject().put(String.valueOf(104), String.valueOf(104)));
                                jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                jsonArray.put(new JSONObject().put("sync_key", pcb.getCardKey()));
                                jsonArray.put(new JSONObject().put("sync_idx", count));
                                jsonArray.put(new JSONObject().put("sync_is_hand", isHand));
                                jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                break;
                            case 105:
                                log.info("async: ASYNC_IDLE_FORCE_DISCARD");
                                // Stops the timer first, then discards from the local hand as many
                                // cards as the action key of turn action 104 reports; with 0 or
                                // less, or no local player, nothing is discarded and no message is
                                // sent.
                                Constant.gameMethod.cancelTimer();
                                ActionOptionBean map = Constant.gameMethod.getTurnAction(104);
                                int totalDiscardPile = map.getActionKey();
                                if (totalDiscardPile > 0) {
                                    player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                    if (player != null) {
                                        int playerPosition = player.getIndexPosition();
                                        List<int[]> arrList = new ArrayList<>();
                                        DeckRules deckRules = new DeckRules(AsyncTaskRunner.this.activity);
                                        // Each pass takes the hand card with the last index
                                        // number, calls setTurnAction(104, map, -1), removes it
                                        // from the hand view, recycles its number and adds it to
                                        // deck 2. A pass that finds no card logs and adds nothing,
                                        // so the list can hold fewer entries than the count.
                                        for (int i = 0; i < totalDiscardPile; i++) {
                                            pcb = PlayerCardService.findPlayerCardLastIndexNumber(playerPosition, 3);
                                            if (pcb != null) {
                                                Constant.gameMethod.setTurnAction(104, map, -1);
                                                if (playerPosition == 1)
                                                    Constant.gameLayout.updateRemoveHand(pcb.getNumber());
                                                else
                                                    Constant.gameMethod.updateOtherHandValue(playerPosition);
                                                Constant.gameMethod.recyclePlayerCardIndexNo(playerPosition, 3, (PlayerCardBean) pcb.clone());
                                                deckRules.addNewDeck2Card(pcb.getCardKey());
                                                // Each discarded card is recorded as {key, number},
                                                // the int[] shape whose index 0 case 103 reads as
                                                // the card key.
                                                int[] array = new int[]{pcb.getCardKey(), pcb.getNumber()};
                                                arrList.add(array);
                                            } else {
                                                log.error("isExist is null");
                                            }
                                        }
                                        // The message carries code 103 with the discarded list as
                                        // sync_deck2 and the turn action, the same fields a plain
                                        // case 103 sync uses.
                                        jsonArray = new JSONArray();
                                        jsonArray.put(new JSONObject().put(String.valueOf(103), String.valueOf(103)));
                                        jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                        jsonArray.put(new JSONObject().put("sync_deck2", Constant.monopolyTableScreen.getGson().toJson(arrList)));
                                        jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                        Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                    }
                                }
                                break;
                            case 106:
                                // params[1] handJson
                                log.info("async: ASYNC_DEAL_DECK1_TO_HAND");
                                // Sends the dealt hand JSON as given with no local change. For
                                // code 106 onPostExecute re-checks the hand only when option 107
                                // is set, deleting 107 first.
                                log.info("last topDeck: " + Constant.monopolyTableScreen.getTopDeck1());
                                jsonArray = new JSONArray();
                                jsonArray.put(new JSONObject().put(String.valueOf(106), String.valueOf(106)));
                                jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                jsonArray.put(new JSONObject().put("sync_hand", params[1]));
                                jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                break;
                            case 107:
                                // params[1] is the amount and may be null, in which case
                                // sync_pay_money is left out; params[2] is the payee. Without a
                                // local player nothing is sent and SEQ_ID_PAYMENT is kept.
                                log.info("async: ASYNC_PAYMENT");
                                // params[1] payMoney
                                // params[2] payTo
                                player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                if (player != null) {
                                    jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(107), String.valueOf(107)));
                                    jsonArray.put(new JSONObject().put("sync_who", player.get_address()));
                                    if (params[1] != null) {
                                        jsonArray.put(new JSONObject().put("sync_pay_money", params[1]));
                                        log.info("async params[1]: " + params[1]);
                                    }
                                    jsonArray.put(new JSONObject().put("sync_pay_to", params[2]));
                                    // The sequence id is PAY_, the player's point view, an
                                    // underscore and Constant.SEQ_ID_PAYMENT, so point view 2
                                    // gives PAY_2_ followed by that id. SEQ_ID_PAYMENT is cleared
                                    // after sending, so the next payment needs a new one.
                                    StringBuilder sb = new StringBuilder().append("PAY").append("_").append(player.getPlayerPointView()).append("_").append(Constant.SEQ_ID_PAYMENT);
                                    Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
                                    sb.delete(0, sb.length());
                                    Constant.SEQ_ID_PAYMENT = null;
                                }
                                break;
                            case 108:
                                // params[1] slyCardJson
                                // params[2] cardKey
                                log.info("async: ASYNC_SLY_DEAL");
                                // The sly card carries both sides: getPayFromPlayerAddress is the
                                // player whose approval the button note waits for,
                                // getPayToPlayerAddress is sent as sync_who, and params[2] is the
                                // card key sent as sync_key. The message is sent even when the
                                // approving player is not found, just without the button note.
                                PlayerCardBean slyCard = Constant.monopolyTableScreen.getGson().fromJson(params[1], PlayerCardBean.class);
                                int cardKey = Integer.parseInt(params[2]);
                                Player oPlayer = PlayerService.findPlayer(slyCard.getPayFromPlayerAddress());
                                if (oPlayer != null) {
                                    StringBuilder sb = new StringBuilder().append("Waiting ").append("<b>").append(oPlayer.get_name()).append("</b>").append(" action to approve your sly deal action!");
                                    Constant.gameMethod.setBtnSign(oPlayer.getIndexPosition(), false, sb.toString());
                                    sb.delete(0, sb.length());
                                }
                                jsonArray = new JSONArray();
                                jsonArray.put(new JSONObject().put(String.valueOf(108), String.valueOf(108)));
                                jsonArray.put(new JSONObject().put("sync_who", slyCard.getPayToPlayerAddress()));
                                jsonArray.put(new JSONObject().put("sync_who_pay", slyCard.getPayFromPlayerAddress()));
                                jsonArray.put(new JSONObject().put("sync_key", cardKey));
                                jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                break;
                            case 109:
                                log.info("async: ASYNC_SAY_NO_RESPONSE");
                                jsonArray = new JSONArray();
                                jsonArray.put(new JSONObject().put(String.valueOf(109), String.valueOf(109)));
                                jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                object = Constant.gameMethod.getActionOption(134);
                                if (object != null) {
                                    jsonArray.put(new JSONObject().put("sync_no_val", object));
                                    Constant.gameMethod.deleteActionOption(134);
                                }
                                Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                break;
                            case 110:
                                log.info("async: ASYNC_FORCED_DEAL");
                                // The other player comes from the point view in option 145, and
                                // the two card keys from options 143 and 147. Without a matching
                                // active player, an error is logged and nothing is sent.
                                Player p = PlayerService.findActivePlayerByPointView((Integer) Constant.gameMethod.getActionOption(145));
                                if (p != null) {
                                    StringBuilder sb = new StringBuilder().append("Waiting ").append("<b>").append(p.get_name()).append("</b>").append(" action to approve your forced deal action!");
                                    Constant.gameMethod.setBtnSign(p.getIndexPosition(), false, sb.toString());
                                    sb.delete(0, sb.length());
                                    jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(110), String.valueOf(110)));
                                    jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getLocalAddress()));
                                    jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                    jsonArray.put(new JSONObject().put("sync_who_pay", p.get_address()));
                                    jsonArray.put(new JSONObject().put("sync_key", Constant.gameMethod.getActionOption(143)));
                                    jsonArray.put(new JSONObject().put("sync_slct_key", Constant.gameMethod.getActionOption(147)));
                                    Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                } else {
                                    log.error("async: ASYNC_FORCED_DEAL p == null");
                                }
                                break;
                            case 111:
                                log.info("async: ASYNC_DEAL_BREAKER");
                                // Option 152 is the point view set in onPostExecute's deal breaker
                                // branch, 154 the receiver address that branch defaults to the
                                // local player, and 153 is sent as sync_key.
                                p = PlayerService.findActivePlayerByPointView((Integer) Constant.gameMethod.getActionOption(152));
                                if (p != null) {
                                    StringBuilder sb = new StringBuilder().append("Waiting ").append("<b>").append(p.get_name()).append("</b>").append(" action to approve your deal breaker action!");
                                    Constant.gameMethod.setBtnSign(p.getIndexPosition(), false, sb.toString());
                                    sb.delete(0, sb.length());
                                    jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(111), String.valueOf(111)));
                                    jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                    jsonArray.put(new JSONObject().put("sync_who", Constant.gameMethod.getActionOption(154)));
                                    jsonArray.put(new JSONObject().put("sync_who_pay", p.get_address()));
                                    jsonArray.put(new JSONObject().put("sync_key", Constant.gameMethod.getActionOption(153)));
                                    Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                } else {
                                    log.error("async: ASYNC_DEAL_BREAKER p == null");
                                }
                                break;
                            case 112:
                                log.info("async: ASYNC_FULL_PROP");
                                // Reads the same options 152, 153 and 154 as case 111; 153 serves
                                // both as the property position to refresh and as sync_key.
                                // addPlayerFullProperty gets oPlayer's index first and player's
                                // second, and runs only when both players are found; otherwise
                                // nothing is changed or sent.
                                String fromWhoAddress = (String) Constant.gameMethod.getActionOption(154);
                                int toPointView = (Integer) Constant.gameMethod.getActionOption(152);
                                int propPosition = (Integer) Constant.gameMethod.getActionOption(153);
                                player = PlayerService.findPlayer(fromWhoAddress);
                                oPlayer = PlayerService.findActivePlayerByPointView(toPointView);
                                if (player != null && oPlayer != null) {
                                    propertyRules = new PropertyRules(AsyncTaskRunner.this.activity);
                                    propertyRules.refreshMovedPropByPropPosition(oPlayer.getIndexPosition(), propPosition);
                                    propertyRules.addPlayerFullProperty(oPlayer.getIndexPosition(), player.getIndexPosition());
                                    try {
                                        jsonArray = new JSONArray();
                                        jsonArray.put(new JSONObject().put(String.valueOf(112), String.valueOf(112)));
                                        jsonArray.put(new JSONObject().put("sync_who", fromWhoAddress));
                                        jsonArray.put(new JSONObject().put("sync_who_pay", oPlayer.get_address()));
                                        jsonArray.put(new JSONObject().put("sync_key", Constant.gameMethod.getActionOption(153)));
                                        jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                        Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                        // The deal breaker map is cleared only after the message,
                                        // which reads option 153 again, has been sent.
                                        DealBreakerRules dealBreakerRules = new DealBreakerRules(AsyncTaskRunner.this.activity);
                                        dealBreakerRules.clearMapDealBreaker();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        log.error(e.getMessage());
                                    }
                                }
                                break;
                            case 113:
                                // params[1] propCardListJson
                                // params[2] whoAddress
                                log.info("async: ASYNC_PROP_CARD_LOOP");
                                // params[1] is a JSON int array of card keys and params[2] the
                                // receiving address. Keys that resolve to no card are skipped, and
                                // a null or empty array changes and sends nothing.
                                playerAddress = params[2];
                                int[] tampung = Constant.monopolyTableScreen.getGson().fromJson(params[1], int[].class);
                                if (tampung != null && tampung.length > 0) {
                                    List<PlayerCardBean> houseHotelList = new ArrayList<>();
                                    List<PlayerCardBean> propertyList = new ArrayList<>();
                                    for (int i : tampung) {
                                        pcb = PlayerCardService.findPlayerCardByKey(Integer.valueOf(i));
                                        if (pcb != null) {
                                            // Cards of type 2 with type key 6 or 9 go to
                                            // houseHotelList and become money cards; every other
                                            // card is placed as property for the receiver.
                                            if (pcb.getCardType() == 2 && (pcb.getCardTypeKey() == 6 || pcb.getCardTypeKey() == 9)) {
                                                houseHotelList.add((PlayerCardBean) pcb.clone());
                                            } else {
                                                propertyList.add((PlayerCardBean) pcb.clone());
                                            }
                                        }
                                    }
                                    player = PlayerService.findPlayer(playerAddress);
                                    if (player != null) {
                                        if (houseHotelList.size() > 0) {
                                            for (PlayerCardBean houseHotelBean : houseHotelList) {
                                                // a task can only be executed once, so each card gets its own runner
                                                AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(AsyncTaskRunner.this.activity);
                                                // Code 104 with isHand false runs removePropertyCard
                                                // and then addPlayer1MoneyCard for the card and
                                                // sends its own 104 sync. These runners post their
                                                // Runnables to the same main looper, so they run
                                                // only after the current Runnable returns.
                                                asyncTaskRunner.execute(String.valueOf(104), Constant.monopolyTableScreen.getGson().toJson(houseHotelBean.clone()), String.valueOf(false));
                                            }
                                        }
                                        if (propertyList.size() > 0) {
                                            propertyRules = new PropertyRules(AsyncTaskRunner.this.activity);
                                            for (PlayerCardBean bean : propertyList) {
                                                propertyRules.setPlayerProperty((PlayerCardBean) bean.clone(), player.getIndexPosition());
                                            }
                                        }
                                    }
                                    try {
                                        jsonArray = new JSONArray();
                                        jsonArray.put(new JSONObject().put(String.valueOf(113), String.valueOf(113)));
                                        jsonArray.put(new JSONObject().put("sync_who", playerAddress));
                                        // Syncs the raw key list from params[1], including any
                                        // keys that matched no card, and is also sent when the
                                        // receiving player is unknown.
                                        jsonArray.put(new JSONObject().put("sync_prop_loop", params[1]));
                                        jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                        Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        log.error(e.getMessage());
                                    }
                                }
                                break;
                            case 114:
                                // params[1] resetDeck2
                                log.info("async: ASYNC_RESET_DECK2");
                                // Resets deck 2 locally and forwards params[1] unchanged as rst_d2
                                // with the turn action.
                                DeckRules deckRules = new DeckRules(AsyncTaskRunner.this.activity);
                                deckRules.resetDeck2();
                                jsonArray = new JSONArray();
                                jsonArray.put(new JSONObject().put(String.valueOf(114), String.valueOf(114)));
                                jsonArray.put(new JSONObject().put("rst_d2", params[1]));
                                jsonArray.put(new JSONObject().put("sync_c_act", String.valueOf(Constant.gameMethod.getTurnAction(100).getActionKey())));
                                Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                break;
                            case 116:
                                log.info("async: ASYNC_WAIT_DEAL_OUT");
                                try {
                                    // Sent only to params[1] through sendMessageTo, with the
                                    // sequence id DEAL_OUT followed directly by the point view, so
                                    // point view 3 gives DEAL_OUT3. Nothing is sent when the local
                                    // player or params[1] is missing.
                                    String address = Constant.gameMethod.getLocalAddress();
                                    jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(116), String.valueOf(116)));
                                    jsonArray.put(new JSONObject().put("sync_who", address));
                                    player = PlayerService.findPlayer(address);
                                    if (player != null) {
                                        StringBuilder sb = new StringBuilder().append("DEAL_OUT").append(player.getPlayerPointView());
                                        if (params[1] != null) {
                                            Constant.gameMethod.sendMessageTo(jsonArray, 0, sb.toString(), params[1]);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    log.error(e.getMessage());
                                }
                                break;
                            case 118:
                                log.info("async: ASYNC_WAIT_RESET_DECK");
                                try {
                                    String address = Constant.gameMethod.getLocalAddress();
                                    jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(118), String.valueOf(118)));
                                    jsonArray.put(new JSONObject().put("sync_who", address));
                                    player = PlayerService.findPlayer(address);
                                    if (player != null) {
                                        // The id embeds the local clock as HH:mm:ss, so point view
                                        // 2 at 14:05:09 gives RESET_DECK_14:05:09_2, and waits
                                        // sent in different seconds get different ids.
                                        Calendar cal = Calendar.getInstance();
                                        Date currentLocalTime = cal.getTime();
                                        DateFormat date = new SimpleDateFormat("HH:mm:ss");
                                        String localTime = date.format(currentLocalTime);
                                        StringBuilder sb = new StringBuilder().append("RESET_DECK").append("_").append(localTime).append("_").append(player.getPlayerPointView());
                                        if (params[1] != null) {
                                            Constant.gameMethod.sendMessageTo(jsonArray, 0, sb.toString(), params[1]);
                                        }
                                        sb.delete(0, sb.length());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    log.error(e.getMessage());
                                }
                                break;
                            case 119:
                                log.info("async: ASYNC_WAIT_SWITCH_PLAYER");
                                try {
                                    String address = Constant.gameMethod.getLocalAddress();
                                    jsonArray = new JSONArray();
                                    jsonArray.put(new JSONObject().put(String.valueOf(119), String.valueOf(119)));
                                    jsonArray.put(new JSONObject().put("sync_who", address));
                                    player = PlayerService.findPlayer(address);
                                    if (player != null) {
                                        // sendMessage returns the sequence code, which is stored
                                        // in option 164; nothing is sent when the local player is
                                        // missing.
                                        String seqCodeWait = Constant.gameMethod.sendMessage(jsonArray, 1, null);
                                        ActionOptionBean actionOptionBean = new ActionOptionBean(164, seqCodeWait, 0);
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    log.error(e.getMessage());
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.error("error " + e.getMessage());
                    }
                }
            });
            // Returns the code unchanged for onPostExecute; a params[0] that is not a number
            // throws here, outside the Runnable's catch.
            return Integer.parseInt(params[0]);
        }
    }

    @Override
    protected void onProgressUpdate(String... text) {
    }

    /**
     * Runs on the main thread after doInBackground returns and posts one more Runnable, so this
     * follow-up runs after the Runnable from doInBackground. Only the codes listed in the switch
     * have follow-up work, but option 106 is checked for every code at the end.
     */
    @Override
    protected void onPostExecute(final Integer result) {
        synchronized (this) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    switch (result) {
                        case 100:
                            // Completes the turn switch that case 100 started with
                            // setInitTurnAction.
                            Constant.gameMethod.switchPlayerTurn(true);
                            break;
                        case 106:
                            // When option 107 is set, it is deleted and checkHandCards runs with
                            // checkEndAction() and the position field; without it nothing happens
                            // for 106.
                            if (Constant.gameMethod.getActionOption(107) != null) {
                                Constant.gameMethod.deleteActionOption(107);
                                HandRules handRules = new HandRules(AsyncTaskRunner.this.activity);
                                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), position, false);
                            }
                            break;
                        case 105:
                            log.info("ASYNC_IDLE_FORCE_DISCARD ASYNC_SWITCH_PLAYER");
                            // After a forced discard, waitCompleteSync is called with no further
                            // checks.
                            Constant.gameMethod.waitCompleteSync();
                            break;
                        // Played, discarded or moved cards share one decision chain: the first
                        // matching branch handles the next step and sets isCheck, and only when
                        // none matches is the ordinary end-of-action check run.
                        case 104:
                        case 101:
                        case 102:
                        case 103:
                        case 113:
                            boolean isCheck = false;
                            log.info("isCheck false");
                            // Both are read before the chain starts, so the later branches test
                            // these values as they were at the start.
                            Object objectSlyDealCard = Constant.gameMethod.getActionOption(124);
                            Object objectDealBreakerCard = Constant.gameMethod.getActionOption(150);
                            if (Constant.gameMethod.getActionOption(138) != null) {
                                log.info("DOUBLE_RENT");
                            } else {
                                log.info("NO_DOUBLE_RENT");
                            }
                            // With option 107 set, the player draws: if deck 1's top index is
                            // below 2 and deck 2 holds cards, deck 2 is turned back into deck 1;
                            // otherwise up to two deck 1 cards at numbers top-1 and top-2 go to
                            // startTimer. Top 5 gives 4 and 3, and top 1 with deck 2 empty gives
                            // only 0. Option 107 is not deleted here.
                            if (Constant.gameMethod.getActionOption(107) != null) {
                                List<PlayerCardBean> list = new ArrayList<>();
                                int deck = Constant.monopolyTableScreen.getTopDeck1();
                                log.info("topDeck1 " + deck);
                                List<PlayerCardBean> deck2List = PlayerCardService.findPlayerCard(2);
                                log.info("deck2List.size() " + deck2List.size());
                                if (deck < 2 && deck2List.size() > 0) {
                                    DeckRules deckRules = new DeckRules(AsyncTaskRunner.this.activity);
                                    deckRules.resetDeck2ToDeck1(deck2List);
                                } else {
                                    for (int i = 0; i < 2; i++) {
                                        deck = deck - 1;
                                        log.info("topDeck1 " + deck);
                                        if (deck > -1) {
                                            PlayerCardBean p = PlayerCardService.findPlayerCardByNumberAndType(deck, 1);
                                            if (p != null) {
                                                list.add((PlayerCardBean) p.clone());
                                            }
                                        }
                                    }
                                    Constant.gameMethod.startTimer(list, true);
                                }
                                isCheck = true;
                                log.info("isCheck true");
                            } else if (Constant.gameMethod.getActionOption(133) != null) {
                                // The Just Say No branch deletes options 133 and 134 first; only
                                // when 134 holds YES does it rework the payment, and any other
                                // value just ends the chain.
                                String justSayNo = null;
                                Object object = Constant.gameMethod.getActionOption(134);
                                if (object != null) {
                                    justSayNo = (String) object;
                                }
                                log.info("justSayNo " + justSayNo);
                                Constant.gameMethod.deleteActionOption(133);
                                Constant.gameMethod.deleteActionOption(134);
                                if (justSayNo != null && justSayNo.equals("YES")) {
                                    // re ask payment
                                    isCheck = true;
                                    // Without a local player an error is logged and nothing is
                                    // re-asked.
                                    Player localPlayer = Constant.gameMethod.getLocalPlayer();
                                    if (localPlayer != null) {
                                        Object objectDoubleRent = Constant.gameMethod.getActionOption(138);
                                        // A payment is re-asked only when double rent (option 138)
                                        // and a payment request (option 105) are both present.
                                        // Without option 138 the button is reset and the request
                                        // options, including the card lists in 135 and 136, are
                                        // deleted.
                                        if (objectDoubleRent != null) {
                                            object = Constant.gameMethod.getActionOption(105);
                                            if (object != null) {
                                                String updateAddress = (String) Constant.gameMethod.getActionOption(105);
                                                int amountToPay = (Integer) Constant.gameMethod.getActionOption(108);
                                                int event = (Integer) Constant.gameMethod.getActionOption(110);
                                                String name = "?";
                                                Player player = PlayerService.findPlayer(updateAddress);
                                                if (player != null) {
                                                    name = player.get_name();
                                                }
                                                List<PlayerCardBean> actionCardTo1 = null;
                                                List<PlayerCardBean> actionCardTo2 = null;
                                                object = Constant.gameMethod.getActionOption(135);
                                                if (object != null) {
                                                    log.info("ACTION_CARD_TO1 " + object);
                                                    List<Integer> to1 = (List<Integer>) object;
                                                    actionCardTo1 = new ArrayList<>();
                                                    for (Integer integer : to1) {
                                                        // These lists are built without sorting, unlike the
                                                        // toast lists in case 103.
                                                        actionCardTo1.add((PlayerCardBean) PlayerCardService.findPlayerCardByKey(integer.intValue()).clone());
                                                    }
                                                }
                                                object = Constant.gameMethod.getActionOption(136);
                                                if (object != null) {
                                                    log.info("ACTION_CARD_TO2 " + object);
                                                    List<Integer> to2 = (List<Integer>) object;
                                                    actionCardTo2 = new ArrayList<>();
                                                    for (Integer integer : to2) {
                                                        actionCardTo2.add((PlayerCardBean) PlayerCardService.findPlayerCardByKey(integer.intValue()).clone());
                                                    }
                                                }
                                                int doubleRent = (Integer) objectDoubleRent;
                                                // The stored multiplier is halved back into money:
                                                // with 3M in option 108, a 138 value of 4 gives 6M
                                                // and a value of 2 gives 3M.
                                                int totalAmountToPay = (amountToPay * doubleRent) / 2;
                                                log.info("doubleRent " + doubleRent);
                                                StringBuilder sb;
                                                // With 4 the player pays one more double rent; with
                                                // any other value the first card of the 136 list is
                                                // dropped before the lists reach JustSayNoRules.
                                                if (doubleRent == 4) {
                                                    sb = new StringBuilder().append("You use ").append("<b>").append("Just Say No").append("</b>").append(" to ").append("<b>").append("Double Rent").append("</b>").append(". You need to pay one more double rent ").append("<b>").append(totalAmountToPay).append("M").append("</b>").append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>").append(" to ").append("<b>").append(name).append("</b>");
                                                } else {
                                                    sb = new StringBuilder().append("You use ").append("<b>").append("Just Say No").append("</b>").append(" to ").append("<b>").append("Double Rent").append("</b>").append(". You need to pay ").append("<b>").append(totalAmountToPay).append("M").append("</b>").append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>").append(" to ").append("<b>").append(name).append("</b>");
                                                    if (actionCardTo2 != null && actionCardTo2.size() > 0)
                                                        actionCardTo2.remove(actionCardTo2.get(0));
                                                }
                                                String msg = sb.toString();
                                                sb.delete(0, sb.length());
                                                JustSayNoRules justSayNoRules = new JustSayNoRules(AsyncTaskRunner.this.activity);
                                                // When justSayNoActionCard returns false, the
                                                // request is shown on the local button, saved in
                                                // option 172 under the local point view, and
                                                // answered through PaymentRules.responsePayment with
                                                // the address from option 105, the event and the
                                                // message.
                                                if (!justSayNoRules.justSayNoActionCard(msg, localPlayer.getIndexPosition(), 3, actionCardTo1, actionCardTo2)) {
                                                    if (player != null) {
                                                        sb.append("<b>").append(player.get_name()).append("</b>").append(" ask you to pay ").append("<b>").append(totalAmountToPay).append("M").append("</b>").append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                                                    }
                                                    // sb was emptied above, so when the requesting
                                                    // player is unknown the note set here is an empty
                                                    // string.
                                                    Constant.gameMethod.setBtnSign(1, false, sb.toString());
                                                    // ### SAVE WHO PAY ###
                                                    ActionOptionBean aob = new ActionOptionBean(172, sb.toString(), localPlayer.getPlayerPointView());
                                                    Constant.gameMethod.setActionOption(aob.clone());
                                                    sb.delete(0, sb.length());
                                                    PaymentRules paymentRules = new PaymentRules(AsyncTaskRunner.this.activity);
                                                    paymentRules.responsePayment(updateAddress, event, msg);
                                                }
                                                // Steps the multiplier down: 4 becomes 2 and any
                                                // other value removes option 138, so a following
                                                // pass through this branch computes with 2.
                                                if (((Integer) Constant.gameMethod.getActionOption(138)).intValue() == 4) {
                                                    ActionOptionBean actionOptionBean = new ActionOptionBean(138, "", 2);
                                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                } else {
                                                    Constant.gameMethod.deleteActionOption(138);
                                                }
                                            }
                                        } else {
                                            log.info("no doubleRent");
                                            Constant.gameMethod.setBtnSign(1, true, null);
                                            Constant.gameMethod.deleteActionOption(105);
                                            Constant.gameMethod.deleteActionOption(108);
                                            Constant.gameMethod.deleteActionOption(110);
                                            Constant.gameMethod.deleteActionOption(111);
                                            Constant.gameMethod.deleteActionOption(135);
                                            Constant.gameMethod.deleteActionOption(136);
                                        }
                                    } else {
                                        log.error("localPlayer is null");
                                    }
                                }
                                log.info("isCheck true");
                            } else if (objectSlyDealCard != null) {
                                log.info("<<<*** ACTION_SLY_DEAL_CARD ***>>>");
                                isCheck = true;
                                PlayerCardBean slyDealCard = (PlayerCardBean) objectSlyDealCard;
                                // Option 125 maps point views to property positions. A single
                                // candidate is written to option 126 and read back as the key,
                                // then dialog 7 lists that player's positions; several candidates
                                // open dialog 6 with their point views. An empty or missing map
                                // opens nothing.
                                SparseArray<List<Integer>> playerPropPositionMap = null;
                                Object object = Constant.gameMethod.getActionOption(125);
                                if (object != null)
                                    playerPropPositionMap = (SparseArray<List<Integer>>) object;
                                if (playerPropPositionMap != null && playerPropPositionMap.size() == 1) {
                                    for (int i = 0; i < playerPropPositionMap.size(); i++) {
                                        ActionOptionBean actionOptionBean = new ActionOptionBean(126, "", playerPropPositionMap.keyAt(i));
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    }
                                    // Reads back the value just stored in option 126, which is the
                                    // map's only key.
                                    int index = (Integer) Constant.gameMethod.getActionOption(126);
                                    List<Integer> propPositionSelected = playerPropPositionMap.get(index);
                                    if (propPositionSelected != null && propPositionSelected.size() > 0) {
                                        Constant.gameMethod.onCreateDialog(7, propPositionSelected, (PlayerCardBean) slyDealCard.clone(), null, false);
                                    }
                                } else {
                                    if (playerPropPositionMap != null && playerPropPositionMap.size() > 1) {
                                        List<Integer> otherPlayersList = new ArrayList<>();
                                        for (int i = 0; i < playerPropPositionMap.size(); i++) {
                                            otherPlayersList.add(playerPropPositionMap.keyAt(i));
                                        }
                                        log.info("otherPlayersList: " + otherPlayersList.size());
                                        Constant.gameMethod.onCreateDialog(6, otherPlayersList, (PlayerCardBean) slyDealCard.clone(), null, false);
                                    }
                                }
                                // checkIdle runs here, as in the forced deal and deal breaker
                                // branches, whether or not a dialog was opened.
                                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                log.info("isCheck true");
                            } else if (Constant.gameMethod.getActionOption(139) != null) {
                                log.info("<<<*** ACTION_FORCED_DEAL_CARD ***>>>");
                                isCheck = true;
                                // Forced deal: one own property position in option 140 is stored
                                // in option 142 and processed at once with processForcedDeal(1);
                                // several positions open dialog 10 to choose; an empty or missing
                                // list opens nothing.
                                List<Integer> ownPropPositionList = null;
                                Object object = Constant.gameMethod.getActionOption(140);
                                if (object != null) ownPropPositionList = (List<Integer>) object;
                                if (ownPropPositionList != null && ownPropPositionList.size() > 0) {
                                    if (ownPropPositionList.size() == 1) {
                                        ActionOptionBean actionOptionBean = new ActionOptionBean(142, "", ownPropPositionList.get(0).intValue());
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        ForcedDealRules forcedDealRules = new ForcedDealRules(AsyncTaskRunner.this.activity);
                                        forcedDealRules.processForcedDeal(1);
                                    } else {
                                        Constant.gameMethod.onCreateDialog(10, ownPropPositionList, null, null, false);
                                    }
                                }
                                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                log.info("isCheck true");
                            } else if (objectDealBreakerCard != null) {
                                log.info("<<<*** ACTION_DEAL_BREAKER_CARD ***>>>");
                                isCheck = true;
                                // the local player is the default receiver of the deal breaker
                                ActionOptionBean actionOptionBean = new ActionOptionBean(154, Constant.gameMethod.getLocalAddress(), 0);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                // Option 151 maps point views to full-set positions. One entry
                                // sets option 152 to that point view and opens dialog 16 with its
                                // positions; several open dialog 15 with the point views. Options
                                // 152 and 154 set here are what cases 111 and 112 read.
                                SparseArray<List<Integer>> playerFullPropPositionMap = null;
                                Object object = Constant.gameMethod.getActionOption(151);
                                if (object != null)
                                    playerFullPropPositionMap = (SparseArray<List<Integer>>) object;
                                if (playerFullPropPositionMap != null) {
                                    PlayerCardBean dealBreakerCard = (PlayerCardBean) objectDealBreakerCard;
                                    if (playerFullPropPositionMap.size() == 1) {
                                        for (int i = 0; i < playerFullPropPositionMap.size(); i++) {
                                            int key = playerFullPropPositionMap.keyAt(i);
                                            ActionOptionBean actionOptionBean1 = new ActionOptionBean(152, "", key);
                                            Constant.gameMethod.setActionOption(actionOptionBean1.clone());
                                        }
                                        // keyAt(0) is the only key, the same point view just
                                        // stored in option 152.
                                        int index = playerFullPropPositionMap.keyAt(0);
                                        List<Integer> propPositionSelected = playerFullPropPositionMap.get(index);
                                        if (propPositionSelected != null && propPositionSelected.size() > 0) {
                                            Constant.gameMethod.onCreateDialog(16, propPositionSelected, (PlayerCardBean) dealBreakerCard.clone(), null, false);
                                        }
                                    } else if (playerFullPropPositionMap.size() > 1) {
                                        List<Integer> otherPlayersList = new ArrayList<>();
                                        for (int i = 0; i < playerFullPropPositionMap.size(); i++) {
                                            otherPlayersList.add(playerFullPropPositionMap.keyAt(i));
                                        }
                                        log.info("otherPlayersList: " + otherPlayersList.size());
                                        Constant.gameMethod.onCreateDialog(15, otherPlayersList, (PlayerCardBean) dealBreakerCard.clone(), null, false);
                                    }
                                }
                                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                log.info("isCheck true");
                            } else if (Constant.gameMethod.getActionOption(132) != null) {
                                Constant.gameMethod.deleteActionOption(132);
                                isCheck = true;
                                log.info("isCheck true");
                            } else if (Constant.gameMethod.getActionOption(111) != null) {
                                isCheck = true;
                                log.info("isCheck true");
                                Constant.gameMethod.deleteActionOption(111);
                            } else if (Constant.gameMethod.getActionOption(112) != null || Constant.gameMethod.getActionOption(156) != null || Constant.gameMethod.getActionOption(157) != null) {
                                isCheck = true;
                                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                log.info("isCheck true");
                            } else if (Constant.gameMethod.getActionOption(106) != null) {
                                Constant.gameMethod.cancelTimer();
                                isCheck = true;
                                log.info("isCheck true");
                            }
                            log.info("isCheck " + isCheck);
                            if (Constant.gameMethod.getActionOption(138) != null) {
                                log.info("DOUBLE_RENT");
                            } else {
                                log.info("NO_DOUBLE_RENT");
                            }
                            log.info("Constant.PROCEED_WILDCARD " + Constant.PROCEED_WILDCARD);
                            // The ordinary path runs only when no branch matched, on the local
                            // player's turn, with PROCEED_WILDCARD at 1. A positive getWhoWin()
                            // only stops the timer; otherwise the idle check and hand check run.
                            // While a wildcard choice is pending nothing further happens.
                            if (!isCheck && Constant.monopolyTableScreen.isYourTurn()) {
                                if (Constant.PROCEED_WILDCARD == 1) {
                                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                        Constant.gameMethod.cancelTimer();
                                    } else {
                                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                        HandRules handRules = new HandRules(AsyncTaskRunner.this.activity);
                                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), position, false);
                                    }
                                }
                            }
                            break;
                        case 112:
                            // After a deal breaker completes, a positive getWhoWin() stops the
                            // timer even off turn; otherwise the same idle and hand checks as the
                            // ordinary path run on the local player's turn, without the wildcard
                            // condition.
                            if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                Constant.gameMethod.cancelTimer();
                            } else {
                                if (Constant.monopolyTableScreen.isYourTurn()) {
                                    Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                    HandRules handRules = new HandRules(AsyncTaskRunner.this.activity);
                                    handRules.checkHandCards(Constant.gameMethod.checkEndAction(), position, false);
                                }
                            }
                            break;
                        case 107:
                            // Ends the local payment: any open alert is made cancelable and
                            // dismissed, the request options are cleared, the button reset, the
                            // 172 entry for the local point view and option 169 removed, and
                            // timers, countdown text, vibration and media playback stopped.
                            if (Constant.monopolyTableScreen.getAlertDialog() != null) {
                                if (Constant.monopolyTableScreen.getAlertDialog().isShowing()) {
                                    Constant.monopolyTableScreen.getAlertDialog().setCancelable(true);
                                    Constant.monopolyTableScreen.getAlertDialog().dismiss();
                                }
                            }
                            Constant.gameMethod.deleteActionOption(105);
                            Constant.gameMethod.deleteActionOption(108);
                            Constant.gameMethod.deleteActionOption(110);
                            Constant.gameMethod.deleteActionOption(111);
                            Constant.gameMethod.setBtnSign(1, true, null);
                            Player localPlayer = Constant.gameMethod.getLocalPlayer();
                            Constant.gameMethod.deleteActionOption(172, localPlayer.getPlayerPointView());
                            Constant.gameMethod.deleteActionOption(169);
                            Constant.gameMethod.cancelTimer();
                            // The countdown is cancelled and set to null, and its text is blanked.
                            if (Constant.monopolyTableScreen.getCountDownTimer() != null) {
                                Constant.monopolyTableScreen.getCountDownTimer().cancel();
                                Constant.monopolyTableScreen.setCountDownTimer(null);
                                Constant.monopolyTableScreen.getTvTimer().setText("");
                            }
                            Constant.vibrator.cancel();
                            Constant.gameMethod.stopPlayingMediaPlayer(0);
                            break;
                        case 109:
                            // After a Just Say No reply only the timer is stopped.
                            Constant.gameMethod.cancelTimer();
                            break;
                        default:
                            break;
                    }
                    // Runs after every code, including codes with no case above: while option 106
                    // is set, the timer is stopped.
                    if (Constant.gameMethod.getActionOption(106) != null) {
                        Constant.gameMethod.cancelTimer();
                    }
                }
            });
        }
    }
}
