package com.zalvotra.modealcards.util;
import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.PopupWindow;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.timer.MyTimerTask;
import com.zalvotra.modealcards.util.timer.PendingSequenceTaskTimer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turn, deal-out, idle-warning and progress-bar logic; state lives in Constant.monopolyTableScreen
 * and in the action options kept through Constant.gameMethod.
 */
public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private AppCompatActivity activity;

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
                    int progressStatus = 100;
                    Constant.monopolyTableScreen.getProgressBar().setProgress(progressStatus);
                    Constant.monopolyTableScreen.getTvProgressBar().setText("");
                    Constant.monopolyTableScreen.getProgressBarScreen().setVisibility(View.GONE);
                }
            }
        });
    }
}
