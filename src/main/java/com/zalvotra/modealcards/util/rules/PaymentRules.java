/*
 * Runs the payment part of the card game on one device. It takes in the other players' payment
 * messages, asks the local player to pay, checks the cards they pick or picks them itself, and
 * sends the result through AsyncTaskRunner. All state is shared through numbered action options in
 * Constant.gameMethod. Option 105 holds the asking address, 108 the amount, 110 the event, 111 the
 * payer, 167 and 169 the picked cards, 112 the pending messages and 106 the point views still
 * expected. Incoming messages go processPayment(JSONArray), then setWhoPaid, then
 * processPaymentFromPlayers, then processWhoBeingPaid. Outgoing ones go handlePayment or
 * resumePayment, then responsePayment, then processPayment(int) or autoPaid, then updatePayment.
 */
package com.zalvotra.modealcards.util.rules;

import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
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
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the activity, a text paint and a tutorial step counter; every game value is read from
 * and written to the static holders in Constant, which is why callers can build a fresh instance
 * per use, as this class itself does with BankRules, PropertyRules, HandRules and JustSayNoRules.
 */
public class PaymentRules {

    private static Logger log = LoggerFactory.getLogger(PaymentRules.class);

    private AppCompatActivity activity;

    /**
     * Step index for tutorOnClickListener: 0 selects the move to the property highlight, 1 selects
     * hiding the showcase; it is raised after the switch on each click that reaches it.
     */
    private int counter = 0;
    /**
     * Text style for the tutorial showcases built in responsePayment; set up once here so every
     * showcase shares the same size and colour.
     */
    private TextPaint paint;

    /**
     * Builds the anti-aliased paint from the theme's medium text size and the white colour
     * resource, so the activity's resources must be ready when a rule object is made.
     */
    public PaymentRules(AppCompatActivity activity) {
        this.activity = activity;

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(activity.getResources().getDimension(
                R.dimen.abc_text_size_medium_material));
        paint.setColor(activity.getApplicationContext().getResources().getColor(R.color.white));
    }

