/*
 * Runs the deal breaker action card flow: picking another player's full property set, announcing
 * the steal and then applying it. All state lives in the action option store of
 * Constant.gameMethod under numeric keys: 150 holds the played card, 151 the candidate sets, 152
 * the target's point view, 153 the property position, 154 the acting player's address, and 110 an
 * event value. The local choice is made through the dialogs that recallSelectionForDealBreaker
 * opens, or by autoSelectionForDealBreaker, which stores 152 and 153 and then calls
 * processDealBreaker() to confirm and start task 111. Incoming sync messages go through
 * processDealBreaker(JSONArray). resumeDealBreaker replays the same announcement and the same
 * 3-second delayed steal from the stored options, under the same lock.
 */
package com.zalvotra.modealcards.util.rules;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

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
 * Keeps only the activity; all game state is read from and written to the static
 * Constant.gameMethod and Constant.monopolyTableScreen. Separate instances therefore share state
 * and can be created freely, as recallSelectionForDealBreaker does.
 */
public class DealBreakerRules {
    private static Logger log = LoggerFactory.getLogger(DealBreakerRules.class);

    /**
     * Used as the source of the lock object, for hops to the UI thread and for dialogs, and to
     * construct the other rules classes and the task runners.
     */
    private AppCompatActivity activity;

