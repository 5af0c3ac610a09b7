/*
 * Runs the forced-deal action, in which one player swaps one of their properties for one of
 * another player's, by reading and writing numbered entries in the shared action-option store on
 * Constant.gameMethod. processForcedDeal(JSONArray) parses a received sync message and stores both
 * players' point views and card keys. When the local player is the target, it offers a
 * JustSayNoRules response and otherwise schedules the swap three seconds later; resumeForcedDeal
 * replays that step from the stored entries. The local player's own choices run through
 * recallSelectionForForceDeal, processForcedDeal(int) and processForcedDealPropIndex, opening
 * dialogs only when there is more than one option, while autoSelectionForForcedDeal fills in
 * missing choices at random. The exchange itself is handed to SlyDealRules by
 * processForcedDealActionCard, and clearMapForcedDeal and removeOtherPropertyForForcedDeal remove
 * the stored entries afterwards.
 */
package com.zalvotra.modealcards.util.rules;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the activity, which is used to build the collaborating rule objects and to post work
 * to the UI thread; all game state lives in the static Constant store, so separate instances of
 * this class see and change the same entries.
 */
public class ForcedDealRules {
    private static Logger log = LoggerFactory.getLogger(ForcedDealRules.class);
    private AppCompatActivity activity;

    public ForcedDealRules(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Removes every action-option entry the forced-deal flow uses. Entries 135, 136 and 110 are
     * removed only while entry 139 (the forced-deal card in play) is still present, so this check
     * has to run before 139 itself is deleted below.
     */
    public void clearMapForcedDeal() {
        if (Constant.gameMethod.getActionOption(139) != null) {
            Constant.gameMethod.deleteActionOption(135);
            Constant.gameMethod.deleteActionOption(136);
            Constant.gameMethod.deleteActionOption(110);
        }
        // The unconditional deletes cover the selection entries this class writes: 142 own
        // position, 143 own card key, 144 initiator point view, 145 target point view, 146 target
        // position, 147 target card key. They also cover helper entries such as 141 (the target
        // map) and 173 (the confirmation mark set by processForcedDealPropIndex).
        Constant.gameMethod.deleteActionOption(139);
        Constant.gameMethod.deleteActionOption(140);
        Constant.gameMethod.deleteActionOption(141);
        Constant.gameMethod.deleteActionOption(142);
        Constant.gameMethod.deleteActionOption(143);
        Constant.gameMethod.deleteActionOption(144);
        Constant.gameMethod.deleteActionOption(145);
        Constant.gameMethod.deleteActionOption(146);
        Constant.gameMethod.deleteActionOption(147);
        Constant.gameMethod.deleteActionOption(173);
    }

    /**
     * Acts only when entry 144 (the initiator's point view) is present. It reads both players and
     * both card keys, deletes those four entries, shows a toast with the two cards and refreshes
     * each player's property view. Entries 145, 143 and 147 are expected to be stored together
     * with 144, because they are cast straight to int.
     */
    void removeOtherPropertyForForcedDeal() {
        log.info("removeOtherPropertyForForcedDeal");
        Object object = Constant.gameMethod.getActionOption(144);
        if (object != null) {
            log.info("ACTION_FORCED_DEAL_OWN_SELECTED_PLAYER");
            Player fromPlayer = PlayerService.findActivePlayerByPointView((Integer) object);
            String fromWhoAddress = fromPlayer.get_address();
            Player toPlayer = PlayerService.findActivePlayerByPointView((Integer) Constant.gameMethod.getActionOption(145));
            String toWhoAddress = toPlayer.get_address();
            int cardKeyFrom = (int) Constant.gameMethod.getActionOption(143);
            int cardKeyTo = (int) Constant.gameMethod.getActionOption(147);

            // Deleting the entries before the UI work means a second call finds 144 gone and
            // returns without repeating the toast or the refresh.
            Constant.gameMethod.deleteActionOption(144);
            Constant.gameMethod.deleteActionOption(145);
            Constant.gameMethod.deleteActionOption(143);
            Constant.gameMethod.deleteActionOption(147);

            // The name falls back to "?" when the initiator can no longer be found by address.
            String name = "?";
            Player playerTo = PlayerService.findPlayer(toWhoAddress);
            Player playerFrom = PlayerService.findPlayer(fromWhoAddress);
            if (playerFrom != null)
                name = playerFrom.get_name();
            // The title is HTML-marked text, for example "<b>P1</b> has swapped your property"
            // when the local player was the target, or "<b>P1</b> has swapped <b>P2's</b>
            // property" otherwise.
            StringBuilder sb = new StringBuilder().append("<b>").append(name).append("</b>")
                    .append(" has swapped ");
            if (toWhoAddress.equals(Constant.gameMethod.getLocalAddress())) {
                sb.append("your property");
            } else {
                if (playerTo != null)
                    name = playerTo.get_name();
                sb.append("<b>").append(name).append("'s").append("</b>").append(" property");
            }
            String title = sb.toString();
            sb.delete(0, sb.length());

            List<PlayerCardBean> beanList1 = null;
            List<PlayerCardBean> beanList2 = null;
            // Each list is built only when its card is found by key, so the toast may receive null
            // for either side.
            PlayerCardBean existPcb = PlayerCardService.findPlayerCardByKey(cardKeyFrom);
            PlayerCardBean cardBean = PlayerCardService.findPlayerCardByKey(cardKeyTo);
            if (existPcb != null && cardBean != null) {
                beanList1 = new ArrayList<PlayerCardBean>();
                beanList1.add((PlayerCardBean) existPcb.clone());
            }
            if (existPcb != null) {
                beanList1 = new ArrayList<PlayerCardBean>();
                beanList1.add((PlayerCardBean) existPcb.clone());
            }
            if (cardBean != null) {
                beanList2 = new ArrayList<PlayerCardBean>();
                beanList2.add((PlayerCardBean) cardBean.clone());
            }
            // The initiator's card goes in the first list and the target's card in the second,
            // matching the order used by the toasts in processForcedDeal and resumeForcedDeal.
            Constant.gameMethod.customToast(beanList1, beanList2, null, title, true);
            log.info("fromWhoAddress " + fromWhoAddress);
            log.info("toWhoAddress " + toWhoAddress);

            Constant.gameMethod.startPlayingMediaPlayer(com.zalvotra.modealcards.R.raw.slide_click, false);
            // Each player's view is refreshed only when both the player and the card were found,
            // and a clone is passed so the refresh cannot alter the looked-up bean.
            if (playerFrom != null && existPcb != null) {
                PropertyRules propertyRules = new PropertyRules(activity);
                propertyRules.refreshMovedPropByKey(playerFrom.getIndexPosition(), (PlayerCardBean) existPcb.clone());
            }
            if (playerTo != null && cardBean != null) {
                PropertyRules propertyRules = new PropertyRules(activity);
                propertyRules.refreshMovedPropByKey(playerTo.getIndexPosition(), (PlayerCardBean) cardBean.clone());
            }
        }
    }

    /**
     * Handles a received forced-deal sync message and returns false when JSON parsing fails or
     * either player cannot be found by address. It locks on the application context, the same
     * object resumeForcedDeal locks, so the two never interleave their writes to the shared
     * entries.
     */
    public boolean processForcedDeal(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            boolean isValid = true;
            log.debug("processForcedDeal");

            String fromWhoAddress = null;
            String toWhoAddress = null;
            int cardKeyFrom = 0;
            int cardKeyTo = 0;
            String updateCount = null;

            try {
                // Element 0 is skipped. Every later element is tested against every known key, so
                // one object may carry several fields, and a key seen again in a later element
                // overwrites the earlier value.
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_c_act")) {
                        updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);
                    }

                    if (jobj.has("sync_who")) {
                        fromWhoAddress = Constant.gameMethod.handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_who_pay")) {
                        PaymentRules paymentRules = new PaymentRules(activity);
                        toWhoAddress = paymentRules.handleActionWhoPay(jobj);
                    }

                    if (jobj.has("sync_key")) {
                        cardKeyFrom = Constant.gameMethod.handleCardKey(jobj);
                    }

                    if (jobj.has("sync_slct_key")) {
                        cardKeyTo = Constant.gameMethod.handleSelectedKey(jobj);
                    }
                }
            } catch (JSONException e) {
                // On a parse error, the fields read so far are kept and the method carries on
                // storing them; only the returned flag reports the failure.
                e.printStackTrace();
                isValid = false;
            }

            // The turn counter is updated only when both the sender address and the count arrived.
            // For example, a count of "12" gives the label "Move: 12" and stores entry 100 with
            // the sender and 12; a count that is not numeric makes Integer.parseInt throw.
            if (fromWhoAddress != null && updateCount != null) {
                // sync update turn count
                StringBuilder sb = new StringBuilder().append("Move: ").append(updateCount);
                // The existing entry 100 is read only for the log line before it is replaced.
                ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);
                if (bean != null) {
                    log.info("who turn now " + bean.getActionValue() + " update turn count " + fromWhoAddress);
                }
                ActionOptionBean bean1 = new ActionOptionBean(100, fromWhoAddress, Integer.parseInt(updateCount));
                Constant.gameMethod.setActionOption(bean1.clone());
                Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
                sb.delete(0, sb.length());
            }

            // Point views are stored rather than addresses; resumeForcedDeal and
            // removeOtherPropertyForForcedDeal look both players up by point view from these
            // entries.
            Player fromWhoPlayer = PlayerService.findPlayer(fromWhoAddress);
            if (fromWhoPlayer != null) {
                ActionOptionBean actionOptionBean = new ActionOptionBean(144, "", fromWhoPlayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
            Player toWhoPlayer = PlayerService.findPlayer(toWhoAddress);
            if (toWhoPlayer != null) {
                ActionOptionBean actionOptionBean = new ActionOptionBean(145, "", toWhoPlayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }

            // The card keys are stored even when the message lacked them, in which case they are
            // 0.
            ActionOptionBean actionOptionBean = new ActionOptionBean(143, "", cardKeyFrom);
            Constant.gameMethod.setActionOption(actionOptionBean.clone());
            ActionOptionBean actionOptionBean1 = new ActionOptionBean(147, "", cardKeyTo);
            Constant.gameMethod.setActionOption(actionOptionBean1.clone());

            // resumeForcedDeal acts only while entry 110 holds 7, so setting it here marks this
            // deal as pending until the scheduled swap deletes it.
            ActionOptionBean actionOptionBean2 = new ActionOptionBean(110, "", 7);
            Constant.gameMethod.setActionOption(actionOptionBean2.clone());

            // check who get FORCED_DEAL_CARD
            Player toPlayer = PlayerService.findPlayer(toWhoAddress);
            Player fromPlayer = PlayerService.findPlayer(fromWhoAddress);
            // Both players must be found by address; otherwise the method returns false, although
            // the entries above have already been written.
            if (fromPlayer != null && toPlayer != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<b>").append(fromPlayer.get_name()).append("</b>")
                        .append(" going to swap ");
                // The message reads "<b>P1</b> going to swap your property." for the target, or
                // "<b>P1</b> going to swap <b>P2's</b> property." for everyone else.
                if (toWhoAddress != null && toWhoAddress.equals(Constant.gameMethod.getLocalAddress())) {
                    sb.append("your");
                } else {
                    sb.append("<b>").append(toPlayer.get_name()).append("'s").append("</b>");
                }
                sb.append(" property.");
                final String msg = sb.toString();
                sb.delete(0, sb.length());
                // The target's button sign shows the message, and entry 172 keeps the same message
                // together with the target's point view.
                Constant.gameMethod.setBtnSign(toPlayer.getIndexPosition(), false, msg);
                ActionOptionBean b = new ActionOptionBean(172, msg, toPlayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(b.clone());
                // the local player is the target of the swap
                if (toWhoAddress != null && toWhoAddress.equals(Constant.gameMethod.getLocalAddress())) {
                    // The lists hold clones of the two cards for the response prompt and the later
                    // toast; either list stays empty when its key finds no card.
                    final List<PlayerCardBean> beanList1 = new ArrayList<PlayerCardBean>();
                    final List<PlayerCardBean> beanList2 = new ArrayList<PlayerCardBean>();
                    PlayerCardBean b1 = PlayerCardService.findPlayerCardByKey(cardKeyFrom);
                    if (b1 != null)
                        beanList1.add((PlayerCardBean) b1.clone());
                    b1 = PlayerCardService.findPlayerCardByKey(cardKeyTo);
                    if (b1 != null)
                        beanList2.add((PlayerCardBean) b1.clone());

                    // Final copies are needed because the anonymous classes below can capture only
                    // effectively final locals, and the originals are reassigned inside the
                    // parsing loop.
                    final int finalCardKeyFrom = cardKeyFrom;
                    final int finalCardKeyTo = cardKeyTo;
                    final String finalFromWhoAddress = fromWhoAddress;
                    final String finalToWhoAddress = toWhoAddress;

                    JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                    // When justSayNoActionCard returns false, the swap runs after 3000 ms; when it
                    // returns true, nothing is scheduled here and the stored entries are left in
                    // place.
                    if (!justSayNoRules.justSayNoActionCard(msg, toPlayer.getIndexPosition(), 3, beanList1, beanList2)) {
                        // The one-shot timer cancels itself on its first run so its thread ends.
                        // The body is posted to the UI thread because the toast and views must be
                        // touched there.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        log.debug("isExist false");
                                        // The deal's entries and the 110 marker are cleared before
                                        // the swap, so a later resumeForcedDeal no longer sees it
                                        // as pending.
                                        Constant.gameMethod.deleteActionOption(144);
                                        Constant.gameMethod.deleteActionOption(145);
                                        Constant.gameMethod.deleteActionOption(143);
                                        Constant.gameMethod.deleteActionOption(147);
                                        Constant.gameMethod.deleteActionOption(110);
                                        StringBuilder sb = new StringBuilder().append("<b>").append(fromPlayer.get_name()).append("</b>")
                                                .append(" has swap your property");
                                        String title = sb.toString();
                                        sb.delete(0, sb.length());
                                        Constant.gameMethod.customToast(beanList1, beanList2, null, title, true);
                                        ActionOptionBean actionOptionBean = new ActionOptionBean(134, "NO", 0);
                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        // process FORCED_DEAL card
                                        processForcedDealActionCard(finalCardKeyFrom, finalCardKeyTo, finalFromWhoAddress, finalToWhoAddress, false);
                                    }
                                });
                            }
                        }, 3000);
                    }
                }
            } else {
                isValid = false;
            }
            return isValid;
        }
    }

    /**
     * Replays the notification and response step of processForcedDeal from the stored entries, but
     * only while entry 110 holds 7. Players are found by point view instead of address, any
     * missing entry defaults to 0, and the turn counter is not touched.
     */
    public void resumeForcedDeal() {
        synchronized (activity.getApplicationContext()) {
            int fromPointView = 0;
            int toPointView = 0;
            int cardKeyFrom = 0;
            int cardKeyTo = 0;
            Object eventObject = Constant.gameMethod.getActionOption(110);
            // The cast unboxes the stored Integer, so entry 110 must hold an int whenever it is
            // present.
            if (eventObject != null && (int) eventObject == 7) {
                log.debug("resumeForcedDeal");

                Object fromPointViewObject = Constant.gameMethod.getActionOption(144);
                if (fromPointViewObject != null)
                    fromPointView = (int) fromPointViewObject;
                Object toPointViewObject = Constant.gameMethod.getActionOption(145);
                if (toPointViewObject != null)
                    toPointView = (int) toPointViewObject;
                Object fromCardKeyObject = Constant.gameMethod.getActionOption(143);
                if (fromCardKeyObject != null)
                    cardKeyFrom = (int) fromCardKeyObject;
                Object toCardKeyObject = Constant.gameMethod.getActionOption(147);
                if (toCardKeyObject != null)
                    cardKeyTo = (int) toCardKeyObject;

                // check who get FORCED_DEAL_CARD
                Player toPlayer = PlayerService.findActivePlayerByPointView(toPointView);
                Player fromPlayer = PlayerService.findActivePlayerByPointView(fromPointView);
                // If either stored point view no longer matches an active player, nothing is shown
                // and the entries stay as they are.
                if (fromPlayer != null && toPlayer != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<b>").append(fromPlayer.get_name()).append("</b>")
                            .append(" going to swap ");
                    // Here the target address comes from the found player, so it is non-null,
                    // unlike the message address checked in processForcedDeal.
                    if (toPlayer.get_address().equals(Constant.gameMethod.getLocalAddress())) {
                        sb.append("your");
                    } else {
                        sb.append("<b>").append(toPlayer.get_name()).append("'s").append("</b>");
                    }
                    sb.append(" property.");
                    final String msg = sb.toString();
                    sb.delete(0, sb.length());
                    Constant.gameMethod.setBtnSign(toPlayer.getIndexPosition(), false, msg);
                    ActionOptionBean aob = new ActionOptionBean(172, msg, toPlayer.getPlayerPointView());
                    Constant.gameMethod.setActionOption(aob.clone());
                    // the local player is the target of the swap
                    if (toPlayer.get_address().equals(Constant.gameMethod.getLocalAddress())) {
                        final List<PlayerCardBean> beanList1 = new ArrayList<PlayerCardBean>();
                        final List<PlayerCardBean> beanList2 = new ArrayList<PlayerCardBean>();
                        PlayerCardBean b1 = PlayerCardService.findPlayerCardByKey(cardKeyFrom);
                        if (b1 != null)
                            beanList1.add((PlayerCardBean) b1.clone());
                        b1 = PlayerCardService.findPlayerCardByKey(cardKeyTo);
                        if (b1 != null)
                            beanList2.add((PlayerCardBean) b1.clone());

                        final int finalCardKeyFrom = cardKeyFrom;
                        final int finalCardKeyTo = cardKeyTo;
                        // The addresses come from the players found by point view, because no
                        // message is available on this path.
                        final String finalFromWhoAddress = fromPlayer.get_address();
                        final String finalToWhoAddress = toPlayer.get_address();

                        JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                        // This is the same response-or-delay decision as in processForcedDeal, so
                        // either entry point leads to one swap call with isIdle false.
                        if (!justSayNoRules.justSayNoActionCard(msg, toPlayer.getIndexPosition(), 3, beanList1, beanList2)) {
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            log.debug("isExist false");
                                            Constant.gameMethod.deleteActionOption(144);
                                            Constant.gameMethod.deleteActionOption(145);
                                            Constant.gameMethod.deleteActionOption(143);
                                            Constant.gameMethod.deleteActionOption(147);
                                            Constant.gameMethod.deleteActionOption(110);
                                            StringBuilder sb = new StringBuilder().append("<b>").append(fromPlayer.get_name()).append("</b>")
                                                    .append(" has swap your property");
                                            String title = sb.toString();
                                            sb.delete(0, sb.length());
                                            Constant.gameMethod.customToast(beanList1, beanList2, null, title, true);
                                            ActionOptionBean actionOptionBean = new ActionOptionBean(134, "NO", 0);
                                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                            // process FORCED_DEAL card
                                            processForcedDealActionCard(finalCardKeyFrom, finalCardKeyTo, finalFromWhoAddress, finalToWhoAddress, false);
                                        }
                                    });
                                }
                            }, 3000);
                        }
                    }
                }
            }
        }
    }

    /**
     * When a forced-deal card is in play (entry 139), completes the swap without user input. It
     * picks a random non-full own position and a random card in it, then a random other player
     * that has a non-full position, a random position of theirs and a random card there. Choices
     * already stored in 144, 143, 145, 146 and 147 are reused when they are still valid. If either
     * side has nothing to offer, it clears the entries and, on the local turn, either cancels the
     * timer when someone has won or moves play on by checking idle and hand cards.
     */
    public void autoSelectionForForcedDeal() {
        if (Constant.gameMethod.getActionOption(139) != null) {
            log.info("<<<*** AUTO ACTION_FORCED_DEAL_CARD ***>>>");
            List<Integer> myPropPositionList = null;
            Player playerLocal = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
            if (playerLocal != null) {
                myPropPositionList = PlayerCardService.findNotFullPropertyPosition(playerLocal.getIndexPosition());
            }
            // The local player must be found and hold at least one non-full position; otherwise
            // the final else below does the teardown.
            if (myPropPositionList != null && myPropPositionList.size() > 0) {
                // The returned values are point views, because each one is resolved with
                // findActivePlayerByPointView below.
                int[] otherPlayers = Constant.gameMethod.getActivePlayersExceptPlayerAddress(playerLocal.get_address());
                log.info("<<<*** otherPlayers ***>>>: " + Arrays.toString(otherPlayers));
                List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
                // This map is keyed by point view and holds each player's non-full positions.
                // Players with none are left out, so the map's size counts the eligible targets.
                SparseArray<List<Integer>> otherPropPositionMap = new SparseArray<>();
                for (int playerPosi : otherPlayersList) {
                    Player oPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                    if (oPlayer != null) {
                        List<Integer> propPositionOther = PlayerCardService.findNotFullPropertyPosition(oPlayer.getIndexPosition());
                        if (propPositionOther != null && propPositionOther.size() > 0) {
                            otherPropPositionMap.put(playerPosi, propPositionOther);
                        }
                    }
                }
                log.info("myPropPositionList.size(): " + myPropPositionList.size());
                log.info("otherPropPositionMap.size(): " + otherPropPositionMap.size());
                // With no eligible target, the card cannot be used, and the same teardown as the
                // other failure paths runs.
                if (otherPropPositionMap.size() < 1) {
                    clearMapForcedDeal();
                    if (Constant.monopolyTableScreen.isYourTurn()) {
                        if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                            Constant.gameMethod.cancelTimer();
                        } else {
                            Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                            HandRules handRules = new HandRules(activity);
                            handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                        }
                    }
                } else {
                    // Shuffling the keys makes array[0] a random eligible target; for example,
                    // keys [2, 4] may shuffle to [4, 2], giving target point view 4.
                    List<Integer> list = new ArrayList<>();
                    for (int i = 0; i < otherPropPositionMap.size(); i++) {
                        list.add(otherPropPositionMap.keyAt(i));
                    }
                    int[] array = Constant.convertIntegers(list);
                    array = Constant.ShuffleArray(array);
                    int[] myPropPositionArray = Constant.convertIntegers(myPropPositionList);
                    int propPositionOwn = Constant.ShuffleArray(myPropPositionArray)[0];
                    List<PlayerCardBean> ownlist = null;
                    List<Integer> propKeys = new ArrayList<Integer>();
                    // All card keys at the chosen own position are collected, and one is picked at
                    // random below when no own key is stored.
                    ownlist = PlayerCardService.findPropertyByPropertyPosition(playerLocal.getIndexPosition(), propPositionOwn);
                    if (ownlist != null && ownlist.size() > 0) {
                        while (!ownlist.isEmpty()) {
                            PlayerCardBean pcb = (PlayerCardBean) ownlist.remove(0).clone();
                            propKeys.add(pcb.getCardKey());
                        }
                    }
                    int fromPlayerView;
                    int fromCardKey;
                    int toPlayerView;
                    int toCardKey;
                    // A stored entry 144 means a manual selection had begun, so its initiator
                    // point view, and its own card key from 143 when set, are kept.
                    Object object = Constant.gameMethod.getActionOption(144);
                    if (object != null) {
                        fromPlayerView = (int) object;
                        Object object1 = Constant.gameMethod.getActionOption(143);
                        if (object1 != null) {
                            fromCardKey = (int) object1;
                        } else {
                            int[] myPropKeyArray = Constant.convertIntegers(propKeys);
                            fromCardKey = Constant.ShuffleArray(myPropKeyArray)[0];
                        }
                        // a stored target that is no longer active invalidates the stored selection
                        boolean isValid = true;
                        int propPositionOther;
                        Object object2 = Constant.gameMethod.getActionOption(145);
                        if (object2 != null) {
                            toPlayerView = (int) object2;
                            Player p = PlayerService.findActivePlayerByPointView(toPlayerView);
                            if (p == null || p.getPlayActive() == 0) {
                                toPlayerView = array[0];
                                isValid = false;
                            }
                        } else {
                            toPlayerView = array[0];
                            isValid = false;
                        }
                        // The stored target position and card key are reused only when the stored
                        // target was still valid; otherwise both are chosen again from the new
                        // target, so the key belongs to that player.
                        Object object3 = Constant.gameMethod.getActionOption(146);
                        if (isValid && object3 != null) {
                            propPositionOther = (int) object3;
                        } else {
                            int[] oPropPositionArray = Constant.convertIntegers(otherPropPositionMap.get(toPlayerView));
                            propPositionOther = Constant.ShuffleArray(oPropPositionArray)[0];
                        }
                        Object object4 = Constant.gameMethod.getActionOption(147);
                        if (isValid && object4 != null) {
                            toCardKey = (int) object4;
                        } else {
                            Player oPlayer = PlayerService.findActivePlayerByPointView(toPlayerView);
                            List<PlayerCardBean> listP = null;
                            List<Integer> opropKeys = null;
                            if (oPlayer != null) {
                                listP = PlayerCardService.findPropertyByPropertyPosition(oPlayer.getIndexPosition(), propPositionOther);
                            }
                            if (listP != null && listP.size() > 0) {
                                opropKeys = new ArrayList<Integer>();
                                while (!listP.isEmpty()) {
                                    opropKeys.add(listP.remove(0).getCardKey());
                                }
                            }
                            int[] opropKeysarray = Constant.convertIntegers(opropKeys);
                            toCardKey = Constant.ShuffleArray(opropKeysarray)[0];
                        }
                    } else {
                        // With no earlier selection, every choice is random and the initiator is
                        // the local player.
                        fromPlayerView = playerLocal.getPlayerPointView();
                        int[] myPropKeyArray = Constant.convertIntegers(propKeys);
                        fromCardKey = Constant.ShuffleArray(myPropKeyArray)[0];
                        toPlayerView = array[0];
                        int[] oPropPositionArray = Constant.convertIntegers(otherPropPositionMap.get(toPlayerView));
                        int propPositionOther = Constant.ShuffleArray(oPropPositionArray)[0];
                        Player oPlayer = PlayerService.findActivePlayerByPointView(toPlayerView);
                        List<PlayerCardBean> listP = null;
                        List<Integer> opropKeys = null;
                        if (oPlayer != null) {
                            listP = PlayerCardService.findPropertyByPropertyPosition(oPlayer.getIndexPosition(), propPositionOther);
                        }
                        if (listP != null && listP.size() > 0) {
                            opropKeys = new ArrayList<Integer>();
                            while (!listP.isEmpty()) {
                                opropKeys.add(listP.remove(0).getCardKey());
                            }
                        }
                        int[] opropKeysarray = Constant.convertIntegers(opropKeys);
                        toCardKey = Constant.ShuffleArray(opropKeysarray)[0];
                    }

                    // A key of 0 counts as no card, so the swap runs only when both keys are
                    // positive. It passes isIdle true, and both addresses are resolved from the
                    // chosen point views.
                    if (fromCardKey > 0 && toCardKey > 0) {
                        ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                        forcedDealRules.processForcedDealActionCard(fromCardKey, toCardKey,
                                PlayerService.findActivePlayerByPointView(fromPlayerView).get_address(),
                                PlayerService.findActivePlayerByPointView(toPlayerView).get_address(), true);
                    } else {
                        // The same teardown as above runs when either side yielded no card key.
                        clearMapForcedDeal();
                        if (Constant.monopolyTableScreen.isYourTurn()) {
                            if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                Constant.gameMethod.cancelTimer();
                            } else {
                                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                HandRules handRules = new HandRules(activity);
                                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                            }
                        }
                    }
                }
            } else {
                clearMapForcedDeal();
                if (Constant.monopolyTableScreen.isYourTurn()) {
                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                        Constant.gameMethod.cancelTimer();
                    } else {
                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                        HandRules handRules = new HandRules(activity);
                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                    }
                }
            }
        }
    }

    /**
     * Action 1 chooses the target player from the map in entry 141 (point view to non-full
     * positions). With exactly one target, it stores that target in 145 and opens dialog 13 with
     * its positions; with several, it opens dialog 12 listing them; with none or no map, it does
     * nothing. Action 2 stores the confirmation mark in 173, cancels the timer and runs
     * AsyncTaskRunner with "110".
     */
    public void processForcedDealPropIndex(int action) {
        switch (action) {
            case 1:
                SparseArray<List<Integer>> otherPropPositionMap = null;
                Object object = Constant.gameMethod.getActionOption(141);
                if (object != null) {
                    otherPropPositionMap = (SparseArray<List<Integer>>) object;
                }
                if (otherPropPositionMap != null && otherPropPositionMap.size() == 1) {
                    // Because the size is exactly 1, this loop stores the single key once.
                    for (int i = 0; i < otherPropPositionMap.size(); i++) {
                        ActionOptionBean actionOptionBean = new ActionOptionBean(145, "", otherPropPositionMap.keyAt(i));
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    }
                    // The just-stored target is read back to fetch its positions for the dialog.
                    int index = (int) Constant.gameMethod.getActionOption(145);
                    List<Integer> propPositionSelected = otherPropPositionMap.get(index);
                    if (propPositionSelected != null && propPositionSelected.size() > 0) {
                        Constant.gameMethod.onCreateDialog(13, propPositionSelected, null, null, false);
                    }
                } else {
                    if (otherPropPositionMap != null && otherPropPositionMap.size() > 1) {
                        List<Integer> otherPlayersList = new ArrayList<>();
                        for (int i = 0; i < otherPropPositionMap.size(); i++) {
                            otherPlayersList.add(otherPropPositionMap.keyAt(i));
                        }
                        log.info("otherPlayersList: " + otherPlayersList.size());
                        Constant.gameMethod.onCreateDialog(12, otherPlayersList, null, null, false);
                    }
                }
                break;
            case 2:
                // Entry 173 marks the swap as confirmed; resumeSelectionForForceDeal stops
                // re-prompting once both 173 and 147 are present.
                ActionOptionBean b = new ActionOptionBean(173, "", 0);
                Constant.gameMethod.setActionOption(b.clone());

                Constant.gameMethod.cancelTimer();
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(String.valueOf(110));
                break;
        }
    }

    /**
     * Restarts the local player's selection from the beginning while entry 139 is set. It first
     * clears 145, 143 and 147 so that choices from an earlier pass are not reused. It returns true
     * whenever 139 is present, even when the card turns out to be unusable and a warning is shown
     * instead.
     */
    public boolean recallSelectionForForceDeal() {
        boolean isResume = false;
        if (Constant.gameMethod.getActionOption(139) != null) {
            isResume = true;
            log.info("<<<*** ACTION_FORCED_DEAL_CARD ***>>>");
            Constant.gameMethod.deleteActionOption(145);
            Constant.gameMethod.deleteActionOption(143);
            Constant.gameMethod.deleteActionOption(147);

            List<Integer> myPropPositionList = null;
            boolean isValid = true;
            Player playerLocal = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
            if (playerLocal != null) {
                myPropPositionList = PlayerCardService.findNotFullPropertyPosition(playerLocal.getIndexPosition());
            }
            if (myPropPositionList != null && myPropPositionList.size() > 0) {
                log.info("myPropPositionList.size(): " + myPropPositionList.size());
                Object object = Constant.gameMethod.getActionOption(141);
                // A missing entry 141 means no other player has a non-full position, so the card
                // cannot be used; everything is cleared and a warning dialog is shown.
                if (object == null) {
                    clearMapForcedDeal();
                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                    Constant.monopolyTableScreen.setDialogMessage("This action card can not be used, there is no non-full set of property available in other players!");
                    Constant.gameMethod.onCreateDialog(activity, 2, null);
                    isValid = false;
                }
            } else {
                clearMapForcedDeal();
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage("This action card can not be used. There is no non-full set of property available!");
                Constant.gameMethod.onCreateDialog(activity, 2, null);
                isValid = false;
            }

            if (isValid) {
                Constant.monopolyTableScreen.setConfirmationCode(4);
                if (myPropPositionList.size() > 0) {
                    if (myPropPositionList.size() == 1) {
                        // a single own property position is selected without a dialog
                        ActionOptionBean actionOptionBean = new ActionOptionBean(142, "", myPropPositionList.get(0));
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        // This calls the int overload, action 1, which collects the card keys at
                        // the stored position.
                        processForcedDeal(1);
                    } else {
                        Constant.gameMethod.onCreateDialog(10, myPropPositionList, null, null, false);
                    }
                }
                // After prompting, the idle check runs again and the in-progress preference is
                // cleared.
                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                Constant.gameMethod.setPrefInProgress(false);
            }
        }
        return isResume;
    }

    /**
     * Re-enters the selection only while a card is in play and the target card (147) or the
     * confirmation mark (173) is missing. For example, with 147 set but 173 absent, recall runs
     * and clears 147 so the choice is made again.
     */
    public boolean resumeSelectionForForceDeal() {
        boolean isResume = false;
        Object btnConfObject = Constant.gameMethod.getActionOption(173);
        if (Constant.gameMethod.getActionOption(139) != null && (Constant.gameMethod.getActionOption(147) == null || btnConfObject == null)) {
            isResume = recallSelectionForForceDeal();
        }
        return isResume;
    }

    /**
     * Steps through the local player's selection. Action 1 expects the own position in 142 and
     * collects its card keys: a single key is stored in 143 and leads straight to the target
     * choice, while several open dialog 11. Action 2 expects the target in 145 and its position in
     * 146 and collects that player's keys: a single key is stored in 147 and leads to confirmation
     * dialog 19, while several open dialog 14. The casts require those entries to be present.
     */
    public void processForcedDeal(int action) {
        List<PlayerCardBean> list = null;
        List<Integer> propKeys = null;
        switch (action) {
            case 1:
                //1. select your property position
                int propPositionOwn = (int) Constant.gameMethod.getActionOption(142);
                Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                if (player != null) {
                    list = PlayerCardService.findPropertyByPropertyPosition(player.getIndexPosition(), propPositionOwn);
                }
                if (list != null && list.size() > 0) {
                    propKeys = new ArrayList<>();
                    // Draining the list while collecting keys leaves the returned list empty, and
                    // each key is logged as it is taken.
                    while (!list.isEmpty()) {
                        PlayerCardBean pcb = (PlayerCardBean) list.remove(0).clone();
                        propKeys.add(pcb.getCardKey());
                        log.info("<<<++++ Forced deal OWN Prop key ++++>>> " + pcb.getCardKey());
                    }
                }
                //2. select your property
                if (propKeys != null && propKeys.size() > 0) {
                    if (propKeys.size() == 1) {
                        // a single property is selected without a dialog
                        ActionOptionBean actionOptionBean = new ActionOptionBean(143, "", propKeys.get(0));
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        processForcedDealPropIndex(1);
                    } else {
                        Constant.gameMethod.onCreateDialog(11, propKeys, null, null, false);
                    }
                }
                break;
            case 2:
                //1. select other player id from where to take the property
                int otherPlayer = (int) Constant.gameMethod.getActionOption(145);
                //2. select other property position
                int propPositionOther = (int) Constant.gameMethod.getActionOption(146);
                // A target that is no longer active yields no list, so no dialog opens.
                Player oPlayer = PlayerService.findActivePlayerByPointView(otherPlayer);
                if (oPlayer != null) {
                    list = PlayerCardService.findPropertyByPropertyPosition(oPlayer.getIndexPosition(), propPositionOther);
                }
                if (list != null && list.size() > 0) {
                    propKeys = new ArrayList<>();
                    while (!list.isEmpty()) {
                        propKeys.add(list.remove(0).getCardKey());
                    }
                }
                //3. select other property to take
                if (propKeys != null && propKeys.size() > 0) {
                    // Entry 139 holds the PlayerCardBean of the forced-deal card being played, and
                    // a clone of it is passed to the dialog.
                    PlayerCardBean pCard = (PlayerCardBean) Constant.gameMethod.getActionOption(139);
                    if (propKeys.size() == 1) {
                        // a single property is selected without a dialog
                        ActionOptionBean actionOptionBean = new ActionOptionBean(147, "", propKeys.get(0));
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        // Confirmation code 4 is set before the confirmation dialog, the same
                        // value recallSelectionForForceDeal sets.
                        Constant.monopolyTableScreen.setConfirmationCode(4);
                        Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                    } else {
                        Constant.gameMethod.onCreateDialog(14, propKeys, (PlayerCardBean) pCard.clone(), null, false);
                    }
                }
                break;
        }
    }

    /**
     * Delegates the swap to SlyDealRules with its last flag true. The argument order depends on
     * the local side, so the first key and address always belong to the other player and the
     * second to the local player. When neither address is local, nothing happens.
     * fromPlayerAddress must not be null, because equals is called on it.
     */
    void processForcedDealActionCard(int cardKeyFrom, int cardKeyTo, String fromPlayerAddress, String toPlayerAddress, boolean isIdle) {
        log.info("processForcedDealActionCard");
        SlyDealRules slyDealRules = new SlyDealRules(activity);
        if (fromPlayerAddress.equals(Constant.gameMethod.getLocalAddress())) {
            log.info("fromPlayerAddress " + fromPlayerAddress);
            slyDealRules.processSlyDealActionCard(cardKeyTo, cardKeyFrom, toPlayerAddress, fromPlayerAddress, isIdle, true);
        } else if (toPlayerAddress.equals(Constant.gameMethod.getLocalAddress())) {
            log.info("toPlayerAddress " + toPlayerAddress);
            slyDealRules.processSlyDealActionCard(cardKeyFrom, cardKeyTo, fromPlayerAddress, toPlayerAddress, isIdle, true);
        }
    }
}