    /**
     * Called with the sender's address right after a payment message is queued. It first drops
     * that sender from option 106, then either drains the queue of payment messages or, when the
     * queue is empty, ends the local player's payment phase if nothing is still outstanding.
     */
    void setWhoPaid(String updateAddress) {
        Object otherPlayersObject = null;
        // Option 106 is read back as an int array of point-view values; absent means no list is
        // kept and the first part is skipped.
        Object waitingPaymentObject = Constant.gameMethod.getActionOption(106);
        if (waitingPaymentObject != null)
        {
            // The cast only checks the stored type: a value that is not an int array throws
            // ClassCastException here, before any state is changed.
            waitingPaymentObject = ((int[]) waitingPaymentObject);
            otherPlayersObject = waitingPaymentObject;
        }
        int[] otherPlayers = (int[]) otherPlayersObject ;
        if (otherPlayers != null) {
            log.debug ("otherPlayers: " + otherPlayers.length);
            Player p;
            int payerPointView = 0;
            // Finds the first point view whose active player has the sender's address, comparing
            // trimmed strings so stray spaces on either side don't break the match; unknown point
            // views are passed over.
            for (int otherPlayer : otherPlayers) {
                p = PlayerService.findActivePlayerByPointView(otherPlayer);
                if (p != null) {
                    if (p.get_address().trim().equals(updateAddress.trim())) {
                        payerPointView = otherPlayer;
                        break;
                    }
                }
            }
            // A matched point view of 0 or below is treated like no match, so option 106 is left
            // exactly as it was.
            if (payerPointView > 0) {
                otherPlayers = Constant.removeElement(otherPlayers, payerPointView);
                otherPlayersObject = otherPlayers;
                log.debug("otherPlayers: " + otherPlayers.length);

                // The whole key is deleted and then one bean per remaining point view is stored,
                // which is how the code replaces the array. Example: 106 holds [2, 3, 4], the
                // sender is at 3, and the store ends with two entries, 2 and 4.
                Constant.gameMethod.deleteActionOption(106);

                if (otherPlayers.length > 0) {
                    log.debug ("otherPlayers.length > 0");
                    for (int otherPlayer : otherPlayers){
                        ActionOptionBean actionOptionBean = new ActionOptionBean(106, "", otherPlayer);
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    }

                    // Only logs whether option 138 is set; nothing here depends on it.
                    if ((Constant.gameMethod.getActionOption(138)) != null) {
                        log.debug ("DOUBLE_RENT");
                    } else {
                        log.debug ("NO_DOUBLE_RENT");
                    }
                } else {
                    // When the last expected payer is removed, options 110, 135 and 136 are
                    // cleared; resumePayment reads 110 as the event and 135 and 136 as card-key
                    // lists, so it will not rebuild this request again.
                    Constant.gameMethod.deleteActionOption(110);
                    Constant.gameMethod.deleteActionOption(135);
                    Constant.gameMethod.deleteActionOption(136);
                }
            }
        }

        // The queue decides the branch once at entry: any queued message sends control into the
        // drain loop, and only an empty queue can run the turn-ending check.
        log.debug("MonopolyTableScreen.queuePaymentList.size() " + Constant.monopolyTableScreen.getQueuePaymentList().size());
        if (Constant.monopolyTableScreen.getQueuePaymentList().size() > 0) {
            // Each queued message is appended to the pending list in 112 before it is processed,
            // so processWhoBeingPaid can find and remove it by its JSON text. The list is read
            // again from 112 for every message.
            while (!Constant.monopolyTableScreen.getQueuePaymentList().isEmpty())
            {
                log.debug("queuePaymentList") ;
                // Option 112 is read as a list of JSONArray; absent yields a fresh empty list so
                // the first message of a batch can still be added.
                List<JSONArray> arrList = null;
                Object object = Constant.gameMethod.getActionOption(112) ;
                if (object != null) {
                    arrList = (List<JSONArray>) object ;
                }
                if (arrList == null) {
                    arrList = new ArrayList<JSONArray>() ;
                }

                // Takes the oldest message first, so messages are handled in arrival order.
                JSONArray arr = Constant.monopolyTableScreen.removeQueuePaymentList(0);
                arrList.add(arr);

                // Rewrites option 112 from arrList, one bean per message with its JSON text as the
                // value, replacing what was there before the new message was added.
                Constant.gameMethod.deleteActionOption(112) ;
                for (JSONArray jsonArray : arrList) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(112, jsonArray.toString(), 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
                // Handles the message now; processWhoBeingPaid removes it again from option 112
                // once done, matching by its JSON text.
                processPaymentFromPlayers(arr);
                log.debug("queuePaymentList end") ;
            }
        } else {
            // Runs only when nothing was queued, it is the local turn and option 106 is gone:
            // option 138 is cleared, the idle check runs on the alert dialog and HandRules checks
            // the hand, the same closing steps processWhoBeingPaid takes.
            if (Constant.monopolyTableScreen.isYourTurn() && (Constant.gameMethod.getActionOption(106) == null)
                    ) {
                log.debug("otherPlayers.length < 0");
                Constant.gameMethod.deleteActionOption(138);
                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                HandRules handRules = new HandRules(activity);
                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
            }
        }
    }

    /**
     * Parses one payment message and hands it to processWhoBeingPaid. Each object after index 0
     * may carry sync_who (sender), sync_pay_money (the card list) and sync_pay_to (recipient); if
     * a key repeats, the later object wins. A JSONException is printed and swallowed, and then
     * processWhoBeingPaid is not reached, so the message stays in option 112.
     */
    public void processPaymentFromPlayers(JSONArray jarr) {
        try {
            JSONObject jobj;
            log.debug("processPaymentFromPlayers");

            String updateAddress = null;
            List<int[]> arrayList = null;
            String payToAddress = null;
            // Index 0 is never read here; the fields start at index 1, as in handlePayment.
            for (int i = 1; i < jarr.length(); i++)
            {
                jobj = jarr.getJSONObject(i);
                if (jobj.has("sync_who")) {
                    updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
                }

                if (jobj.has("sync_pay_money")) {
                    // Lenient Gson plus a lenient JsonReader accept text that strict JSON would
                    // reject; the date format plays no part when the target type is a list of int
                    // arrays.
                    GsonBuilder gbuilder = new GsonBuilder().setLenient();
                    gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
                    Gson gson = gbuilder.create();
                    // The text is a JSON list of int triples, e.g. [[12,4,0],[40,2,1]] gives two
                    // arrays; element 0 is read as the card key and element 2 as the payment type,
                    // the same layout updatePayment builds.
                    JsonReader reader = new JsonReader(new StringReader(jobj.getString("sync_pay_money")));
                    reader.setLenient(true);
                    Type listType = new TypeToken<List<int[]>>(){}.getType();

                    arrayList = (List<int[]>) gson.fromJson(reader, listType);
                }

                if (jobj.has("sync_pay_to")) {
                    payToAddress = handlePayToAddress(jobj);
                }
            }

            // Without a sync_who field or with an unknown sender, nothing is applied; a missing
            // card list still reaches processWhoBeingPaid, whose else branch clears the sender's
            // sign.
            if (updateAddress != null) {
                Player playerFrom = PlayerService.findPlayer(updateAddress);
                if (playerFrom != null) {
                    processWhoBeingPaid(payToAddress, playerFrom, arrayList, jarr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a parsed payment. Money triples (type 0) move the card into the recipient's bank;
     * property triples (type 1) are refreshed through PropertyRules and, for a local recipient,
     * gathered in option 157. It tallies the money, shows one summary toast, sends the gathered
     * property keys with action 113, then removes the message from option 112 and ends the payment
     * phase when nothing is left pending.
     */
    private void processWhoBeingPaid(String payToAddress, Player playerFrom, List<int[]> arrayList, JSONArray jarray) {
        log.info("processWhoBeingPaid");

        PlayerCardBean existPcb;
        CardBean cb;
        Player playerTo;
        // Turns false as soon as any property triple is seen; it adds "with properties" to the
        // toast and blocks the end-of-payment steps at the bottom.
        boolean isValid = true;
        PropertyRules propertyRules = new PropertyRules(activity);

        // Needs a sender and at least one triple; otherwise only the sender's sign is cleared in
        // the else branch.
        if ((playerFrom != null) && (arrayList != null) && (arrayList.size() > 0)) {
            try {
                // Both the recipient and the local player must resolve to players; if either is
                // missing, no card is moved and no toast is shown, but the queue cleanup below
                // still runs.
                playerTo = PlayerService.findPlayer(payToAddress);
                Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                int totalPaidMoney = 0;
                if ((playerTo != null) && (player != null)) {

                    if ((player.getIndexPosition() == playerTo.getIndexPosition()))
                    {
                        if (Constant.monopolyTableScreen.isYourTurn()) {
                            // Option 156 starts at the number of triples in this message and
                            // countPayment lowers it once per money or property triple applied.
                            // Example: three triples set it to 3, and after the third countPayment
                            // it is deleted.
                            ActionOptionBean actionOptionBean = new ActionOptionBean(156, "", arrayList.size());
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }

                    // One BankRules instance is shared by all triples of this message.
                    BankRules bankRules = new BankRules(activity) ;
                    for (int[] array : arrayList) {
                        // A null triple or one with fewer than three elements is skipped without
                        // sound, count or logging of its key; payment types other than 0 and 1
                        // only reach the final log.
                        if ((array != null) && (array.length > 2)) {

                            // The sound plays once per usable triple, before the type is checked.
                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);

                            int cardKey = array[0];
                            int paymentType = array[2];
                            if (paymentType == 0) {
                                log.info("paymentType: money");
                                log.info("cardKey: " + cardKey + " positionFromAddress: " + playerFrom.getIndexPosition());
                                existPcb = PlayerCardService.findPlayerCardByKey(cardKey);
                                if (existPcb != null) {
                                    cb = CardService.findCard(cardKey);
                                    if (cb != null) {
                                        // Cards that CardService cannot find add nothing to the
                                        // total. Example: a 2M card and a 5M card make
                                        // totalPaidMoney 7 and the toast ends with "7M".
                                        totalPaidMoney += cb.getCardTypeBean().getMoneyValue();
                                    }

                                    log.info("payToAddress " + payToAddress + " local " + Constant.gameMethod.getLocalAddress());

                                    if ((player.getIndexPosition() == playerTo.getIndexPosition())) {
                                        if (Constant.monopolyTableScreen.isYourTurn()) {
                                            countPayment() ;
                                        }
                                        // The local recipient gets the card through BankRules
                                        // directly; any other recipient gets a clone stored at the
                                        // end of its bank area (area 4, index = current count),
                                        // after which that player's shown money is recalculated.
                                        bankRules.addPlayer1MoneyCard((PlayerCardBean) existPcb.clone());

                                    } else {
                                        log.info ("else money ");
                                        int count = bankRules.totalCardInBank(playerTo.getIndexPosition());
                                        Constant.gameMethod.updatePlayerCardBean(playerTo.getIndexPosition(), 4, count, (PlayerCardBean) existPcb.clone());
                                        bankRules.calculateOtherPositionMoney(playerTo.getIndexPosition());
                                    }

                                } else {
                                    log.error("isExist is null");
                                }
                                // The sender's money is recalculated for every money triple, even
                                // when its card was not found, so their shown total follows the
                                // cards they have left.
                                bankRules.calculateOtherPositionMoney(playerFrom.getIndexPosition());
                            } else if (paymentType == 1) {
                                isValid = false;
                                log.info("paymentType: property");
                                log.info("cardKey: " + cardKey + " positionFromAddress: " + playerFrom.getIndexPosition());

                                existPcb = PlayerCardService.findPlayerCardByKey(cardKey);
                                if (existPcb != null) {
                                    log.info("CardType: " + existPcb.getCardType());

                                    // Option 100 is read as an ActionOptionBean; on the local
                                    // turn, a card of type 5 together with an option-100 bean
                                    // whose action key is 0 stores option 113.
                                    ActionOptionBean beanTurn = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
                                    if ((Constant.monopolyTableScreen.isYourTurn())) {
                                        if ((existPcb.getCardType() == 5) && ((beanTurn != null) && (beanTurn.getActionKey() == 0))) {
                                            ActionOptionBean actionOptionBean = new ActionOptionBean(113, "", 113);
                                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        }
                                    }

                                    // Runs for every found property triple, whether or not the
                                    // local player receives it, so every device refreshes the
                                    // sender's property view.
                                    propertyRules.refreshMovedPropByKey(playerFrom.getIndexPosition(), (PlayerCardBean) existPcb.clone());
                                    if ((player.getIndexPosition() == playerTo.getIndexPosition())) {
                                        if (Constant.monopolyTableScreen.isYourTurn()) {
                                            countPayment() ;
                                        }

                                        // Adds the received key to option 157 by reading the
                                        // array, deleting the key and storing each element again.
                                        // Example: 157 holds [21], card 34 arrives, and the store
                                        // then holds 21 and 34.
                                        int[] tampung = null;
                                        if ((Constant.gameMethod.getActionOption(157)) != null) {
                                            tampung = (int[]) Constant.gameMethod.getActionOption(157);
                                        }
                                        Constant.gameMethod.deleteActionOption(157);
                                        if (tampung == null) {
                                            tampung = new int[0];
                                        }
                                        tampung = Constant.addElement(tampung, existPcb.getCardKey());
                                        for (int anArrT : tampung){
                                            ActionOptionBean actionOptionBean = new ActionOptionBean(157, "", anArrT);
                                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        }
                                    }
                                } else {
                                    log.error("isExist is null");
                                }
                            }

                            log.info("processPaymentFromPlayers END cardKey: " + cardKey);
                        }
                    }

                    // Clears the sender's sign button and the option-172 entry stored for their
                    // point view, both set when the request was shown.
                    Constant.gameMethod.setBtnSign(playerFrom.getIndexPosition(), true, null);
                    Constant.gameMethod.deleteActionOption(172, playerFrom.getPlayerPointView());
                    // Builds the toast in HTML bold tags. Example: a sender paying the local
                    // player 7M plus a property gives "Ann paid you 7M and with properties".
                    StringBuilder sb = new StringBuilder().append("<b>").append(playerFrom.get_name()).append("</b>").append(" paid ");
                    if ((player.getIndexPosition() == playerTo.getIndexPosition())) {
                        sb.append("<b>").append("you").append("</b>");
                    } else {
                        sb.append("<b>").append(playerTo.get_name()).append("</b>");
                    }
                    if (totalPaidMoney > 0) {
                        sb.append(" ").append("<b>").append(totalPaidMoney).append("M").append("</b>");

                        if (!isValid) {
                            sb.append(" and");
                        }
                    }

                    if (!isValid) {
                        sb.append(" with ").append("<b>").append("properties").append("</b>");
                    }
                    String toast = sb.toString();
                    sb.delete(0, sb.length());
                    // The summary toast is passed with no card lists or card.
                    Constant.gameMethod.customToast(null, null, null, toast, false);
                }
            } catch (Exception e) {
                // Any exception in the card loop is only logged; the step below and the queue
                // cleanup still run, so a failed message is still removed from option 112.
                log.error(e.getMessage());
            }

            // Keys gathered in option 157 are sent as a JSON int array with action 113 and the
            // recipient address, then the option is cleared, so the end-of-payment check below
            // sees it as empty.
            Object object = Constant.gameMethod.getActionOption(157);
            if ((object) != null){
                int[] tampung = (int[]) (object);
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{String.valueOf(113),
                        Constant.monopolyTableScreen.getGson().toJson(tampung),
                        payToAddress});
                Constant.gameMethod.deleteActionOption(157);
            }

        } else {
            // An empty or absent card list still clears the sender's sign and option-172 entry, so
            // their pending state does not remain on screen.
            if (playerFrom != null) {
                Constant.gameMethod.setBtnSign(playerFrom.getIndexPosition(), true, null);
                Constant.gameMethod.deleteActionOption(172, playerFrom.getPlayerPointView());
            }
        }

        if (playerFrom != null) {
            // Runs for any known sender, whichever branch was taken, after their cards have left.
            propertyRules.checkBrokenProp(playerFrom.getIndexPosition());
        }

        List<JSONArray> objList1 = null;
        Object object = Constant.gameMethod.getActionOption(112);
        if ((object) != null) {
            objList1 = (List<JSONArray>) (object);
            log.info("arrList.size() " + objList1.size());
        }

        if (objList1 != null) {

            for (JSONArray objListT : objList1) {
                // Messages are matched by their full JSON text and only the first equal one is
                // removed, so two identical queued messages need two calls.
                if (objListT.toString().equals(jarray.toString())) {
                    log.info("start to remove " + jarray.toString());
                    objList1.remove(objListT);
                    // the list must not be walked on after a removal
                    break;
                }
            }
            log.info("after remove arrList.size() " + objList1.size());
        }

        // Option 112 is always deleted here; an empty list ends it, otherwise the else branch
        // stores the remaining messages again.
        if ((objList1 == null) || (objList1.size() == 0)) {
            log.info("objList == null || objList.size() == 0");
            Constant.gameMethod.deleteActionOption(112);
            // The turn ends only when no property was received in this message, it is the local
            // turn, and options 106, 156 and 157 are all gone.
            if (isValid && (Constant.monopolyTableScreen.isYourTurn()) &&
                    Constant.gameMethod.getActionOption(106) == null && (Constant.gameMethod.getActionOption(156) == null)
                    && (Constant.gameMethod.getActionOption(157)) == null) {
                log.info("end of payment");
                Constant.gameMethod.deleteActionOption(138);
                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                HandRules handRules = new HandRules(activity);
                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
            }
        } else {
            log.info("arrList.size() " + objList1.size());
            Constant.gameMethod.deleteActionOption(112);
            // Stores every message still pending back into option 112 with its JSON text as the
            // value.
            for (JSONArray jsonArray : objList1) {
                ActionOptionBean actionOptionBean = new ActionOptionBean(112, jsonArray.toString(), 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
        }
    }

    /**
     * Lowers the count in option 156 by one. Absent is read as 0; the option is stored again only
     * while the result stays above zero. Example: 2 becomes 1 and is kept; 1 becomes 0 and the
     * option is removed; absent becomes -1 and stays removed.
     */
    private void countPayment() {
        int countPay = 0 ;
        Object object = Constant.gameMethod.getActionOption(156);
        if (object != null) {
            countPay = (int) object ;
        }

        countPay-- ;
        Constant.gameMethod.deleteActionOption(156);

        if (countPay > 0) {
            ActionOptionBean actionOptionBean = new ActionOptionBean(156, "", countPay);
            Constant.gameMethod.setActionOption(actionOptionBean.clone());
        }
    }

    /**
     * Returns sync_amt as an int, or 0 when the key is missing or its value cannot be read as an
     * int; the JSONException is printed, not thrown.
     */
    private int handleAmountToPay(JSONObject jo) {
        int amountToPay = 0;
        if (jo.has("sync_amt")) {
            try {
                amountToPay = jo.getInt("sync_amt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return amountToPay;
    }

    /**
     * Handles a request to pay. Returns false for a missing or non-positive event, an unknown
     * named payer, a null sender address or a JSON error, and true otherwise, even for events
     * outside the handled cases, which do nothing. When the local player is asked (whoPay "ALL" or
     * their own address), it stores the request options, marks sign buttons and either passes or
     * opens the paying flow. When someone else is asked, it only shows who was asked.
     */
    boolean handlePayment(String updateAddress, PlayerCardBean pcb, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2, JSONArray jsonArray) {
        boolean isValid = true ;
        try {
            JSONObject jobj;
            int amountToPay = 0;
            int event = -1;
            String whoPay = null ;
            // Same field layout as processPaymentFromPlayers: index 0 is skipped and, for repeated
            // keys, the last value wins.
            for (int i = 1; i < jsonArray.length(); i++)
            {
                jobj = jsonArray.getJSONObject(i);

                if (jobj.has("sync_amt")) {
                    amountToPay = handleAmountToPay(jobj);
                }

                if (jobj.has("sync_act_event")) {
                    event = Constant.gameMethod.handleActionEvent(jobj);
                }

                if (jobj.has("sync_who_pay")) {
                    whoPay = handleActionWhoPay(jobj) ;
                }
            }

            if (updateAddress != null) {
                Player player  = PlayerService.findPlayer(updateAddress);
                if ((player != null) && ((whoPay != null))) {
                    String msg = null ;
                    Player playerLocal = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                    // whoPay is compared untrimmed here, while the address checks below trim both
                    // sides.
                    if ((playerLocal != null) && ((whoPay.equals("ALL")) || (whoPay.equals(playerLocal.get_address())))) {
                        isValid = true;
                        log.debug("event: " + event);
                        // Without sync_act_event, event stays -1, so the method returns false
                        // before any option is stored or any list is cleared.
                        if (event <= 0) {
                            return false;
                        }
                        // Only events 3, 5, 11 and 12 do anything; other positive events fall
                        // through the switch and the method still returns true.
                        switch (event) {
                            case 3:
                            case 5:
                            case 11:
                            case 12:

                                // Stores the four values resumePayment needs to rebuild this
                                // request: 105 keeps the asking address as the value, 108 the
                                // amount and 110 the event as the action key, and 111 the payer
                                // string as the value.
                                ActionOptionBean actionOptionBean = new ActionOptionBean(105, updateAddress, 0);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                actionOptionBean = new ActionOptionBean(108, "", amountToPay);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                actionOptionBean = new ActionOptionBean(110, "", event);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                actionOptionBean = new ActionOptionBean(111, whoPay, 0);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());

                                if (whoPay.equals("ALL")) {
                                    // For event 3 asked of everyone, a separate turn toast names
                                    // the asking player and the event.
                                    if (event == 3) {

                                        StringBuilder sb = new StringBuilder().append("It's ").append("<b>").append(player.get_name())
                                                .append("'s").append("</b>").append("<b> ").append(Constant.actionEventName(event)).append("</b>");
                                        String message = sb.toString();
                                        sb.delete(0, sb.length());
                                        Constant.gameMethod.customToastTurn(message, null, 1);
                                    }

                                    // Option 138 is read once and, when set, used as a multiplier
                                    // for the shown rent. Example: amount 3 with option 138
                                    // holding 2 gives "charge you 3M for rent and Double Rent it
                                    // to 6M".
                                    Object object = Constant.gameMethod.getActionOption(138);

                                    List<Player> p = PlayerService.findAllActivePlayers() ;

                                    for (Player player1 : p) {
                                        log.debug("player1.get_address(): " + player1.get_address() + " updateAddress: " + updateAddress);
                                        // Every active player except the asker gets a sign button
                                        // and an option-172 entry keyed by point view holding
                                        // their own text; resumePayment later reads these entries
                                        // back.
                                        if (!player1.get_address().trim().equals(updateAddress.trim())) {

                                            log.debug("playerLocal.get_address(): " + playerLocal.get_address());

                                            String askName ;
                                            if (player1.get_address().trim().equals(playerLocal.get_address().trim())) {
                                                askName = "you";
                                            } else {
                                                askName = player1.get_name();
                                            }

                                            StringBuilder sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>")
                                                    .append(" ask ").append(askName).append(" to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                                    .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                                            String message = sb.toString();
                                            sb.delete(0, sb.length());

                                            if (object != null) {
                                                int doubleRent = (int) object;
                                                sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>").append(" charge ").append("<b>").append(askName)
                                                        .append("</b>").append(" ").append("<b>").append(amountToPay).append("M").append("</b>").append(" for rent")
                                                        .append(" and ").append("<b>").append("Double Rent").append("</b>").append(" it to ").append("<b>").append(amountToPay * doubleRent).append("M")
                                                        .append("</b>");
                                                message = sb.toString();
                                                sb.delete(0, sb.length());
                                            }

                                            // Only the local player's own text is kept in msg, for
                                            // the toast and the dialogs that follow.
                                            if (player1.get_address().trim().equals(playerLocal.get_address().trim())) {
                                                msg = message;
                                            }

                                            log.debug("player1.get_address(): " + player1.get_address() + " player1.get_name(): " + player1.get_name());
                                            log.debug("message: " + message);
                                            Constant.gameMethod.setBtnSign(player1.getIndexPosition(), false, message);
                                            ActionOptionBean aob = new ActionOptionBean(172, message, player1.getPlayerPointView());
                                            Constant.gameMethod.setActionOption(aob.clone());

                                        }
                                    }
                                    // msg stays null when the local player is the asker, so no
                                    // toast is shown to them.
                                    if (msg != null)
                                    {
                                        Constant.gameMethod.customToast(beanList1, beanList2, pcb, msg, false);
                                    }
                                } else {
                                    // Asked alone, the local player gets a direct text, doubled
                                    // the same way when option 138 is set, and a single option-172
                                    // entry for their point view.
                                    StringBuilder sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>")
                                            .append(" ask you to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                            .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");

                                    msg = sb.toString();
                                    sb.delete(0, sb.length());

                                    Object object = Constant.gameMethod.getActionOption(138);
                                    if (object != null) {
                                        int doubleRent = (int) object;
                                        sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>").append(" charge you ").append("<b>").append(amountToPay).append("M").append("</b>").append(" for rent")
                                                .append(" and ").append("<b>").append("Double Rent").append("</b>").append(" it to ").append("<b>").append(amountToPay * doubleRent).append("M")
                                                .append("</b>");
                                        msg = sb.toString();
                                        sb.delete(0, sb.length());
                                    }

                                    Constant.gameMethod.setBtnSign(playerLocal.getIndexPosition(), false, msg);
                                    Constant.gameMethod.customToast(beanList1, beanList2, pcb, msg, false);

                                    ActionOptionBean actionOptionBean1 = new ActionOptionBean(172, msg, playerLocal.getPlayerPointView()) ;
                                    Constant.gameMethod.setActionOption(actionOptionBean1.clone());
                                }

                                // Area 4 is read as the bank list. With no bank cards, and with
                                // the service reporting no properties other than multi-wildcards,
                                // the payment is passed: action 107 goes to the asker with a null
                                // card list.
                                List<PlayerCardBean> bankList = PlayerCardService.findPlayerCard(playerLocal.getIndexPosition(), 4) ;
                                boolean propWildcard = PlayerCardService.findNoPropertiesMultiWildcardOnly(playerLocal.getIndexPosition());
                                if ((bankList.size() == 0 ) && (propWildcard))
                                {
                                    Constant.gameMethod.customToast(null, null, null, "Pass payment! No Money and Property available!",
                                            true) ;
                                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                    runner.execute(new String[]{String.valueOf(107), null, updateAddress});
                                } else {
                                    JustSayNoRules justSayNoRules = new JustSayNoRules(activity) ;
                                    // The Just Say No rules get the first chance; only when they
                                    // return false does responsePayment open the paying dialog.
                                    if (!justSayNoRules.justSayNoActionCard(msg, playerLocal.getIndexPosition(), 3, beanList1, beanList2)) {

                                        responsePayment(updateAddress, event, msg);
                                    }
                                }

                                break;
                        }
                    } else {
                        // Not asked: with a positive amount, a toast names the asker and the payer
                        // and that payer's sign is marked; an unknown payer makes the method
                        // return false at once, before the caller's lists are cleared.
                        if (amountToPay > 0) {
                            Player whoPayPlayer = PlayerService.findPlayer(whoPay) ;
                            if (whoPayPlayer == null) {
                                return false;
                            }
                            StringBuilder sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>")
                                    .append(" ask ").append("<b>").append(whoPayPlayer.get_name()).append("</b>").append(" to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                    .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                            msg = sb.toString();
                            sb.delete(0, sb.length());

                            Object object = Constant.gameMethod.getActionOption(138);
                            if (object != null) {
                                int doubleRent = (int) object;
                                sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>").append(" charge ").append("<b>").append(whoPayPlayer.get_name()).append("</b>")
                                        .append(" ").append(amountToPay).append("M").append(" for rent").append(" and ").append("<b>").append("double rent").append("</b>").append(" it to ")
                                        .append("<b>").append(amountToPay * doubleRent).append("M").append("</b>");
                                msg = sb.toString();
                                sb.delete(0, sb.length());
                            }
                            Constant.gameMethod.setBtnSign(whoPayPlayer.getIndexPosition(), false, msg);
                            Constant.gameMethod.customToast(beanList1, beanList2, pcb, msg, true);
                            ActionOptionBean actionOptionBean = new ActionOptionBean(172, msg, whoPayPlayer.getPlayerPointView()) ;
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }

                // The caller's card lists are emptied after the toast has used them; the early
                // returns above leave them as they were.
                if (beanList1 != null){
                    beanList1.clear() ;
                }
                if (beanList2 != null){
                    beanList2.clear() ;
                }
            } else {
                // A null sender address marks the message invalid without touching any state.
                isValid = false ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isValid = false ;
        }
        return isValid ;
    }

    /**
     * Rebuilds a pending payment request from stored options instead of a message. It runs the
     * same text and button steps as handlePayment but stores no new options, shows no toast for an
     * "ALL" request, starts the timer and runs the idle check before Just Say No. When the request
     * options are incomplete and option 110 is absent, it only restores the sign buttons from
     * option 172.
     */
    public void resumePayment()
    {
        try {
            // Drops any half-made card selection, so the player picks again from nothing.
            Constant.gameMethod.deleteActionOption(169);
            Constant.gameMethod.deleteActionOption(167);
            Object objectAskPayment = Constant.gameMethod.getActionOption(105);
            Object objectEvent = Constant.gameMethod.getActionOption(110);
            Object objectTotalPayment = Constant.gameMethod.getActionOption(108);
            Object objectWhoPay = Constant.gameMethod.getActionOption(111) ;

            // All four request options must be present; a stored value of the wrong type fails its
            // cast below and ends in the outer catch.
            if ((objectAskPayment != null) && (objectEvent != null) &&
                    (objectTotalPayment != null) && (objectWhoPay != null))
            {
                log.debug ("resumePayment");
                String whoPay = (String) objectWhoPay ;
                int event = (int) objectEvent ;
                String updateAddress = (String) objectAskPayment;
                int amountToPay = (int) objectTotalPayment ;

                List<PlayerCardBean> beanList1 = null;
                List<PlayerCardBean> beanList2 = null;

                // Options 135 and 136 are read as lists of card keys and turned into bean lists
                // for Just Say No, each sorted by getNumber.
                Object objectCardTo1 = Constant.gameMethod.getActionOption(135);
                if (objectCardTo1 != null) {
                    List<Integer> to1 = (List<Integer>) objectCardTo1;
                    beanList1 = new ArrayList<PlayerCardBean>();
                    for (int i: to1) {
                        PlayerCardBean b = PlayerCardService.findPlayerCardByKey(i);
                        beanList1.add((PlayerCardBean) b.clone());
                    }
                    Collections.sort(beanList1, new Comparator<PlayerCardBean>() {
                        @Override
                        public int compare(PlayerCardBean p1, PlayerCardBean p2) {
                            // Ascending by number through subtraction. Example: numbers 3, 1, 2
                            // are ordered 1, 2, 3.
                            return p1.getNumber() - p2.getNumber();
                        }
                    });
                }
                Object objectCardTo2 = Constant.gameMethod.getActionOption(136);
                if (objectCardTo2 != null) {
                    List<Integer> to2 = (List<Integer>) objectCardTo2;
                    beanList2 = new ArrayList<PlayerCardBean>();
                    for (int i: to2) {
                        PlayerCardBean b = PlayerCardService.findPlayerCardByKey(i);
                        beanList2.add((PlayerCardBean) b.clone());
                    }
                    Collections.sort(beanList2, new Comparator<PlayerCardBean>() {
                        @Override
                        public int compare(PlayerCardBean p1, PlayerCardBean p2) {
                            return p1.getNumber() - p2.getNumber();
                        }
                    });
                }

                String msg = null ;
                Player player  = PlayerService.findPlayer(updateAddress);
                if (player != null) {
                    Player playerLocal = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                    if ((playerLocal != null) && ((whoPay.equals("ALL")) || (whoPay.equals(playerLocal.get_address())))) {

                        // The timer starts only when the local player is among those asked.
                        Constant.gameMethod.startTimer();
                        log.debug("event: " + event);
                            // A non-positive event does nothing; as in handlePayment, only events
                            // 3, 5, 11 and 12 are handled.
                            if (event > 0) {
                            switch (event) {
                                case 3:
                                case 5:
                                case 11:
                                case 12:

                                    if (whoPay.equals("ALL"))
                                    {
                                        if (event == 3) {

                                            StringBuilder sb = new StringBuilder().append("It's ").append("<b>").append(player.get_name())
                                                    .append("'s").append("</b>").append("<b> ").append(Constant.actionEventName(event)).append("</b>");
                                            String message = sb.toString();
                                            sb.delete(0, sb.length());
                                            Constant.gameMethod.customToastTurn(message, null, 1);
                                        }

                                        Object object = Constant.gameMethod.getActionOption(138);

                                        List<Player> p = PlayerService.findAllActivePlayers() ;
                                        for (Player player1 : p) {
                                            log.debug("player1.get_address(): " + player1.get_address() + " updateAddress: " + updateAddress);
                                            // Same per-player text as handlePayment, but only the
                                            // sign button is set, because the option-172 entries
                                            // already exist.
                                            if (!player1.get_address().trim().equals(updateAddress.trim())) {

                                                log.debug("playerLocal.get_address(): " + playerLocal.get_address());

                                                String askName ;
                                                if (player1.get_address().trim().equals(playerLocal.get_address().trim())) {
                                                    askName = "you";
                                                } else {
                                                    askName = player1.get_name();
                                                }

                                                StringBuilder sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>")
                                                        .append(" ask ").append(askName).append(" to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                                        .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                                                String message = sb.toString();
                                                sb.delete(0, sb.length());

                                                if (object != null) {
                                                    int doubleRent = (int) object;
                                                    sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>").append(" charge ").append("<b>").append(askName)
                                                            .append("</b>").append(" ").append("<b>").append(amountToPay).append("M").append("</b>").append(" for rent")
                                                            .append(" and ").append("<b>").append("Double Rent").append("</b>").append(" it to ").append("<b>").append(amountToPay * doubleRent).append("M")
                                                            .append("</b>");
                                                    message = sb.toString();
                                                    sb.delete(0, sb.length());
                                                }

                                                if (player1.get_address().trim().equals(playerLocal.get_address().trim())) {
                                                    msg = message;
                                                }

                                                log.debug("player1.get_address(): " + player1.get_address() + " player1.get_name(): " + player1.get_name());
                                                log.debug("message: " + message);
                                                Constant.gameMethod.setBtnSign(player1.getIndexPosition(), false, message);

                                            }
                                        }

                                    } else {
                                        StringBuilder sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>")
                                                .append(" ask you to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                                .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");

                                        msg = sb.toString();
                                        sb.delete(0, sb.length());

                                        Object object = Constant.gameMethod.getActionOption(138);
                                        if (object != null) {
                                            int doubleRent = (int) object;
                                            sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>").append(" charge you ").append("<b>").append(amountToPay).append("M").append("</b>").append(" for rent")
                                                    .append(" and ").append("<b>").append("Double Rent").append("</b>").append(" it to ").append("<b>").append(amountToPay * doubleRent).append("M")
                                                    .append("</b>");
                                            msg = sb.toString();
                                            sb.delete(0, sb.length());
                                        }

                                        Constant.gameMethod.setBtnSign(playerLocal.getIndexPosition(), false, msg) ;
                                    }

                                    // Same pass rule as handlePayment: no bank cards and only
                                    // multi-wildcards, or no properties, sends action 107 with no
                                    // cards to the asker.
                                    List<PlayerCardBean> bankList = PlayerCardService.findPlayerCard(playerLocal.getIndexPosition(), 4) ;
                                    boolean propWildcard = PlayerCardService.findNoPropertiesMultiWildcardOnly(playerLocal.getIndexPosition());
                                    if ((bankList.size() == 0 ) && (propWildcard))
                                    {
                                        Constant.gameMethod.customToast(null, null, null, "Pass payment! No Money and Property available!",
                                                true) ;
                                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                        runner.execute(new String[]{String.valueOf(107), null, updateAddress});
                                    } else {
                                        // The idle check runs on the alert dialog before Just Say
                                        // No gets its chance.
                                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                        JustSayNoRules justSayNoRules = new JustSayNoRules(activity) ;
                                        if (!justSayNoRules.justSayNoActionCard(msg, playerLocal.getIndexPosition(), 3, beanList1, beanList2)) {
                                            responsePayment(updateAddress, event, msg);
                                        }
                                    }

                                    break;
                            }
                        }
                    } else {
                        // Not asked: with a positive amount and a known payer, only that payer's
                        // sign button is restored; an unknown payer is skipped quietly.
                        if (amountToPay > 0) {
                            Player whoPayPlayer = PlayerService.findPlayer(whoPay) ;
                            if (whoPayPlayer != null) {
                                StringBuilder sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>")
                                        .append(" ask ").append("<b>").append(whoPayPlayer.get_name()).append("</b>").append(" to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                        .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                                msg = sb.toString();
                                sb.delete(0, sb.length());

                                Object object = Constant.gameMethod.getActionOption(138);
                                if (object != null) {
                                    int doubleRent = (int) object;
                                    sb = new StringBuilder().append("<b>").append(player.get_name()).append("</b>").append(" charge ").append("<b>").append(whoPayPlayer.get_name()).append("</b>")
                                            .append(" ").append(amountToPay).append("M").append(" for rent").append(" and ").append("<b>").append("double rent").append("</b>").append(" it to ")
                                            .append("<b>").append(amountToPay * doubleRent).append("M").append("</b>");
                                    msg = sb.toString();
                                    sb.delete(0, sb.length());
                                }
                                Constant.gameMethod.setBtnSign(whoPayPlayer.getIndexPosition(), false, msg);
                            }
                        }
                    }
                }

                if (beanList1 != null){
                    beanList1.clear() ;
                }
                if (beanList2 != null){
                    beanList2.clear() ;
                }
            } else {
                // Fallback when the request options are incomplete and no event is stored: each
                // option-172 bean gives a point view in its action key and the text in its value,
                // the layout handlePayment stores, and matching active players get their sign
                // back.
                if ((Constant.gameMethod.getActionOption(110)) == null) {
                    Object btnSignObject = Constant.gameMethod.getActionOption(172) ;
                    if (btnSignObject != null) {
                        List<ActionOptionBean> list = (List<ActionOptionBean>) btnSignObject;
                        for (ActionOptionBean b : list) {
                            Player player = PlayerService.findActivePlayerByPointView(b.getActionKey()) ;
                            if (player != null) {
                                Constant.gameMethod.setBtnSign(player.getIndexPosition(), false, b.getActionValue());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the paying dialog for the local player, or passes at once when there is nothing to pay
     * with. Option 132 is cleared first. The pass check reads the bank and properties of index
     * position 1 directly rather than looking up the local player. On the first payment it also
     * shows a tutorial highlight on the bank or a property card.
     */
    public void responsePayment(String updateAddress, int event, String msg)
    {
        Constant.gameMethod.deleteActionOption(132);

        List<PlayerCardBean> bankList = PlayerCardService.findPlayerCard(1, 4) ;
        boolean propWildcard = PlayerCardService.findNoPropertiesMultiWildcardOnly(1);
        if ((bankList.size() == 0 ) && (propWildcard))
        {
            Constant.gameMethod.customToast(null, null, null, "Pass payment! No Money and Property available!",
                    true) ;
            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
            runner.execute(new String[]{String.valueOf(107), null, updateAddress});
        } else {
            // An unknown asker leaves the name empty, so the title reads "You need to pay  for
            // ..." with nothing between.
            Player player  = PlayerService.findPlayer(updateAddress);
            String name = "";
            if (player != null) {
                name = player.get_name();
            }

            // Example title: "You need to pay <b>Ann</b> for <b>Rent</b>" when the event name is
            // Rent; msg opens the body, followed by the hint to pay with money or property.
            StringBuilder sb = new StringBuilder().append("You need to pay ").append("<b>").append(name).append("</b>")
                    .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
            Constant.monopolyTableScreen.setDialogTitle(sb.toString());
            sb.delete(0, sb.length());
            sb = new StringBuilder().append(msg).append(" (Pay with ").append("<b>").append("Money").append("</b>").append(" in your bank or with ")
                    .append("<b>").append("Property").append("</b>").append(")");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            sb.delete(0, sb.length());

            // Dialog type 2 is shown, and the idle check then runs against the response dialog
            // rather than the alert dialog.
            Constant.gameMethod.onCreateDialog(activity, 2, null);
            Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertResponseDialog());

            // The tutorial shows only while the first-payment preference is set; each branch
            // clears it. When neither layout has a child, the preference stays set and the
            // tutorial is tried on the next payment.
            if (SaveSharedPreference.getIsFirstPayment(activity.getApplicationContext())) {

                // With both money and a property on screen, a stepped showcase is kept in
                // gameMethod with a Next button; tutorOnClickListener then moves it to the
                // property and later hides it.
                if ((Constant.monopolyTableScreen.getP1MoneyLayout().getChildCount() > 0) &&
                        (Constant.monopolyTableScreen.getP1PropertyLayout().getChildCount() > 0))
                {
                    // Both first children get alpha 1.0 before being highlighted.
                    Constant.setAlpha(1.0f, Constant.monopolyTableScreen.getP1MoneyLayout().getChildAt(0),
                            Constant.monopolyTableScreen.getP1PropertyLayout().getChildAt(0));

                    Constant.gameMethod.setShowcaseView(new ShowcaseView.Builder(activity)
                                    .setTarget(new ViewTarget(Constant.monopolyTableScreen.getP1MoneyLayout().getChildAt(0)))
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setContentTitle("PAYMENT")
                                    .setContentText("Tap your bank to do payment")
                                    .setContentTextPaint(paint)
                                    .setOnClickListener(tutorOnClickListener)
                                    .build()
                    );

                    Constant.gameMethod.getShowcaseView().setButtonText(activity.getResources().getString(R.string.next));
                    SaveSharedPreference.setFirstPayment(activity.getApplicationContext(), false);
                } else if (Constant.monopolyTableScreen.getP1MoneyLayout().getChildCount() > 0) {
                    // Only money on screen: a one-step showcase on the first bank card that closes
                    // on an outside touch; it is not stored in gameMethod, so tutorOnClickListener
                    // never acts on it.
                    new ShowcaseView.Builder(activity)
                            .setTarget(new ViewTarget(Constant.monopolyTableScreen.getP1MoneyLayout().getChildAt(0)))
                            .setStyle(R.style.CustomShowcaseTheme)
                            .setContentTitle("PAYMENT")
                            .setContentText("Tap your bank to do payment")
                            .setContentTextPaint(paint)
                            .hideOnTouchOutside()
                            .build();
                        SaveSharedPreference.setFirstPayment(activity.getApplicationContext(), false);
                } else if (Constant.monopolyTableScreen.getP1PropertyLayout().getChildCount() > 0) {
                    // Only a property on screen: the same one-step showcase, aimed at the first
                    // property card.
                    new ShowcaseView.Builder(activity)
                            .setTarget(new ViewTarget(Constant.monopolyTableScreen.getP1PropertyLayout().getChildAt(0)))
                            .setStyle(R.style.CustomShowcaseTheme)
                            .setContentTitle("PAYMENT")
                            .setContentText("Tap your property to do payment")
                            .setContentTextPaint(paint)
                            .hideOnTouchOutside()
                            .build();
                        SaveSharedPreference.setFirstPayment(activity.getApplicationContext(), false);
                }
            }
        }
    }

    /**
     * Entry point for each incoming payment message. The lock is the application context, so calls
     * that lock the same object run one at a time. The message is queued before setWhoPaid runs,
     * so its drain loop handles this message along with any left from earlier.
     */
    public void processPayment(final JSONArray jsonArray)
    {
        synchronized (activity.getApplicationContext()) {
            try {
                Constant.monopolyTableScreen.addQueuePaymentList(jsonArray);

                // The sender comes from index 1; a missing index 1 throws after the message is
                // queued, so it waits in the queue for the next call to drain it.
                String fromAddress = Constant.gameMethod.handleUpdateAddress(jsonArray.getJSONObject(1)) ;
                setWhoPaid(fromAddress);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns sync_pay_to as a string, or null when the key is missing or unreadable.
     */
    private String handlePayToAddress(JSONObject jo)
    {
        String updateAddress = null;
        if (jo.has("sync_pay_to")) {
            try {
                updateAddress = jo.getString("sync_pay_to");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updateAddress;
    }

    /**
     * A touched card goes to PropertyRules only when checkAction(105) does not return 105;
     * otherwise the touch is ignored here.
     */
    public void paymentTouchListener(int position, PlayerCardBean pcb)
    {
        if (Constant.gameMethod.checkAction(105) != 105)
        {
            PropertyRules propertyRules = new PropertyRules(activity) ;
            propertyRules.changePropertyPlayer1(pcb, position);
        }
    }

    /**
     * Checks the local player's picked cards against TOTAL_PAY. totalAsset sums the money values
     * of areas 4, 5 and 7; total sums the cards in options 169 and 167. If the assets cover the
     * amount, the pick must reach it. If not, the pick must equal all assets. A passing pick opens
     * dialog 18 with the keys; any other opens a warning. Example: owing 5 with assets 8 and 3
     * picked gives "You give 3M. Not enough! Total is 5M". Owing 5 with assets 4 and all 4 picked
     * passes.
     */
    public void processPayment(int TOTAL_PAY){
        int totalAsset = 0;
        Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
        if (player != null) {
            List<PlayerCardBean> bankList = PlayerCardService.findPlayerCard(player.getIndexPosition(), 4) ;
            if (bankList.size() > 0) {
                // The bank list is emptied from the front while it is summed; cards unknown to
                // CardService add nothing.
                while (!bankList.isEmpty())
                {
                    PlayerCardBean pcb = (PlayerCardBean) bankList.remove(0).clone();
                    CardBean cb = CardService.findCard(pcb.getCardKey());
                    if (cb != null) {
                        totalAsset += cb.getCardTypeBean().getMoneyValue();
                    }
                }
            }

            // Areas 5 and 7 are null-checked, unlike the bank list, and add their card money
            // values to the same total.
            List<PlayerCardBean> setList = PlayerCardService.findPlayerCard(player.getIndexPosition(), 5);
            if (setList != null) {
                if (setList.size() > 0) {
                    while (!setList.isEmpty())
                    {
                        PlayerCardBean set = (PlayerCardBean) setList.remove(0).clone();
                        CardBean cb = CardService.findCard(set.getCardKey());
                        if (cb != null) {
                            totalAsset += cb.getCardTypeBean().getMoneyValue();
                        }
                    }
                }
            }

            List<PlayerCardBean> setListTemp = PlayerCardService.findPlayerCard(player.getIndexPosition(), 7) ;
            if (setListTemp != null) {
                if (setListTemp.size() > 0) {
                    while (!setListTemp.isEmpty())
                    {
                        PlayerCardBean set = (PlayerCardBean) setListTemp.remove(0).clone();
                        CardBean cb = CardService.findCard(set.getCardKey());
                        if (cb != null) {
                            totalAsset += cb.getCardTypeBean().getMoneyValue();
                        }
                    }
                }
            }
        }

        // With no local player, totalAsset stays 0; a positive amount then falls to the all-assets
        // rule, where a pick totalling 0 passes.
        int total = 0;
        CardBean cb;

        List<Integer> listMoney = new ArrayList<Integer>();
        // Option 169 is read as beans whose action key is the card key; option 167 is read as
        // plain card keys. Both feed listMoney in that order.
        Object object = Constant.gameMethod.getActionOption(169);
        if (object != null) {
            List<ActionOptionBean> tampungList = (List<ActionOptionBean>) (object);
            for (ActionOptionBean key : tampungList) {
                listMoney.add(key.getActionKey());
                cb = CardService.findCard(key.getActionKey());
                total += cb.getCardTypeBean().getMoneyValue();
                cb.clear();
            }
        }

        object = Constant.gameMethod.getActionOption(167);
        if (object != null) {
            List<Integer> tampungList = (List<Integer>) (object);
            for (int key : tampungList) {
                listMoney.add(key);
                cb = CardService.findCard(key);
                total += cb.getCardTypeBean().getMoneyValue();
                cb.clear();
            }
        }

        log.info("TOTAL_PAY: " + TOTAL_PAY);
        log.info("totalAsset: " + totalAsset);
        // Example: owing 6 with assets 10, a pick of 7 passes, because paying more than owed is
        // allowed when assets cover it.
        if (totalAsset >= TOTAL_PAY) {
            log.info("total: " + total);
            if (total >= TOTAL_PAY) {
                Constant.gameMethod.onCreateDialog(18,listMoney,null, null, false);
            } else {
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                StringBuilder sb = new StringBuilder().append("You give ").append("<b>").append(total).append("M").append("</b>")
                        .append(". Not enough! ").append("Total is ").append("<b>").append(TOTAL_PAY).append("M").append("</b>")
                        .append(". Tap more ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>")
                        .append(" to pay");

                Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                sb.delete(0, sb.length());
                Constant.gameMethod.onCreateDialog(activity, 2, null);
            }
        } else {
            log.info("total: " + total);
            // Assets below the amount: only a pick equal to every asset passes. Example: owing 6
            // with assets 4 needs a pick of exactly 4.
            if (total == totalAsset) {
                Constant.gameMethod.onCreateDialog(18,listMoney,null, null, false);
            } else {
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                StringBuilder sb = new StringBuilder().append("You give ").append("<b>").append(total).append("M").append("</b>")
                        .append(". Not enough! ").append("You need to pay with all of your bank money and properties")
                        .append(". Tap more ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>")
                        .append(" to pay");

                Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                sb.delete(0, sb.length());
                Constant.gameMethod.onCreateDialog(activity, 2, null);
            }
        }
    }

    /**
     * Completes the local payment and sends it. The sign button and option-172 entry are cleared
     * and the payment layouts removed. Plain keys from option 167 are merged into 169 as money.
     * For each picked card it records a triple and moves money cards to the recipient's bank.
     * Options 169 and 138 are then cleared, broken sets are checked, and action 107 is sent with
     * the triples and the recipient address.
     */
    public void updatePayment(String payToPlayerAddress)
    {
        List<int[]> listArray = new ArrayList<int[]>();

        PlayerCardBean existPcb;
        int playerPosition;
        Player playerTo = PlayerService.findPlayer(payToPlayerAddress);
        if (playerTo != null) {
            // An unknown recipient gives position -1, and that value is still passed to the bank
            // calls below.
            playerPosition = playerTo.getIndexPosition() ;
        } else {
            playerPosition = -1 ;
        }

        Player player  = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
        int position = -1 ;
        if (player != null) {
            position = player.getIndexPosition();
        }

        Constant.gameMethod.setBtnSign(position, true, null);
        Constant.gameMethod.deleteActionOption(172, player.getPlayerPointView());

        BankRules bankRules = new BankRules(activity) ;
        bankRules.removeMoneyLayoutForPayment();

        PropertyRules propertyRules = new PropertyRules(activity) ;
        propertyRules.removePropertyLayoutForPayment();

        Object object = Constant.gameMethod.getActionOption(167);
        if (object != null) {
            List<Integer> tampungList = (List<Integer>) (object);
            for (int key : tampungList) {
                // Keys from option 167 are re-stored under 169 with value "0", which the parse
                // below reads as payment type money.
                ActionOptionBean actionOptionBean = new ActionOptionBean(169, "0", key) ;
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
            Constant.gameMethod.deleteActionOption(167);
        }

        object = Constant.gameMethod.getActionOption(169);
        if (object != null) {
            List<ActionOptionBean> paymentList = (List<ActionOptionBean>) object;
            SparseArray<PlayerCardBean> setMap = propertyRules.fillPropMap(position);
            for (ActionOptionBean key : paymentList) {
                existPcb = PlayerCardService.findPlayerCardByKey(key.getActionKey()) ;
                if (existPcb != null) {
                    // The bean's value text must parse as an int; a non-numeric value throws
                    // NumberFormatException.
                    existPcb.setPaymentBy(Integer.parseInt(key.getActionValue()));

                    // Triple layout {card key, number, payment type}; processWhoBeingPaid on the
                    // receiving side reads element 0 as the key and element 2 as the type.
                    int[] array = new int[]{existPcb.getCardKey(), existPcb.getNumber(), existPcb.getPaymentBy()};
                    listArray.add(array);

                    if (existPcb.getPaymentBy() == 0) {
                        log.info("key " + existPcb.getCardKey() + " index position " + existPcb.getNumber());
                        // A money card leaves the local bank and is stored at the end of the
                        // recipient's bank area; both shown money totals are then recalculated.
                        Constant.gameMethod.recyclePlayerCardIndexNo(position, 4, (PlayerCardBean) existPcb.clone());

                        log.info("playerPosition "+ playerPosition);
                        int count = bankRules.totalCardInBank(playerPosition);
                        Constant.gameMethod.updatePlayerCardBean(playerPosition, 4, count, (PlayerCardBean) existPcb.clone());

                        bankRules.calculateOtherPositionMoney(position);
                        bankRules.calculateOtherPositionMoney(playerPosition);

                    } else if (existPcb.getPaymentBy() == 1) {
                        log.info("key " + existPcb.getCardKey() + " index position " + existPcb.getNumber());
                    }
                }
            }
            setMap.clear() ;
            Constant.gameMethod.deleteActionOption(169);
        }

        // Option 138 is cleared, so no further amount shown is multiplied.
        Constant.gameMethod.deleteActionOption(138);
        propertyRules.checkBrokenProp(position);
        // Example payload: [[12,3,0],[40,1,1]] sends one money card and one property to the
        // recipient.
        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
        runner.execute(new String[]{String.valueOf(107),
                Constant.monopolyTableScreen.getGson().toJson(listArray),
                payToPlayerAddress});
    }

    /**
     * Picks cards for the local player and then calls updatePayment. It tries, in order: one bank
     * card equal to the amount; bank cards added in sorted order until they hit or pass it;
     * properties from incomplete sets; then properties from full sets, each stage trying an equal
     * running total, then a single equal card, then passing the amount. Selections go to option
     * 169 as beans with the payment type as the value. A stage runs only while 169 is still empty.
     */
    public void autoPaid()
    {
        Constant.gameMethod.deleteActionOption(169);
        Constant.gameMethod.deleteActionOption(167);

        // The amount comes from option 108 as stored; unboxing throws if the option is absent.
        int TOTAL_PAY = (int) Constant.gameMethod.getActionOption(108);
        String payToPlayerAddress = (String) Constant.gameMethod.getActionOption(105);
        List<CardBean> payList = new ArrayList<CardBean>();

        SparseArray<PlayerCardBean> map = new SparseArray<PlayerCardBean>();
        SparseArray<PlayerCardBean> mapProp = new SparseArray<PlayerCardBean>();

        // Bank cards are read from index position 1, and properties below from the local player's
        // position.
        List<PlayerCardBean> bankList = PlayerCardService.findPlayerCard(1, 4) ;
        int countTotal = 0 ;

        // Bank money first: an exact card, then a combination of cards
        if (bankList.size() > 0) {
            List<CardBean> cbList = new ArrayList<CardBean>();
            while (!bankList.isEmpty())
            {
                PlayerCardBean pcb = (PlayerCardBean) bankList.remove(0).clone();
                // Keys each bank bean by card key, so a CardBean taken after sorting can be traced
                // back to the PlayerCardBean whose payment type is sent.
                map.put(pcb.getCardKey(), (PlayerCardBean) pcb.clone());
                CardBean cb = CardService.findCard(pcb.getCardKey());
                if (cb != null) {
                    cbList.add((CardBean) cb.clone());
                }
            }

            Constant.sortListCardBean(cbList, 1, true);

            PlayerCardBean bean ;
            ActionOptionBean actionOptionBean;
            for (CardBean b : cbList) {
                // A single bank card of exactly the amount is paid alone. Example: owing 3 with a
                // 3M card in the bank selects just that card.
                if (b.getCardTypeBean().getMoneyValue() == TOTAL_PAY) {
                    log.info("MoneyValue " + b.getCardTypeBean().getMoneyValue() + " TOTAL_PAY " + TOTAL_PAY);
                    bean = (PlayerCardBean) map.get(b.getKey()).clone() ;
                    actionOptionBean = new ActionOptionBean(169, String.valueOf(bean.getPaymentBy()), bean.getCardKey()) ;
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    break;
                }
            }

            Object object = Constant.gameMethod.getActionOption(169);
            // Runs only when no exact single card was stored.
            if (object == null) {

                for (CardBean b : cbList) {
                    // Adds cards in sorted order while the total is below the amount. Example:
                    // owing 3 with 1M, 2M, 5M in that order: 1 then 3, equal, so 1M and 2M are
                    // paid.
                    if (countTotal < TOTAL_PAY) {
                        countTotal += b.getCardTypeBean().getMoneyValue();
                        payList.add((CardBean) b.clone());

                        if (countTotal == TOTAL_PAY) {
                            log.info("countTotal " + countTotal + " TOTAL_PAY " + TOTAL_PAY);
                            for (CardBean c : payList) {
                                bean = (PlayerCardBean) map.get(c.getKey()).clone() ;
                                actionOptionBean = new ActionOptionBean(169, String.valueOf(bean.getPaymentBy()), bean.getCardKey()) ;
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                            payList.clear();
                            break;
                        } else if (countTotal > TOTAL_PAY) {
                            // On overshoot, the cards taken are re-sorted the other way and paid
                            // in that order until the running total covers the amount. Example:
                            // owing 4M with taken cards re-sorted to 5M, 1M, the 5M card alone is
                            // paid.
                            Constant.sortListCardBean(payList, 1, false);
                            int total = 0 ;
                            for (CardBean c : payList) {
                                total += c.getCardTypeBean().getMoneyValue() ;
                                bean = (PlayerCardBean) map.get(c.getKey()).clone() ;
                                actionOptionBean = new ActionOptionBean(169, String.valueOf(bean.getPaymentBy()), bean.getCardKey()) ;
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                if (total >= TOTAL_PAY) {
                                    log.info("Total " + total + " TOTAL_PAY " + TOTAL_PAY);

                                    payList.clear();
                                    break ;
                                }
                            }
                            // The overshoot selection ends the bank stage; payList is left
                            // non-empty only when every bank card was taken and their sum stayed
                            // below the amount.
                            break;
                        }
                    }
                }
            }
        }

        // Then properties: incomplete sets before full sets
        Object object = Constant.gameMethod.getActionOption(169);
        // Properties are tried only when the bank stage stored nothing; countTotal and payList
        // then hold the whole bank.
        if (object == null) {
            List<PlayerCardBean> notFullPropList = new ArrayList<PlayerCardBean>() ;
            List<PlayerCardBean> fullPropList = new ArrayList<PlayerCardBean>() ;
            List<PlayerCardBean> propSet ;
            List<CardBean> cbList ;
            List<CardBean> tempList = new ArrayList<CardBean>();

            CardBean cb;
            PlayerCardBean pcb;
            ActionOptionBean actionOptionBean;

            Player player  = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
            if (player != null) {
                List<PlayerCardBean> PlayerListOfPropertyPosition = PlayerCardService.findListOfPropertyPosition(player.getIndexPosition()) ;
                if ((PlayerListOfPropertyPosition) != null && (PlayerListOfPropertyPosition.size() > 0))
                {
                    for (PlayerCardBean pcb1 : PlayerListOfPropertyPosition)
                        if (!PlayerCardService.findPropertyIsFullSet(player.getIndexPosition(), pcb1.getPropertyPosition())) {
                            notFullPropList.add((PlayerCardBean) pcb1.clone()) ;
                        } else {
                            fullPropList.add((PlayerCardBean) pcb1.clone()) ;
                        }
                }

                // countTotal already holds the bank cards left in payList, so they are only
                // added to tempList, which collects every card counted so far, bank and property
                // alike.
                if (payList.size() > 0) {
                    for (CardBean b : payList){
                        tempList.add((CardBean) b.clone()) ;
                    }
                }

                if (notFullPropList.size() > 0) {
                    cbList = new ArrayList<CardBean>();

                    for (PlayerCardBean pcb1 : notFullPropList)
                    {
                        propSet = PlayerCardService.findPropertyByPropertyPosition(player.getIndexPosition(), pcb1.getPropertyPosition());
                        if (propSet != null) {
                            if (propSet.size() > 0) {
                                for (PlayerCardBean set1 : propSet) {
                                    // Card keys 105 and 106 are never offered as payment.
                                    if ((set1.getCardKey() != 105) && (set1.getCardKey() != 106)) {
                                        mapProp.put(set1.getCardKey(), (PlayerCardBean) set1.clone());
                                        cb = CardService.findCard(set1.getCardKey());
                                        if (cb != null) {
                                            cbList.add((CardBean) cb.clone());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Constant.sortListCardBean(cbList, 1, true);

                    // The last pass restarts from the totals saved here.
                    int passTotal = countTotal ;
                    int passSize = tempList.size() ;

                    if (cbList.size() > 0) {
                        for (CardBean b : cbList) {
                            // Running total of bank plus property cards; reaching the amount
                            // exactly selects every card in tempList.
                            countTotal += b.getCardTypeBean().getMoneyValue();
                            tempList.add((CardBean) b.clone());

                            if (countTotal == TOTAL_PAY) {
                                log.info("countTotal " + countTotal + " TOTAL_PAY " + TOTAL_PAY);
                                for (CardBean c : tempList) {
                                    pcb = null ;
                                    // A card found in the bank map keeps its stored payment type;
                                    // any other is a property and gets type 1.
                                    if (map.get(c.getKey()) != null) {
                                        pcb = (PlayerCardBean) map.get(c.getKey()).clone() ;
                                    }
                                    if (pcb == null) {
                                        if (mapProp.get(c.getKey()) != null) {
                                            pcb = (PlayerCardBean) mapProp.get(c.getKey()).clone();
                                            if (pcb != null) {
                                                pcb.setPaymentBy(1);
                                            }
                                        }
                                    }
                                    if (pcb != null) {
                                        actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    }
                                }
                                break;
                            }
                        }

                        // One property worth exactly the whole amount is paid alone, leaving out
                        // the bank cards counted before.
                        if ((object = Constant.gameMethod.getActionOption(169)) == null) {
                            for (CardBean b : cbList) {
                                if (b.getCardTypeBean().getMoneyValue() == TOTAL_PAY) {
                                    log.info("MoneyValue " + b.getCardTypeBean().getMoneyValue() + " TOTAL_PAY " + TOTAL_PAY);
                                    pcb = null ;
                                    if (mapProp.get(b.getKey()) != null) {
                                        pcb = (PlayerCardBean) mapProp.get(b.getKey()).clone() ;
                                    }
                                    if (pcb != null) {
                                        pcb.setPaymentBy(1);
                                        actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    }
                                    break;
                                }
                            }
                        }

                        if ((object = Constant.gameMethod.getActionOption(169)) == null)
                        {
                            // Goes back to the totals saved before this stage, so the cards of the
                            // equal pass are not counted twice. Example: bank 2M, owing 4,
                            // properties 3M and 5M: the equal pass gives 5 and 10, no 4M card
                            // exists, and the restart gives 2 + 3 = 5 > 4, so the 2M and 3M cards
                            // are paid.
                            countTotal = passTotal ;
                            tempList.subList(passSize, tempList.size()).clear();
                            for (CardBean b : cbList) {
                                countTotal += b.getCardTypeBean().getMoneyValue();
                                tempList.add((CardBean) b.clone());

                                if (countTotal > TOTAL_PAY) {
                                    // On overshoot, every card in tempList is selected after
                                    // re-sorting, not just enough to cover the amount.
                                    Constant.sortListCardBean(tempList, 1, false);
                                    for (CardBean c : tempList) {
                                        pcb = null ;
                                        if (map.get(c.getKey()) != null) {
                                            pcb = (PlayerCardBean) map.get(c.getKey()).clone() ;
                                        }
                                        if (pcb == null) {
                                            if (mapProp.get(c.getKey()) != null) {
                                                pcb = (PlayerCardBean) mapProp.get(c.getKey()).clone();
                                                if (pcb != null) {
                                                    pcb.setPaymentBy(1);
                                                }
                                            }
                                        }
                                        if (pcb != null) {
                                            actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Full sets are tried only when nothing is selected yet; tempList and countTotal
                // then still hold the bank and every incomplete-set card from the last pass above.
                if ((object = Constant.gameMethod.getActionOption(169)) == null && (fullPropList.size() > 0)) {
                    cbList = new ArrayList<CardBean>();
                    for (PlayerCardBean pcb1 : fullPropList)
                    {
                        propSet = PlayerCardService.findPropertyByPropertyPosition(player.getIndexPosition(), pcb1.getPropertyPosition());
                        if (propSet != null) {
                            if (propSet.size() > 0) {
                                for (PlayerCardBean set1 : propSet) {
                                    if ((set1.getCardKey() != 105) && (set1.getCardKey() != 106)) {
                                        mapProp.put(set1.getCardKey(), (PlayerCardBean) set1.clone());
                                        cb = CardService.findCard(set1.getCardKey());
                                        if (cb != null) {
                                            cbList.add((CardBean) cb.clone());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Constant.sortListCardBean(cbList, 1, true);
                    // Saved so the last pass of this stage restarts from the bank plus
                    // incomplete-set total.
                    int passTotal = countTotal ;
                    int passSize = tempList.size() ;

                    if (cbList.size() > 0) {
                        for (CardBean b : cbList) {
                            countTotal += b.getCardTypeBean().getMoneyValue();
                            tempList.add((CardBean) b.clone());

                            // Same equal-total rule as for incomplete sets, now over bank,
                            // incomplete-set and full-set cards.
                            if (countTotal == TOTAL_PAY) {

                                for (CardBean c : tempList) {
                                    pcb = null;
                                    if (map.get(c.getKey()) != null) {
                                        pcb = (PlayerCardBean) map.get(c.getKey()).clone();
                                    }
                                    if (pcb == null) {
                                        if (mapProp.get(c.getKey()) != null) {
                                            pcb = (PlayerCardBean) mapProp.get(c.getKey()).clone();
                                            if (pcb != null) {
                                                pcb.setPaymentBy(1);
                                            }
                                        }
                                    }
                                    if (pcb != null) {
                                        actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    }
                                }
                                break;
                            }
                        }
                        // One full-set card worth exactly the whole amount is paid alone.
                        if ((object = Constant.gameMethod.getActionOption(169)) == null) {

                            for (CardBean b : cbList) {
                                if (b.getCardTypeBean().getMoneyValue() == TOTAL_PAY) {
                                    pcb = null;
                                    if (mapProp.get(b.getKey()) != null) {
                                        pcb = (PlayerCardBean) mapProp.get(b.getKey()).clone();
                                    }
                                    if (pcb != null) {
                                        pcb.setPaymentBy(1);
                                        actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    }
                                    break;
                                }
                            }
                        }

                        if ((object = Constant.gameMethod.getActionOption(169)) == null)
                        {
                            // Restores the total and truncates tempList as for incomplete sets,
                            // then selects every card in tempList on the first overshoot.
                            countTotal = passTotal ;
                            tempList.subList(passSize, tempList.size()).clear();
                            for (CardBean b : cbList) {
                                countTotal += b.getCardTypeBean().getMoneyValue();
                                tempList.add((CardBean) b.clone());

                                if (countTotal > TOTAL_PAY) {
                                    Constant.sortListCardBean(tempList, 1, false);
                                    for (CardBean c : tempList) {
                                        pcb = null;
                                        if (map.get(c.getKey()) != null) {
                                            pcb = (PlayerCardBean) map.get(c.getKey()).clone();
                                        }
                                        if (pcb == null) {
                                            if (mapProp.get(c.getKey()) != null) {
                                                pcb = (PlayerCardBean) mapProp.get(c.getKey()).clone();
                                                if (pcb != null) {
                                                    pcb.setPaymentBy(1);
                                                }
                                            }
                                        }
                                        if (pcb != null) {
                                            actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // When no total ever reached the amount, every card counted is selected:
                        // the whole bank and every property card gathered.
                        if ((object = Constant.gameMethod.getActionOption(169)) == null && (tempList.size() > 0)) {
                            for (CardBean c : tempList) {
                                pcb = null;
                                if (map.get(c.getKey()) != null) {
                                    pcb = (PlayerCardBean) map.get(c.getKey()).clone();
                                }
                                if (pcb == null) {
                                    if (mapProp.get(c.getKey()) != null) {
                                        pcb = (PlayerCardBean) mapProp.get(c.getKey()).clone();
                                        if (pcb != null) {
                                            pcb.setPaymentBy(1);
                                        }
                                    }
                                }
                                if (pcb != null) {
                                    actionOptionBean = new ActionOptionBean(169, String.valueOf(pcb.getPaymentBy()), pcb.getCardKey()) ;
                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Last fallback: with nothing selected and bank cards left in payList, the whole bank is
        // paid; this covers, for example, a player with no property sets.
        if (((object = Constant.gameMethod.getActionOption(169)) == null) && (payList.size() > 0)) {
            PlayerCardBean playerCardBean ;
            ActionOptionBean actionOptionBean ;
            for (CardBean c : payList) {
                playerCardBean = (PlayerCardBean) map.get(c.getKey()).clone() ;
                actionOptionBean = new ActionOptionBean(169, String.valueOf(playerCardBean.getPaymentBy()), playerCardBean.getCardKey()) ;
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
        }
        // Runs even when nothing was selected, in which case the payload sent is an empty list.
        updatePayment(payToPlayerAddress);
    }

    /**
     * Fills the bank dialog header and returns the amount owed, or 0 when checkAction(105) is not
     * 105. The amount from option 108 is multiplied by option 138 when that is positive. Example:
     * amount 3 with 138 holding 2 and a 2M card picked gives "Total Payment: 6. Total to pay: 2"
     * and returns 6.
     */
    public int paymentViaBankDialog(TextView text2)
    {
        String titleM;
        int TOTAL_PAY = 0 ;
        if ((Constant.gameMethod.checkAction(105)) == 105) {
            TOTAL_PAY = (int) Constant.gameMethod.getActionOption(108);

            Object object = Constant.gameMethod.getActionOption(138);

            if (object != null) {
                int doubleRent = (int) object;
                if (doubleRent > 0) {
                    TOTAL_PAY = TOTAL_PAY * doubleRent;
                }
            }

            CardBean cb;
            int totalSelected = 0 ;

            // Only plain picks in option 167 are summed here; a key unknown to CardService throws.
            object = Constant.gameMethod.getActionOption(167) ;
            if (object != null) {
                List<Integer> tampungList = (List<Integer>) (object);
                for (int key : tampungList) {
                    cb = CardService.findCard(key);
                    totalSelected += cb.getCardTypeBean().getMoneyValue();
                    cb.clear();
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Total Payment: ").append(TOTAL_PAY);
            // The second part is left off while nothing is picked.
            if (totalSelected > 0) {
                sb.append(". Total to pay: ").append(totalSelected);
            }
            titleM = sb.toString();
            sb.delete(0, sb.length());

            log.info("titleM "+ titleM);
            text2.setText(titleM);
        }
        return TOTAL_PAY ;
    }

    /**
     * Same amount rule as paymentViaBankDialog, but sums picks in both options 169 and 167,
     * skipping keys unknown to CardService. Example: owing 6 with picks of 5M and 2M gives "Total
     * Payment: 6M. Are you sure want to pay: 7M?".
     */
    public int paymentConfirmationDialog(TextView textConfimation2)
    {
        String titleM ;
        int TOTAL_PAY_CONFIRMATION = 0 ;

        if ((Constant.gameMethod.checkAction(105)) == 105) {
            TOTAL_PAY_CONFIRMATION = (int) Constant.gameMethod.getActionOption(108);

            Object object = Constant.gameMethod.getActionOption(138);
            if (object != null) {
                int doubleRent = (int) object;
                if (doubleRent > 0) {
                    TOTAL_PAY_CONFIRMATION = TOTAL_PAY_CONFIRMATION * doubleRent;
                }
            }

            int totalSelected = 0 ;
            CardBean cb ;
            object = Constant.gameMethod.getActionOption(169) ;
            if (object != null) {
                List<ActionOptionBean> list = (List<ActionOptionBean>) object;
                for (ActionOptionBean b : list) {
                    cb = CardService.findCard(b.getActionKey());
                    if (cb != null) {
                        totalSelected += cb.getCardTypeBean().getMoneyValue();
                        cb.clear();
                    }
                }
            }

            object = Constant.gameMethod.getActionOption(167);
            if (object != null) {
                List<Integer> tampungList = (List<Integer>) object;
                for (int key : tampungList) {
                    cb = CardService.findCard(key);
                    if (cb != null) {
                        totalSelected += cb.getCardTypeBean().getMoneyValue();
                        cb.clear();
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Total Payment: ").append(TOTAL_PAY_CONFIRMATION).append("M.")
                    .append(" Are you sure want to pay: ").append(totalSelected).append("M?");
            titleM = sb.toString();
            sb.delete(0, sb.length());

            log.info("titleM " + titleM);
            textConfimation2.setText(titleM);
        }
        return TOTAL_PAY_CONFIRMATION ;
    }

    /**
     * Returns sync_who_pay, replaced by the address from getResumePlayerAddress whenever that
     * returns non-null; null when the key is missing or unreadable.
     */
    String handleActionWhoPay(JSONObject jo) {
        String whoPay = null ;
        if (jo.has("sync_who_pay")) {
            try {
                whoPay = jo.getString("sync_who_pay");

                String temp = Constant.monopolyTableScreen.getResumePlayerAddress(whoPay);
                if ((whoPay != null) && (temp != null))
                    whoPay = temp;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return whoPay ;
    }

    /**
     * Drives the two-step showcase built in responsePayment, acting only while that showcase is
     * showing. Step 0 moves the highlight to the first property card; step 1 hides the showcase
     * and clears it from gameMethod.
     */
    private View.OnClickListener tutorOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((Constant.gameMethod.getShowcaseView() != null) && (Constant.gameMethod.getShowcaseView().isShowing())) {
                switch (counter) {
                    case 0:
                        Constant.gameMethod.getShowcaseView().setShowcase(new ViewTarget(Constant.monopolyTableScreen.
                                getP1PropertyLayout().getChildAt(0)), true);

                        Constant.gameMethod.getShowcaseView().setContentTitle("PAYMENT");
                        Constant.gameMethod.getShowcaseView().setContentText("Or Tap your property to do payment");
                        break;
                    case 1:
                        Constant.gameMethod.getShowcaseView().hide();
                        counter = 0 ;

                        // After hiding, the drawing cache is dropped and the reference cleared, so
                        // later calls see no showcase and this listener does nothing.
                        Constant.gameMethod.getShowcaseView().destroyDrawingCache();
                        Constant.gameMethod.setShowcaseView(null);
                        break ;
                }

                // Runs after either step, including after step 1 has set counter to 0.
                counter++ ;
            }
        }
    } ;
}
