/*
 * Carries out the card action whose messages read "going to steal" and "has stolen your property":
 * choosing another player's property card, sending the choice, and moving the card on each device.
 * All steps share state through the integer-keyed action option store in Constant.gameMethod:
 * selection writes options 126 (player point view), 127 (property position), 130 (card key) and
 * 173, and later steps read them back, so clearMapSlyDeal has to run when the action ends or an
 * old choice leaks into the next one. On the choosing device, recallSelectionForSlyDeal,
 * processSlyDeal() and processSlyDealIndex open dialogs in turn and end by running task 108, while
 * autoSelectionForSlyDeal picks at random and calls processSlyDealActionCard directly. On a
 * receiving device, processSlyDeal(JSONArray) records the incoming move in options, and
 * resumeSlyDeal replays it from those options. processSlyDeal(JSONArray) and resumeSlyDeal lock on
 * the application context around their work.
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

public class SlyDealRules {

    private static Logger log = LoggerFactory.getLogger(SlyDealRules.class);
    /**
     * Used as the lock object (via its application context), to post work to the UI thread, and to
     * build the other rules objects and task runners.
     */
    private AppCompatActivity activity;

    public SlyDealRules(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Removes every option this action writes, so a later action starts with no player, position
     * or key already chosen.
     */
    public void clearMapSlyDeal() {
        // Options 135, 136 and 110 are removed only while option 124 still exists, so this check
        // has to come before 124 is deleted below; if the order were swapped, those three would
        // never be removed here.
        if (Constant.gameMethod.getActionOption(124) != null) {
            Constant.gameMethod.deleteActionOption(135);
            Constant.gameMethod.deleteActionOption(136);
            Constant.gameMethod.deleteActionOption(110);
        }
        Constant.gameMethod.deleteActionOption(124);
        Constant.gameMethod.deleteActionOption(125);
        Constant.gameMethod.deleteActionOption(126);
        Constant.gameMethod.deleteActionOption(127);
        Constant.gameMethod.deleteActionOption(130);
        Constant.gameMethod.deleteActionOption(155);
        Constant.gameMethod.deleteActionOption(173);
    }

    /**
     * Applies an incoming move: reads the mover, the target, the card key and the move count from
     * the tokens, records them as options, and on the target's device offers a counter card before
     * moving the card after a delay. Returns false when a token fails to parse or when either
     * player cannot be found, though the options below are written in both cases.
     */
    public boolean processSlyDeal(JSONArray tokensArray) {
        // resumeSlyDeal takes the same lock, so the two never interleave their reads and writes of
        // the option store; the timer callback runs later, outside this lock.
        synchronized (activity.getApplicationContext()) {
            boolean isValid = true;
            log.debug("processSlyDeal");
            String fromWhoAddress = null;
            String toWhoAddress = null;
            // Stays 0 if no token carries "sync_key", and that 0 is then stored as option 130.
            int cardKey = 0;
            String updateCount = null;
            int i = 0;
            try {
                // A token can carry any of the four keys, and a later token overwrites a value set
                // by an earlier one; a JSONException stops the loop but keeps the values already
                // read.
                for (; i < tokensArray.length(); i++) {
                    JSONObject jobj = tokensArray.getJSONObject(i);
                    if (jobj.has("sync_c_act")) {
                        updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);
                    }
                    if (jobj.has("sync_who")) {
                        fromWhoAddress = Constant.gameMethod.handleUpdateAddress(jobj);
                    }
                    if (jobj.has("sync_who_pay")) {
                        // A new PaymentRules is built for each token that names who pays; only its
                        // returned address is kept.
                        PaymentRules paymentRules = new PaymentRules(activity);
                        toWhoAddress = paymentRules.handleActionWhoPay(jobj);
                    }
                    if (jobj.has("sync_key")) {
                        cardKey = Constant.gameMethod.handleCardKey(jobj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isValid = false;
            }
            // The turn counter is updated only when the token set named both the mover and a
            // count; option 100 is replaced with the parsed count and the table label shows "Move:
            // <count>".
            if (fromWhoAddress != null && updateCount != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Move: ").append(updateCount);
                // The previous holder of option 100 is read only so it can be logged.
                ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);
                if (bean != null) {
                    log.info("who turn now " + bean.getActionValue() + " update turn count " + fromWhoAddress);
                }
                ActionOptionBean bean1 =
                        new ActionOptionBean(100, fromWhoAddress, Integer.parseInt(updateCount));
                Constant.gameMethod.setActionOption(bean1.clone());
                Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
                sb.delete(0, sb.length());
            }
            // Option 155 holds the mover's address, even when it is null; resumeSlyDeal reads it
            // back as a String.
            ActionOptionBean actionOptionBean =
                    new ActionOptionBean(155,
                            fromWhoAddress, 0);
            Constant.gameMethod.setActionOption(actionOptionBean.clone());
            Player selectedPlayer = PlayerService.findPlayer(toWhoAddress);
            // Option 126 stores the target's point view rather than its address, which is why
            // resumeSlyDeal resolves the target with findActivePlayerByPointView.
            if (selectedPlayer != null) {
                ActionOptionBean actionOptionBean1 =
                        new ActionOptionBean(126,
                                "", selectedPlayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(actionOptionBean1.clone());
            }
            ActionOptionBean actionOptionBean1 =
                    new ActionOptionBean(130, "", cardKey);
            Constant.gameMethod.setActionOption(actionOptionBean1.clone());
            // Option 110 set to 4 marks the move as pending: resumeSlyDeal acts only when it reads
            // 4 here, and the timer callback deletes it once the card has moved.
            ActionOptionBean actionOptionBean2 =
                    new ActionOptionBean(110, "",
                            4);
            Constant.gameMethod.setActionOption(actionOptionBean2.clone());
            // Looks up the same target as selectedPlayer above, this time together with the mover,
            // because the message needs both names.
            Player toPlayer = PlayerService.findPlayer(toWhoAddress);
            Player fromPlayer = PlayerService.findPlayer(fromWhoAddress);
            // If either player is missing, nothing is shown and the method returns false, but
            // options 155, 130 and 110 stay set.
            if (fromPlayer != null && toPlayer != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<b>").append(fromPlayer.get_name()).append("</b>")
                        .append(" going to steal ");
                // On the target's own device the message reads "your property"; on every other
                // device it shows the target's name in bold tags, e.g. "<b>A</b> going to steal
                // <b>B's</b> property.".
                if (toWhoAddress != null && toWhoAddress
                        .equals(Constant.gameMethod.getLocalAddress())) {
                    sb.append("your");
                } else {
                    sb.append("<b>").append(toPlayer.get_name()).append("'s").append("</b>");
                }
                sb.append(" property.");
                String msg = sb.toString();
                sb.delete(0, sb.length());
                Constant.gameMethod.setBtnSign(toPlayer.getIndexPosition(), false, msg);
                // Option 172 keeps the message together with the target's point view.
                ActionOptionBean aob = new ActionOptionBean(172,
                        msg, toPlayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(aob.clone());
                // Only the target's device runs the counter-card check and the timed move; other
                // devices stop after updating the sign and the options.
                if (toWhoAddress != null && toWhoAddress
                        .equals(Constant.gameMethod.getLocalAddress())) {
                    log.debug("toWhoAddress " + toWhoAddress);
                    final PlayerCardBean existPcb =
                            PlayerCardService.findPlayerCardByKey(cardKey);
                    if (existPcb != null) {
                        // The mover's address is set on the found card before it is cloned into
                        // beanList1, so the copy shown in the toast carries it.
                        existPcb.setPayFromPlayerAddress(fromWhoAddress);
                        final List<PlayerCardBean> beanList1 = new ArrayList<>();
                        beanList1.add((PlayerCardBean) existPcb.clone());
                        JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                        // When this returns true, nothing more happens here and the pending
                        // options stay set; when it returns false, the move is scheduled.
                        if (!justSayNoRules
                                .justSayNoActionCard(msg, toPlayer.getIndexPosition(),
                                        3, beanList1, null)) {
                            // The move runs once after 3000 ms. The timer cancels itself inside
                            // run so its thread does not linger, and the view work is posted with
                            // runOnUiThread because Timer callbacks do not run on the UI thread.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("<b>").append(fromPlayer.get_name())
                                                    .append("</b>")
                                                    .append(" has stolen your property");
                                            String title = sb.toString();
                                            sb.delete(0, sb.length());
                                            Constant.gameMethod
                                                    .customToast(beanList1, null, null, title,
                                                            true);
                                            // The card is refreshed off the target's table, since
                                            // the target is the player losing it.
                                            int positionFromAddress =
                                                    toPlayer.getIndexPosition();
                                            PropertyRules propertyRules =
                                                    new PropertyRules(activity);
                                            propertyRules.refreshMovedPropByKey(
                                                    positionFromAddress,
                                                    (PlayerCardBean) existPcb.clone());
                                            // Deleting options 155, 126, 130 and 110 ends the
                                            // pending state, so a later resumeSlyDeal call finds
                                            // no 110 and does not replay this move.
                                            Constant.gameMethod
                                                    .deleteActionOption(155);
                                            Constant.gameMethod.deleteActionOption(
                                                    126);
                                            Constant.gameMethod.deleteActionOption(
                                                    130);
                                            Constant.gameMethod.deleteActionOption(
                                                    110);
                                            // Option 134 is set to "NO" before task 109 is
                                            // started.
                                            ActionOptionBean actionOptionBean =
                                                    new ActionOptionBean(
                                                            134, "NO", 0);
                                            Constant.gameMethod
                                                    .setActionOption(actionOptionBean.clone());
                                            AsyncTaskRunner runner =
                                                    new AsyncTaskRunner(activity);
                                            runner.execute(
                                                    new String[]{String.valueOf(109)});
                                        }
                                    });
                                }
                            }, 3000L);
                        }
                    }
                }
            } else {
                isValid = false;
            }
            return isValid;
        }
    }

    /**
     * Replays the target-side part of processSlyDeal from the stored options 155, 126 and 130
     * while option 110 equals 4. Unlike processSlyDeal, it needs a card key above 0, resolves the
     * target only among active players by point view, and writes neither option 155 nor options
     * 126, 130, 110 or 172.
     */
    public void resumeSlyDeal() {
        synchronized (activity.getApplicationContext()) {
            String fromWhoAddress = null;
            String toWhoAddress = null;
            int cardKey = 0;
            Object eventObject =
                    Constant.gameMethod.getActionOption(110);
            if (eventObject != null) {
                // Option 110 is expected to hold an Integer; another type would throw a
                // ClassCastException at this cast.
                if ((Integer) eventObject == 4) {
                    log.debug("resumeSlyDeal");
                    Player selectedPlayer = null;
                    Object fromWhoObject =
                            Constant.gameMethod.getActionOption(155);
                    if (fromWhoObject != null) {
                        fromWhoAddress = (String) fromWhoObject;
                    }
                    Object toWhoObject =
                            Constant.gameMethod.getActionOption(126);
                    if (toWhoObject != null) {
                        selectedPlayer =
                                PlayerService.findActivePlayerByPointView((Integer) toWhoObject);
                        if (selectedPlayer != null) {
                            toWhoAddress = selectedPlayer.get_address();
                        }
                    }
                    Object keyObject =
                            Constant.gameMethod.getActionOption(130);
                    if (keyObject != null) {
                        cardKey = (Integer) keyObject;
                    }
                    // toWhoAddress is set only when selectedPlayer was found, so selectedPlayer is
                    // not null past this check.
                    if (fromWhoAddress != null && toWhoAddress != null
                            && cardKey > 0) {
                        // The target is cloned, and the clone is the one the delayed callback
                        // later reads.
                        Player toPlayer = (Player) selectedPlayer.clone();
                        Player fromPlayer = PlayerService.findPlayer(fromWhoAddress);
                        if (fromPlayer != null && toPlayer != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(fromPlayer.get_name()).append("</b>")
                                    .append(" going to steal ");
                            if (toWhoAddress.equals(Constant.gameMethod.getLocalAddress())) {
                                sb.append("your");
                            } else {
                                sb.append("<b>").append(toPlayer.get_name()).append("'s")
                                        .append("</b>");
                            }
                            sb.append(" property.");
                            String msg = sb.toString();
                            sb.delete(0, sb.length());
                            Constant.gameMethod
                                    .setBtnSign(toPlayer.getIndexPosition(), false, msg);
                            // As in processSlyDeal, only the target's own device checks for a
                            // counter card and moves the card.
                            if (toWhoAddress.equals(Constant.gameMethod.getLocalAddress())) {
                                log.debug("toWhoAddress " + toWhoAddress);
                                final PlayerCardBean existPcb =
                                        PlayerCardService.findPlayerCardByKey(cardKey);
                                if (existPcb != null) {
                                    existPcb.setPayFromPlayerAddress(fromWhoAddress);
                                    final List<PlayerCardBean> beanList1 = new ArrayList<>();
                                    beanList1.add((PlayerCardBean) existPcb.clone());
                                    JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                                    // A true result leaves option 110 at 4, so a later resume call
                                    // repeats this check.
                                    boolean isExist = justSayNoRules
                                            .justSayNoActionCard(msg, toPlayer.getIndexPosition(),
                                                    3, beanList1,
                                                    null);
                                    if (!isExist) {
                                        // Same single-shot 3000 ms delay and UI-thread hop as in
                                        // processSlyDeal.
                                        final Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("<b>").append(fromPlayer.get_name())
                                                                .append("</b>")
                                                                .append(" has stolen your property");
                                                        String title = sb.toString();
                                                        sb.delete(0, sb.length());
                                                        Constant.gameMethod
                                                                .customToast(beanList1, null, null,
                                                                        title, true);
                                                        int positionFromAddress =
                                                                toPlayer.getIndexPosition();
                                                        PropertyRules propertyRules =
                                                                new PropertyRules(activity);
                                                        propertyRules.refreshMovedPropByKey(
                                                                positionFromAddress,
                                                                (PlayerCardBean) existPcb.clone());
                                                        // Deleting 110 together with the other three options
                                                        // stops this method from running the move again.
                                                        Constant.gameMethod
                                                                .deleteActionOption(155);
                                                        Constant.gameMethod.deleteActionOption(
                                                                126);
                                                        Constant.gameMethod.deleteActionOption(
                                                                130);
                                                        Constant.gameMethod.deleteActionOption(
                                                                110);
                                                        ActionOptionBean actionOptionBean =
                                                                new ActionOptionBean(
                                                                        134,
                                                                        "NO", 0);
                                                        Constant.gameMethod
                                                                .setActionOption(
                                                                        actionOptionBean.clone());
                                                        AsyncTaskRunner runner =
                                                                new AsyncTaskRunner(activity);
                                                        runner.execute(
                                                                new String[]{String.valueOf(
                                                                        109)});
                                                    }
                                                });
                                            }
                                        }, 3000L);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a target, a property position and a card with no dialog, but only while option 124
     * exists. It reuses the stored choices in 126, 127 and 130 when the stored player is still
     * active, and otherwise picks each one at random from the other players' not-full property
     * sets.
     */
    public void autoSelectionForSlyDeal() {
        if (Constant.gameMethod.getActionOption(124) != null) {
            log.info("<<<*** AUTO ACTION_SLY_DEAL_CARD ***>>>");
            // Point views of all active players other than the local one.
            int[] otherPlayers = Constant.gameMethod
                    .getActivePlayersExceptPlayerAddress(
                            Constant.gameMethod.getLocalAddress());
            log.info("<<<*** otherPlayers ***>>>: " + Arrays.toString(otherPlayers));
            List<Integer> otherPlayersList =
                    Constant.intArrayAsList(otherPlayers);
            SparseArray<List<Integer>> playerPropPositionMap = new SparseArray<>();
            for (int playerPosi : otherPlayersList) {
                Player player =
                        PlayerService.findActivePlayerByPointView(playerPosi);
                if (player != null) {
                    List<Integer> propPositionSelected =
                            PlayerCardService
                                    .findNotFullPropertyPosition(player.getIndexPosition());
                    // A player with no not-full property position is left out, so every key in the
                    // map has at least one position to pick from.
                    if (propPositionSelected != null && propPositionSelected.size() > 0) {
                        playerPropPositionMap.put(playerPosi, propPositionSelected);
                    }
                }
            }
            log.info("playerPropPositionMap.size(): " + playerPropPositionMap.size());
            // No candidate at all: the action is cleared, and if it is the local player's turn,
            // the timer is cancelled when a winner exists, or else play goes on through checkIdle
            // and checkHandCards.
            if (playerPropPositionMap.size() < 1) {
                SlyDealRules slyDealRules = new SlyDealRules(activity);
                slyDealRules.clearMapSlyDeal();
                if (Constant.monopolyTableScreen.isYourTurn()) {
                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                        Constant.gameMethod.cancelTimer();
                    } else {
                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                        HandRules handRules = new HandRules(activity);
                        handRules
                                .checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                    }
                }
            } else {
                // The map's keys are shuffled, and array[0] becomes the random fallback target.
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < playerPropPositionMap.size(); i++) {
                    list.add(playerPropPositionMap.keyAt(i));
                }
                int[] array = Constant.ShuffleArray(Constant.convertIntegers(list));
                Object object =
                        Constant.gameMethod.getActionOption(126);
                int toPlayerView;
                int propPositionOther;
                int toCardKey;
                // A stored player is kept only if it is still found and its playActive is not 0.
                // Example: with option 126 = 2 and the player at view 2 inactive, the target
                // becomes array[0] (say 3), isValid turns false, and the stored 127 and 130 are
                // ignored, so the position and card come from player 3.
                if (object != null) {
                    boolean isValid = true;
                    toPlayerView = (Integer) object;
                    Player p = PlayerService.findActivePlayerByPointView(toPlayerView);
                    if (p != null) {
                        if (p.getPlayActive() == 0) {
                            toPlayerView = array[0];
                            isValid = false;
                        }
                    } else {
                        toPlayerView = array[0];
                        isValid = false;
                    }
                    // The stored position is used only when the stored player was kept, so the
                    // position always belongs to the chosen player.
                    object = Constant.gameMethod.getActionOption(127);
                    if (isValid && object != null) {
                        propPositionOther = (Integer) object;
                    } else {
                        // Random position taken from the chosen player's not-full positions in the
                        // map.
                        propPositionOther = Constant.ShuffleArray(
                                Constant.convertIntegers(playerPropPositionMap.get(toPlayerView)))[0];
                    }
                    object = Constant.gameMethod.getActionOption(130);
                    if (isValid && object != null) {
                        toCardKey = (Integer) object;
                    } else {
                        // A card key is picked at random from the cards at the chosen position, so
                        // the key matches the chosen player and position.
                        Player oPlayer =
                                PlayerService.findActivePlayerByPointView(toPlayerView);
                        List<PlayerCardBean> listP = null;
                        List<Integer> opropKeys = null;
                        if (oPlayer != null) {
                            listP = PlayerCardService
                                    .findPropertyByPropertyPosition(oPlayer.getIndexPosition(),
                                            propPositionOther);
                        }
                        if (listP != null && listP.size() > 0) {
                            opropKeys = new ArrayList<>();
                            // Copies each card's key at that position into opropKeys.
                            while (!listP.isEmpty()) {
                                opropKeys.add(listP.remove(0).getCardKey());
                            }
                        }
                        toCardKey = Constant.ShuffleArray(Constant.convertIntegers(opropKeys))[0];
                    }
                } else {
                    // No stored player: all three choices are made at random, in order target,
                    // position, card.
                    toPlayerView = array[0];
                    propPositionOther = Constant.ShuffleArray(
                            Constant.convertIntegers(playerPropPositionMap.get(toPlayerView)))[0];
                    Player oPlayer = PlayerService.findActivePlayerByPointView(toPlayerView);
                    List<PlayerCardBean> listP = null;
                    List<Integer> opropKeys = null;
                    if (oPlayer != null) {
                        listP = PlayerCardService
                                .findPropertyByPropertyPosition(oPlayer.getIndexPosition(),
                                        propPositionOther);
                    }
                    if (listP != null && listP.size() > 0) {
                        opropKeys = new ArrayList<>();
                        while (!listP.isEmpty()) {
                            opropKeys.add(listP.remove(0).getCardKey());
                        }
                    }
                    toCardKey = Constant.ShuffleArray(Constant.convertIntegers(opropKeys))[0];
                }
                // A key of 0 means nothing could be picked. The sly deal options are cleared
                // and the turn goes on as in the empty case above.
                if (toPlayerView > 0 && toCardKey > 0) {
                    // The card comes from the chosen player and goes to the local player; isIdle
                    // is true, so processSlyDealActionCard takes its no-dialog path, and cardKeyTo
                    // 0 is unused because isForcedDeal is false.
                    this.processSlyDealActionCard(toCardKey, 0,
                            PlayerService.findActivePlayerByPointView(toPlayerView).get_address(),
                            Constant.gameMethod.getLocalAddress(),
                            true, false);
                } else {
                    SlyDealRules slyDealRules = new SlyDealRules(activity);
                    slyDealRules.clearMapSlyDeal();
                    if (Constant.monopolyTableScreen.isYourTurn()) {
                        if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                            Constant.gameMethod.cancelTimer();
                        } else {
                            Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                            HandRules handRules = new HandRules(activity);
                            handRules
                                    .checkHandCards(Constant.gameMethod.checkEndAction(), 1,
                                            false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the chosen card: it reads the stored card from option 124 and the target's point view
     * from option 126 (both must be present or the casts fail), sets the local address as payTo
     * and the target's address as payFrom, then starts task 108 with the card's JSON and cardKey.
     */
    public void processSlyDealIndex(int cardKey) {
        PlayerCardBean slyDealCard =
                (PlayerCardBean) Constant.gameMethod.getActionOption(124);
        // payTo is set before the target is checked, so it is set even when the method ends with
        // "player is null".
        slyDealCard.setPayToPlayerAddress(Constant.gameMethod.getLocalAddress());
        Player player = PlayerService.findActivePlayerByPointView((Integer) Constant.gameMethod.getActionOption(126));
        if (player != null) {
            // Option 173 marks that the choice was sent; once both 173 and 130 exist,
            // resumeSelectionForSlyDeal stops reopening the selection.
            ActionOptionBean b = new ActionOptionBean(173, "", 0);
            Constant.gameMethod.setActionOption(b.clone());
            slyDealCard.setPayFromPlayerAddress(player.get_address());
            // The running timer is cancelled before the task starts.
            Constant.gameMethod.cancelTimer();
            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
            runner.execute(new String[]{String.valueOf(108),
                    Constant.monopolyTableScreen.getGson().toJson(slyDealCard),
                    String.valueOf(cardKey)});
        } else {
            log.error("player is null");
        }
    }

    /**
     * Restarts the selection at the choice of player: it clears the stored player (126) and card
     * (130), then opens the dialog that fits the candidates in option 125. It returns true
     * whenever option 124 exists, including the case where only a warning is shown.
     */
    public boolean recallSelectionForSlyDeal() {
        boolean isResume = false;
        Object object =
                Constant.gameMethod.getActionOption(124);
        if (object != null) {
            isResume = true;
            log.info("<<<*** ACTION_SLY_DEAL_CARD ***>>>");
            Constant.gameMethod.deleteActionOption(126);
            Constant.gameMethod.deleteActionOption(130);
            PlayerCardBean slyDealCard = (PlayerCardBean) object;
            // Option 125 must hold a SparseArray from point view to positions; if it were null,
            // the size() call below would throw.
            SparseArray<List<Integer>> playerPropPositionMap =
                    (SparseArray<List<Integer>>) Constant.gameMethod
                            .getActionOption(125);
            boolean isValid = true;
            log.info("playerPropPositionMap.size(): " + playerPropPositionMap.size());
            // No candidate: the action is cleared and warning dialog 2 is shown, and checkIdle and
            // setPrefInProgress below are skipped.
            if (playerPropPositionMap.size() == 0) {
                SlyDealRules slyDealRules = new SlyDealRules(activity);
                slyDealRules.clearMapSlyDeal();
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage("This action card can not be used there is no non-full set of property available in other players!");
                Constant.gameMethod.onCreateDialog(activity, 2, null);
                isValid = false;
            }
            if (isValid) {
                // With exactly one candidate, the player is chosen without asking: the loop runs
                // once and stores that key as 126, which is then read back to find the positions
                // for dialog 7.
                if (playerPropPositionMap.size() == 1) {
                    for (int i = 0; i < playerPropPositionMap.size(); i++) {
                        ActionOptionBean actionOptionBean =
                                new ActionOptionBean(126,
                                        "", playerPropPositionMap.keyAt(i));
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    }
                    int index =
                            (Integer) Constant.gameMethod.getActionOption(126);
                    List<Integer> propPosSelected = playerPropPositionMap.get(index);
                    if (propPosSelected != null && propPosSelected.size() > 0) {
                        Constant.gameMethod.onCreateDialog(
                                7, propPosSelected,
                                (PlayerCardBean) slyDealCard.clone(), null, false);
                    }
                } else if (playerPropPositionMap.size() > 1) {
                    List<Integer> list = new ArrayList<>();
                    for (int i = 0; i < playerPropPositionMap.size(); i++) {
                        list.add(playerPropPositionMap.keyAt(i));
                    }
                    log.info("otherPlayersList: " + list.size());
                    Constant.monopolyTableScreen
                            .setConfirmationCode(3);
                    Constant.gameMethod.onCreateDialog(
                            6, list,
                            (PlayerCardBean) slyDealCard.clone(), null, false);
                }
                // Runs after either dialog is opened, but not after the warning case.
                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                Constant.gameMethod.setPrefInProgress(false);
            }
        }
        return isResume;
    }

    /**
     * Reopens the selection while option 124 exists and the choice is unfinished, meaning either
     * option 130 or option 173 is missing. Example: 124 and 130 set but 173 not yet set gives a
     * call to recallSelectionForSlyDeal, while 124, 130 and 173 all set returns false with no
     * change.
     */
    public boolean resumeSelectionForSlyDeal() {
        boolean isResume = false;
        Object object =
                Constant.gameMethod.getActionOption(124);
        Object objectSelectedKey =
                Constant.gameMethod.getActionOption(130);
        Object btnConfObject =
                Constant.gameMethod.getActionOption(173);
        if (object != null) {
            if (objectSelectedKey == null || btnConfObject == null) {
                isResume = recallSelectionForSlyDeal();
            }
        }
        return isResume;
    }

    /**
     * The step after a player (126) and a position (127) are chosen: it lists the card keys at
     * that position on the player's table. Options 124, 126 and 127 must all be present, because
     * their casts and unboxing fail on null.
     */
    public void processSlyDeal() {
        PlayerCardBean pCard =
                (PlayerCardBean) Constant.gameMethod.getActionOption(124);
        int propPosition =
                (Integer) Constant.gameMethod.getActionOption(127);
        int playerPosition =
                (Integer) Constant.gameMethod.getActionOption(126);
        Player player = PlayerService.findActivePlayerByPointView(playerPosition);
        if (player != null) {
            log.info("propPosition: " + propPosition + " playerPosition: " + playerPosition);
            log.info("IndexPosition: " + player.getIndexPosition());
            List<PlayerCardBean> list =
                    PlayerCardService
                            .findPropertyByPropertyPosition(player.getIndexPosition(),
                                    propPosition);
            List<Integer> propKeys = null;
            // Copies each card's key at that position into propKeys.
            if (list != null && list.size() > 0) {
                propKeys = new ArrayList<>();
                while (!list.isEmpty()) {
                    propKeys.add(list.remove(0).getCardKey());
                }
            }
            // When the position has no cards, no dialog opens and nothing is stored.
            if (propKeys != null && propKeys.size() > 0) {
                // A single card needs no choice: its key is stored as 130 and confirmation dialog
                // 19 opens; with several cards, dialog 8 lists the keys to pick from.
                if (propKeys.size() == 1) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(130, "", propKeys.get(0));
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    Constant.monopolyTableScreen
                            .setConfirmationCode(3);
                    Constant.gameMethod.onCreateDialog(
                            19, null,
                            (PlayerCardBean) pCard.clone(), null, false);
                } else {
                    Constant.gameMethod.onCreateDialog(
                            8, propKeys,
                            (PlayerCardBean) pCard.clone(), null, false);
                }
            }
        }
    }

    /**
     * Moves the card from fromPlayerAddress's table to toPlayerAddress, then starts a follow-up
     * task picked by the card's type and type key, and finally clears this action's options. The
     * isIdle path matches the dialog path except for cards with type 5 and type key 8, where it
     * picks the first not-full position itself instead of opening dialog 4.
     */
    void processSlyDealActionCard(int cardKeyFrom,
                                  int cardKeyTo,
                                  String fromPlayerAddress,
                                  String toPlayerAddress,
                                  boolean isIdle,
                                  boolean isForcedDeal) {
        log.info("processSlyDealActionCard");
        Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
        // The card has to exist, because existPcb is used in every branch below.
        PlayerCardBean existPcb =
                PlayerCardService.findPlayerCardByKey(cardKeyFrom);
        Player playerTo = PlayerService.findPlayer(toPlayerAddress);
        Player playerFrom = PlayerService.findPlayer(fromPlayerAddress);
        PropertyRules propertyRules = new PropertyRules(activity);
        // Only a clone is refreshed off the giver's table; the addresses set later go on existPcb
        // itself.
        if (playerFrom != null) {
            log.info("playerFrom cardKeyFrom " + cardKeyFrom
                    + " playerFrom.get_name() " + playerFrom.get_name() + " fromPlayerAddress "
                    + fromPlayerAddress);
            propertyRules.refreshMovedPropByKey(playerFrom.getIndexPosition(),
                    (PlayerCardBean) existPcb.clone());
        }
        // In a forced deal, cardKeyTo is also refreshed off the receiver's table;
        // autoSelectionForSlyDeal passes false, so there this block is skipped.
        if (isForcedDeal) {
            PlayerCardBean cardBean = PlayerCardService.findPlayerCardByKey(cardKeyTo);
            log.info("cardKeyTo " + cardKeyTo + " toPlayerAddress " + toPlayerAddress);
            if (playerTo != null) {
                propertyRules
                        .refreshMovedPropByKey(playerTo.getIndexPosition(),
                                (PlayerCardBean) cardBean.clone());
            }
        }
        if (!isIdle) {
            // For type 5 with type key 8, dialog 4 lets the receiver pick one of their not-full
            // positions; if there is none, the card is sent with task 102 and the receiver's
            // address instead.
            if (existPcb.getCardType() == 5 && existPcb.getCardTypeKey() == 8) {
                existPcb.setPayFromPlayerAddress(fromPlayerAddress);
                existPcb.setPayToPlayerAddress(toPlayerAddress);
                List<Integer> listPropPosition = null;
                if (playerTo != null) {
                    listPropPosition =
                            PlayerCardService.findNotFullPropertyPosition(playerTo.getIndexPosition());
                }
                if (listPropPosition != null && listPropPosition.size() > 0) {
                    Constant.gameMethod.onCreateDialog(4,
                            listPropPosition, (PlayerCardBean) existPcb.clone(),
                            null, true);
                } else {
                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                    runner.execute(new String[]{
                            String.valueOf(102),
                            Constant.monopolyTableScreen.getGson().toJson(existPcb),
                            toPlayerAddress, String.valueOf(false)});
                }
            } else if (existPcb.getCardType() == 2
                    && existPcb.getCardTypeKey() == 6) {
                existPcb.setPayFromPlayerAddress(fromPlayerAddress);
                existPcb.setPayToPlayerAddress(toPlayerAddress);
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{String.valueOf(104),
                        Constant.monopolyTableScreen.getGson().toJson(existPcb.clone()), String.valueOf(false)});
            } else if (existPcb.getCardType() == 2
                    && existPcb.getCardTypeKey() == 9) {
                existPcb.setPayFromPlayerAddress(fromPlayerAddress);
                existPcb.setPayToPlayerAddress(toPlayerAddress);
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{String.valueOf(104),
                        Constant.monopolyTableScreen.getGson().toJson(existPcb.clone()), String.valueOf(false)});
            } else {
                // PROCEED_WILDCARD is reset to 0 only for type 5 cards with type key below 8, and
                // only on this non-idle path; all other cards are sent unchanged with task 102.
                if (existPcb.getCardType() == 5 && existPcb.getCardTypeKey() < 8) {
                    Constant.PROCEED_WILDCARD = 0;
                }
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{
                        String.valueOf(102),
                        Constant.monopolyTableScreen.getGson().toJson(existPcb),
                        toPlayerAddress, String.valueOf(false)});
            }
        } else {
            log.info("processSlyDealActionCard idle: " + Constant.monopolyTableScreen.getGson().toJson(existPcb));
            // Idle path: the same type checks apply, but no dialog opens.
            if (existPcb.getCardType() == 5 && existPcb.getCardTypeKey() == 8) {
                existPcb.setPayFromPlayerAddress(fromPlayerAddress);
                existPcb.setPayToPlayerAddress(toPlayerAddress);
                List<Integer> listPropPosition = null;
                if (playerTo != null) {
                    listPropPosition =
                            PlayerCardService.findNotFullPropertyPosition(playerTo.getIndexPosition());
                }
                // Task 101 places the card at the first not-full position, e.g. listPropPosition
                // [3, 5] sends position 3.
                if (listPropPosition != null && listPropPosition.size() > 0) {
                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                    runner.execute(new String[]{String.valueOf(101),
                            String.valueOf(playerTo.getIndexPosition()),
                            Constant.monopolyTableScreen.getGson().toJson(existPcb), String.valueOf(listPropPosition.get(0)),
                            String.valueOf(false)});
                } else {
                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                    runner.execute(new String[]{
                            String.valueOf(102),
                            Constant.monopolyTableScreen.getGson().toJson(existPcb),
                            toPlayerAddress, String.valueOf(false)});
                }
            } else if (existPcb.getCardType() == 2 && existPcb.getCardTypeKey() == 6) {
                existPcb.setPayFromPlayerAddress(fromPlayerAddress);
                existPcb.setPayToPlayerAddress(toPlayerAddress);
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{String.valueOf(104),
                        Constant.monopolyTableScreen.getGson().toJson(existPcb.clone()), String.valueOf(false)});
            } else if (existPcb.getCardType() == 2 && existPcb.getCardTypeKey() == 9) {
                existPcb.setPayFromPlayerAddress(fromPlayerAddress);
                existPcb.setPayToPlayerAddress(toPlayerAddress);
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{String.valueOf(104),
                        Constant.monopolyTableScreen.getGson().toJson(existPcb.clone()), String.valueOf(false)});
            } else {
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(new String[]{
                        String.valueOf(102),
                        Constant.monopolyTableScreen.getGson().toJson(existPcb),
                        toPlayerAddress, String.valueOf(false)});
            }
        }
        // Clearing runs right after the task is handed to its runner, whichever branch above was
        // taken.
        SlyDealRules slyDealRules = new SlyDealRules(activity);
        slyDealRules.clearMapSlyDeal();
        // A forced deal also clears its own options, since it shares this move.
        if (isForcedDeal) {
            ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
            forcedDealRules.clearMapForcedDeal();
        }
    }
}