    public DealBreakerRules(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Removes the options this flow writes. Options 135, 136 and 110 are dropped only while option
     * 150 is still present, so 150 must be checked before it is deleted below. Once 150 is gone, a
     * second call leaves those three untouched.
     */
    public void clearMapDealBreaker(){
        //clear map
        if(Constant.gameMethod.getActionOption(150) != null) {
            Constant.gameMethod.deleteActionOption(135);
            Constant.gameMethod.deleteActionOption(136);
            Constant.gameMethod.deleteActionOption(110);
        }
        Constant.gameMethod.deleteActionOption(150);
        Constant.gameMethod.deleteActionOption(151);
        Constant.gameMethod.deleteActionOption(152);
        Constant.gameMethod.deleteActionOption(153);
        Constant.gameMethod.deleteActionOption(154);
        Constant.gameMethod.deleteActionOption(173);
    }

    public void processDealBreaker(){

        // Option 173 is written before the timer is cancelled and the task runs.
        // resumeSelectionForDealBreaker reads 173 together with 153 to treat the selection as
        // finished and not reopen it.
        ActionOptionBean btnConfirmOption = new ActionOptionBean(173,"",0);
        Constant.gameMethod.setActionOption(btnConfirmOption.clone());
        Constant.gameMethod.cancelTimer();

        // The runner receives the code as a string; what code 111 does is handled inside
        // AsyncTaskRunner.
        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
        runner.execute(String.valueOf(111));
    }

    /**
     * Reopens the target choice for the card held in option 150. It returns true whenever 150
     * exists, even when it only shows the warning, so callers learn that a deal breaker was in
     * progress, not that a dialog opened.
     */
    public boolean recallSelectionForDealBreaker(){
        boolean isResume = false;
        Object object = Constant.gameMethod.getActionOption(150);
        if(object != null){
            isResume = true;
            log.info("<<<*** " + "ACTION_DEAL_BREAKER_CARD" + " ***>>>");
            // Clearing the target and the position first forces a fresh choice from the dialog
            // instead of reusing an earlier pair.
            Constant.gameMethod.deleteActionOption(152);
            Constant.gameMethod.deleteActionOption(153);

            boolean success = true;
            // Option 151 is read back as a SparseArray of property positions keyed by player point
            // view; a missing or empty map means no other player has a full set.
            SparseArray<List<Integer>> playerFullPropPositionMap = (SparseArray<List<Integer>>) Constant.gameMethod.getActionOption(151);
            // With no candidates the whole flow is torn down, dialog 2 shows the warning, and
            // success stays false so no selection dialog follows.
            if(playerFullPropPositionMap == null || playerFullPropPositionMap.size() == 0){
                DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                dealBreakerRules.clearMapDealBreaker();
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage("This action card can not be used there is no full set of property available in other players!");
                Constant.gameMethod.onCreateDialog(activity, 2,null);
                success = false;
            }

            if(success) {
                // Records the local player's address in option 154 as the one playing the card,
                // the same slot that incoming messages fill with the sender.
                ActionOptionBean actionOptionBean = new ActionOptionBean(154, Constant.gameMethod.getLocalAddress(), 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());

                Constant.monopolyTableScreen.setConfirmationCode(5);

                PlayerCardBean pCard = (PlayerCardBean) object;
                // With a single candidate player the player dialog is skipped: that player's key
                // goes into 152 and dialog 16 lists their full set positions. For example, a map
                // {3: [5, 8]} stores 152 = 3 and offers positions 5 and 8. A null or empty list
                // for that key opens no dialog.
                if(playerFullPropPositionMap.size() == 1){
                    for (int i = 0; i < playerFullPropPositionMap.size(); i++) {
                        int key = playerFullPropPositionMap.keyAt(i);
                        ActionOptionBean actionOption = new ActionOptionBean(152,"",key);
                        Constant.gameMethod.setActionOption(actionOption.clone());
                    }
                    int index = playerFullPropPositionMap.keyAt(0);

                    List<Integer> propPositionSelected = playerFullPropPositionMap.get(index);
                    if(propPositionSelected != null && propPositionSelected.size() > 0){
                        Constant.gameMethod.onCreateDialog(16,propPositionSelected,(PlayerCardBean)pCard.clone(),null,false);
                    }
                } else if(playerFullPropPositionMap.size() > 1){
                    List<Integer> otherPlayersList = new ArrayList<>();
                    for (int i = 0; i < playerFullPropPositionMap.size(); i++) {
                        otherPlayersList.add(playerFullPropPositionMap.keyAt(i));
                    }
                    log.info("otherPlayersList: " + otherPlayersList.size());
                    Constant.gameMethod.onCreateDialog(15,otherPlayersList,(PlayerCardBean)pCard.clone(),null,false);
                }
                // Runs after either dialog branch, handing the current alert dialog to the idle
                // check and then clearing the in-progress preference.
                Constant.gameMethod.checkIdle(null,Constant.monopolyTableScreen.getAlertDialog());
                Constant.gameMethod.setPrefInProgress(false);
            }
        }
        return isResume;
    }

    /**
     * Reopens the selection only when a card is in play and the choice is not yet complete. For
     * example, with 150 and 153 set and 173 unset, the condition is true and the dialogs come
     * back. With both 153 and 173 set it is false, and false is returned.
     */
    public boolean resumeSelectionForDealBreaker(){
        boolean isResume = false;
        Object object = Constant.gameMethod.getActionOption(150);
        Object objectSelectedProp = Constant.gameMethod.getActionOption(153);
        Object btnConfObject = Constant.gameMethod.getActionOption(173);
        if(object != null && !(objectSelectedProp != null && btnConfObject != null)){
            isResume = recallSelectionForDealBreaker();
        }
        return  isResume;
    }

    /////////////process when receive message for deal breaker
    public boolean processDealBreaker(JSONArray jsonArray){
        // Locks on the application context, the same object resumeDealBreaker locks on, so a
        // message and a resume cannot interleave their option writes.
        synchronized(activity.getApplicationContext()){
            ///sync_who
            ///sync_c_act
            ///sync_who_pay
            ///sync_key
            boolean isValid = true;
            String fromWhoAddress = null;
            String toWhoAddress = null;
            int propPosition = 0;
            String updateCount = null;
            try {
                // Starts at index 1, so the array's first element is never read as a sync entry.
                // Each later object may carry any of the four keys, and a later object overwrites
                // a value taken from an earlier one.
                for(int i=1;i<jsonArray.length();i++){
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if(jobj != null){

                        //sync_c_act => update count
                        if(jobj.has("sync_c_act")) {
                            updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);
                        }

                        //sync_who => address of the player who plays this action
                        if(jobj.has("sync_who")) {
                           fromWhoAddress =  Constant.gameMethod.handleUpdateAddress(jobj);
                        }

                        //sync_who_pay => address of the target player
                        if(jobj.has("sync_who_pay")) {
                            PaymentRules paymentRules = new PaymentRules(activity);
                            toWhoAddress = paymentRules.handleActionWhoPay(jobj);
                        }

                        //sync_key => key of card
                        if(jobj.has("sync_key")) {
                            propPosition = Constant.gameMethod.handleCardKey(jobj);
                        }

                    }
                }
            }catch(JSONException e){
                // A JSON error marks the message invalid, but the method still goes on with
                // whatever was parsed before the error.
                e.printStackTrace();
                isValid = false;
            }

            // The move counter updates only when both the sender and the count arrived. For
            // example, count "12" from address A stores option 100 as (A, 12) and the label shows
            // "Move: 12".
            if(fromWhoAddress != null && updateCount != null){
                StringBuilder sb = new StringBuilder();
                final String sync_who_show = sb.append("Move: ").append(updateCount).toString();

                // Read only to log who held the turn before the update.
                ActionOptionBean wtn = Constant.gameMethod.getTurnAction(100);
                if(wtn != null){
                    log.info("who turn now " + wtn.getActionValue() + " update turn count " + fromWhoAddress);
                }
                //update turn
                ActionOptionBean actionOption = new ActionOptionBean(100,fromWhoAddress,Integer.parseInt(updateCount));
                Constant.gameMethod.setActionOption(actionOption.clone());
                Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sync_who_show);
                sb.delete(0,sb.length());
            }

            // From here on the options are written whatever was parsed, so resumeDealBreaker can
            // rebuild the steal later. 154 gets the sender, 152 the target's point view if the
            // target is known, 153 the position, and 110 the value 10 that resumeDealBreaker looks
            // for.
            ActionOptionBean fromWhoOption = new ActionOptionBean(154,fromWhoAddress,0);
            Constant.gameMethod.setActionOption(fromWhoOption.clone());

            Player toWhoplayer = PlayerService.findPlayer(toWhoAddress);
            if(toWhoplayer != null){
                ActionOptionBean actionOption = new ActionOptionBean(152,"",toWhoplayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(actionOption.clone());
            }

            ActionOptionBean propPositionOption = new ActionOptionBean(153,"",propPosition);
            Constant.gameMethod.setActionOption(propPositionOption.clone());

            ActionOptionBean eventOption = new ActionOptionBean(110,"",10);
            Constant.gameMethod.setActionOption(eventOption.clone());

            // Looked up again as final locals so the delayed callback below can capture them.
            final Player toPlayer = PlayerService.findPlayer(toWhoAddress);
            final Player fromPlayer = PlayerService.findPlayer(fromWhoAddress);
            if(fromPlayer != null && toPlayer != null){
                StringBuilder sb = new StringBuilder();
                sb.append("<b>").append(fromPlayer.get_name()).append("</b>").append(" going to steal ");
                // The local target sees "your"; other devices see the target's bold name, giving
                // for example "<b>P1</b> going to steal <b>P2's</b> full property."
                if(toWhoAddress != null && toWhoAddress.equals(Constant.gameMethod.getLocalAddress())){
                    sb.append("your");
                } else {
                    sb.append("<b>").append(toPlayer.get_name()).append("'s").append("</b>");
                }
                sb.append(" full property.");

                final String msg = sb.toString();
                sb.delete(0,sb.length());

                Constant.gameMethod.setBtnSign(toPlayer.getIndexPosition(),false,msg);

                //set to action
                ActionOptionBean aob = new ActionOptionBean(172,msg,toPlayer.getPlayerPointView());
                Constant.gameMethod.setActionOption(aob.clone());

                log.debug("processDealBreaker toWhoAddress: " + toWhoAddress);
                // Only the target's own device applies the steal; every other device stops after
                // the announcement and option writes.
                if(toWhoAddress != null && toWhoAddress.equals(Constant.gameMethod.getLocalAddress())){

                    // The target's cards at propPosition are both what the later toast shows and
                    // what JustSayNoRules is offered against; a null result schedules nothing.
                    final List<PlayerCardBean> existPcb = PlayerCardService.findPropertyByPropertyPosition(toPlayer.getIndexPosition(),propPosition);
                    if(existPcb != null){
                        JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                        // A true result ends this path here and leaves the outcome to
                        // JustSayNoRules; the value 3 is passed through as given.
                        final boolean isExist = justSayNoRules.justSayNoActionCard( msg, toPlayer.getIndexPosition(), 3,existPcb,null);
                        if(!isExist){
                            // if there is no justSayNo card exist , then proceed
                            final int finalPropPosition = propPosition;
                            // A one-shot Timer waits 3000 ms so the announcement stays visible
                            // before the property moves. Cancelling it inside run ends the timer's
                            // thread after the single run.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    // The timer callback runs on a background thread, and Android
                                    // views may only be touched on the UI thread, so the toast and
                                    // refresh are posted there.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            StringBuilder sb = new StringBuilder().append("<b>").append(fromPlayer.get_name()).append("</b>").append(" has stolen your full property");
                                            String title = sb.toString();
                                            sb.delete(0,sb.length());
                                            Constant.gameMethod.customToast(existPcb,null,null,title,true);

                                            //refresh moved property
                                            int positionFromAddress = toPlayer.getIndexPosition();

                                            PropertyRules propertyRules = new PropertyRules(activity);
                                            // Moves the view of the target's set at the chosen
                                            // position, using the target's index position as the
                                            // source.
                                            propertyRules.refreshMovedPropByPropPosition(positionFromAddress,finalPropPosition);

                                            //clear action
                                            Constant.gameMethod.deleteActionOption(154);
                                            Constant.gameMethod.deleteActionOption(152);
                                            Constant.gameMethod.deleteActionOption(153);
                                            Constant.gameMethod.deleteActionOption(110);

                                            // With 154, 152, 153 and 110 deleted, a later
                                            // resumeDealBreaker finds no pending event. Option 134
                                            // is then set to "NO" before task 109 runs.
                                            ActionOptionBean aob = new ActionOptionBean(134,"NO",0);
                                            Constant.gameMethod.setActionOption(aob.clone());

                                            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                            runner.execute(String.valueOf(109));

                                        }
                                    });
                                }
                            }, 3000);
                        }
                    }
                }
            } else {
                // A sender or target that cannot be found makes the message invalid, although the
                // options above were already written.
                isValid = false;
            }
            return isValid;
        }
    }

    /**
     * Replays an announced but unfinished steal when option 110 holds 10. Unlike the message path,
     * it writes no options of its own until the delayed steal deletes them. It also finds the
     * target through the point view in 152 among active players only.
     */
    public void resumeDealBreaker(){
        synchronized(activity.getApplicationContext()){
            String fromWhoAddress = null;
            String toWhoAddress = null;
            int propPosition = 0;
            Object eventObject = Constant.gameMethod.getActionOption(110);
            if(eventObject != null ) {
                // Option 110 holds an int; any value other than 10 leaves this method doing
                // nothing.
                int eventPC = (int) eventObject;
                if(eventPC == 10){
                    log.debug("resumeDealBreaker");

                    Player toWhoplayer = null;
                    Object fromWhoObject = Constant.gameMethod.getActionOption(154);
                    if(fromWhoObject != null){
                        fromWhoAddress = (String) fromWhoObject;
                    }

                    Object toWhoObject = Constant.gameMethod.getActionOption(152);
                    if(toWhoObject != null){
                        // Only an active player at that view is found, so a target who is no
                        // longer active leaves toWhoAddress null and nothing is replayed.
                        toWhoplayer = PlayerService.findActivePlayerByPointView((int)toWhoObject);
                        if(toWhoplayer != null){
                            toWhoAddress = toWhoplayer.get_address();
                        }
                    }

                    Object propPositionObject = Constant.gameMethod.getActionOption(153);
                    if(propPositionObject != null){
                        // Without option 153 the position stays 0, and the card lookup below runs
                        // with that position.
                        propPosition = (int)propPositionObject;
                    }

                    if(fromWhoAddress != null && toWhoAddress != null){
                        final Player toPlayer = (Player) toWhoplayer.clone();
                        final Player fromPlayer = PlayerService.findPlayer(fromWhoAddress);
                        if(fromPlayer != null && toPlayer != null){
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(fromPlayer.get_name()).append("</b>").append(" going to steal ");
                            if(toWhoAddress.equals(Constant.gameMethod.getLocalAddress())){
                                sb.append("your");
                            } else {
                                sb.append("<b>").append(toPlayer.get_name()).append("'s").append("</b>");
                            }
                            sb.append(" full property.");

                            final String msg = sb.toString();
                            sb.delete(0,sb.length());

                            Constant.gameMethod.setBtnSign(toPlayer.getIndexPosition(),false,msg);

                            log.debug("processDealBreaker toWhoAddress: " + toWhoAddress);
                            // As in the message path, only the target's device looks up the cards,
                            // checks JustSayNoRules and schedules the steal.
                            if(toWhoAddress.equals(Constant.gameMethod.getLocalAddress())){
                                final List<PlayerCardBean> existPcb = PlayerCardService.findPropertyByPropertyPosition(toPlayer.getIndexPosition(),propPosition);
                                if(existPcb != null){
                                    JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                                    final boolean isExist = justSayNoRules.justSayNoActionCard( msg, toPlayer.getIndexPosition(), 3,existPcb,null);
                                    if(!isExist){
                                        // if there is no justSayNo card exist , then proceed
                                        final int finalPropPosition = propPosition;
                                        // Uses the same 3000 ms delay and the same clean-up as the
                                        // message path. Both blocks need to stay in step so that a
                                        // resumed steal ends in the same option state.
                                        final Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        StringBuilder sb = new StringBuilder().append("<b>").append(fromPlayer.get_name()).append("</b>").append(" has stolen your full property");
                                                        String title = sb.toString();
                                                        sb.delete(0,sb.length());
                                                        Constant.gameMethod.customToast(existPcb,null,null,title,true);

                                                        //refresh moved property
                                                        int positionFromAddress = toPlayer.getIndexPosition();

                                                        PropertyRules propertyRules = new PropertyRules(activity);
                                                        propertyRules.refreshMovedPropByPropPosition(positionFromAddress,finalPropPosition);

                                                        //clear action
                                                        Constant.gameMethod.deleteActionOption(154);
                                                        Constant.gameMethod.deleteActionOption(152);
                                                        Constant.gameMethod.deleteActionOption(153);
                                                        Constant.gameMethod.deleteActionOption(110);

                                                        ActionOptionBean aob = new ActionOptionBean(134,"NO",0);
                                                        Constant.gameMethod.setActionOption(aob.clone());

                                                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                        runner.execute(String.valueOf(109));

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
            }
        }
    }

    /**
     * Picks a target and a set without user input, then confirms through processDealBreaker().
     * Nothing happens when option 150 is absent.
     */
    public void autoSelectionForDealBreaker(){
        if(Constant.gameMethod.getActionOption(150) != null){
            log.info("<<<*** " + "AUTO ACTION_DEAL_BREAKER_CARD" + " ***>>>");
            // Collects the point views of the active players other than the local one; these are
            // the only players searched for full sets.
            int[] otherPlayers = Constant.gameMethod.getActivePlayersExceptPlayerAddress(Constant.gameMethod.getLocalAddress());
            log.info("otherPlayers: " + Arrays.toString(otherPlayers));
            List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
            SparseArray<List<Integer>> playerFullPropPositionMap = new SparseArray<>();

            // Deleting 151 first keeps candidates from an earlier run out of the rebuilt set.
            Constant.gameMethod.deleteActionOption(151);
            for (int playerPosi : otherPlayersList) {
                Player oPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                if (oPlayer != null) {
                    List<Integer> fullPropPosition = PlayerCardService.findFullPropertyPosition(oPlayer.getIndexPosition());
                    if (fullPropPosition != null && fullPropPosition.size() > 0) {
                        // Writes one option per position. For example, other players at views 2
                        // and 3, where view 2 has full sets at positions 4 and 7 and view 3 has
                        // none, write (151, "2", 4) and (151, "2", 7). The read below casts this
                        // to a SparseArray, expected as {2: [4, 7]}.
                        for (int propPosi : fullPropPosition) {
                            ActionOptionBean options = new ActionOptionBean(151, String.valueOf(playerPosi), propPosi);
                            Constant.gameMethod.setActionOption(options.clone());
                        }

                    }
                }
            }

            boolean performAction = false;
            int selectPlayerView = 0;
            int cardKeyDB = 0;
            // No candidates: the flow is cleared. On the local turn, the timer is cancelled when
            // getWhoWin() is above 0; otherwise the game goes back to the idle check and the hand
            // check.
            if(Constant.gameMethod.getActionOption(151) == null){
                clearMapDealBreaker();
                if(Constant.monopolyTableScreen.isYourTurn()) {
                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                        Constant.gameMethod.cancelTimer();
                    } else {
                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                        HandRules handRules = new HandRules(activity);
                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                    }
                }
                log.error("no full property set available");
            } else {
                //full property sets collected above, grouped by player view
                playerFullPropPositionMap = (SparseArray<List<Integer>>) Constant.gameMethod.getActionOption(151);

                //select from map or random
                Object object = Constant.gameMethod.getActionOption(152);
                if(object != null){
                    Player p = PlayerService.findActivePlayerByPointView((int)object);
                    if(p != null && p.getPlayActive() == 1){
                        selectPlayerView = (int)object;
                        Object obj = Constant.gameMethod.getActionOption(153);
                        if(obj != null){
                            cardKeyDB = (int)obj;
                        } else {
                            List<Integer> fullPropPositionOPlayer = playerFullPropPositionMap.get(selectPlayerView);
                            if(fullPropPositionOPlayer != null && fullPropPositionOPlayer.size() > 0){
                                int[] arrayPropPosition = Constant.convertIntegers(fullPropPositionOPlayer);
                                cardKeyDB = Constant.ShuffleArray(arrayPropPosition)[0];
                            }
                        }
                    } else {
                        // When the stored target is no longer active, a player key is drawn by
                        // shuffling the keys and taking the first one, then a position is drawn
                        // the same way. For example, keys [2, 5] shuffled to [5, 2] choose view 5.
                        List<Integer> list = new ArrayList<>();
                        for (int i = 0; i < playerFullPropPositionMap.size(); i++) {
                            list.add(playerFullPropPositionMap.keyAt(i));
                        }

                        int[] array = Constant.convertIntegers(list);
                        selectPlayerView = Constant.ShuffleArray(array)[0];
                        List<Integer> fullPropPositionOPlayer = playerFullPropPositionMap.get(selectPlayerView);
                        int[] arrayPropPosition = Constant.convertIntegers(fullPropPositionOPlayer);
                        cardKeyDB = Constant.ShuffleArray(arrayPropPosition)[0];
                    }
                } else {
                    // With no stored target, the same shuffle-and-take-first draw picks the player
                    // and then the position.
                    List<Integer> list = new ArrayList<>();
                    for (int i = 0; i < playerFullPropPositionMap.size(); i++) {
                        list.add(playerFullPropPositionMap.keyAt(i));
                    }

                    int[] array = Constant.convertIntegers(list);
                    selectPlayerView = Constant.ShuffleArray(array)[0];
                    List<Integer> fullPropPositionOPlayer = playerFullPropPositionMap.get(selectPlayerView);
                    int[] arrayPropPosition = Constant.convertIntegers(fullPropPositionOPlayer);
                    cardKeyDB = Constant.ShuffleArray(arrayPropPosition)[0];
                }

                // Both values must be positive. A zero view or position falls through to the
                // teardown branch, for example when the stored target has no list in the map.
                if(cardKeyDB > 0 && selectPlayerView > 0){
                    performAction = true;
                }

                // The chosen pair is written to 152 and 153 before processDealBreaker() sets
                // option 173 and starts task 111.
                if(performAction){
                    ActionOptionBean targetOption = new ActionOptionBean(152,"",selectPlayerView);
                    Constant.gameMethod.setActionOption(targetOption.clone());
                    ActionOptionBean propOption = new ActionOptionBean(153,"",cardKeyDB);
                    Constant.gameMethod.setActionOption(propOption.clone());
                    processDealBreaker();
                } else {
                    // Same teardown and turn handling as the branch with no candidates, used when
                    // no valid pair was chosen.
                    clearMapDealBreaker();
                    if(Constant.monopolyTableScreen.isYourTurn()) {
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
    }
}
