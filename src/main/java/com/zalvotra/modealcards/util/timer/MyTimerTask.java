/*
 * Runs an idle-turn check in two stages, picked by isPass. In the first stage the task vibrates
 * the device if the user preference allows it, loops a chime and shows dialog 6. It then schedules
 * a copy of itself with isPass set to true, to run 60 seconds later, and starts a countdown shown
 * on the table screen. In the second stage the task closes the popup and dialogs, stops the
 * vibration and chime, and performs an automatic move for the pending action code. It reads and
 * deletes entries in the shared action-option store of Constant.gameMethod, and most branches then
 * re-arm the check through checkIdle. The body of run is posted to the table screen's check-idle
 * handler and does not run on the Timer's own thread.
 */
package com.zalvotra.modealcards.util.timer;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.PopupWindow;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyTimerTask extends TimerTask {

    /**
     * A single logger shared by all instances; the second stage writes the name of each automatic
     * branch it takes.
     */
    private static Logger log = LoggerFactory.getLogger(MyTimerTask.class);
    private AppCompatActivity activity;
    /**
     * The action code that chooses the switch branch in the second stage; the first stage copies
     * it unchanged into its successor.
     */
    private int action;
    private String title;
    private String message;
    /**
     * False for the warning stage, true for the automatic-action stage that the warning stage
     * schedules.
     */
    private boolean isPass;
    /**
     * Closed in the second stage if it is showing, and passed on to checkIdle by most branches.
     */
    private PopupWindow popupWindow;
    /**
     * Made cancelable before it is dismissed in the second stage; the first stage passes it on
     * unchanged to its successor.
     */
    private Dialog alertDialog;

    /**
     * Only stores the arguments; the caller must schedule the task on a Timer.
     */
    public MyTimerTask(AppCompatActivity activity, int action, String title, String message, boolean isPass, PopupWindow popupWindow, Dialog alertDialog) {
        this.activity = activity;
        this.action = action;
        this.title = title;
        this.message = message;
        this.isPass = isPass;
        this.popupWindow = popupWindow;
        this.alertDialog = alertDialog;
    }

    @Override
    public void run() {
        // The lock covers only the post call; the posted Runnable runs later, on the handler,
        // outside this monitor.
        synchronized (this) {
            Constant.monopolyTableScreen.getCheckIdleHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The second stage first clears all warning feedback, so no automatic branch
                    // runs while the chime or vibration is still going.
                    if (isPass) {
                        if (popupWindow != null) {
                            if (popupWindow.isShowing())
                                popupWindow.dismiss();
                        }
                        if (alertDialog != null) {
                            if (alertDialog.isShowing()) {
                                alertDialog.setCancelable(true);
                                alertDialog.dismiss();
                            }
                        }
                        // These calls close the dialogs owned by gameMethod, including dialog 6
                        // opened by the first stage.
                        Constant.gameMethod.dismissAlertDialog();
                        Constant.gameMethod.dismissAlertResponseDialog();

                        // The first stage starts a repeating pattern, which keeps going until
                        // cancel is called here.
                        if (Constant.vibrator != null)
                            Constant.vibrator.cancel();

                        // Stops the chime that the first stage started with looping set to true.
                        Constant.gameMethod.stopPlayingMediaPlayer(R.raw.store_door_chime);

                        // The game timer is cancelled before any branch runs; some branches start
                        // it again through checkIdle.
                        Constant.gameMethod.cancelTimer();
                        int event;
                        ActionOptionBean actionOptionBean;
                        switch (action) {
                            // Stores option 174 as "false", then checks the hand cards against the
                            // result of endAction.
                            case 100:
                                actionOptionBean = new ActionOptionBean(174, "false", 0);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                new HandRules(activity).checkHandCards(Constant.gameMethod.endAction(), 1, true);
                                break;
                            case 105:
                                log.info("autoPaid");
                                new PaymentRules(activity).autoPaid();
                                break;
                            case 109:
                                log.info("ACTION_PROCESS_PAYMENT");
                                // Option 112, when present, holds a list of JSONArray payments;
                                // entries are removed from the front, so they are processed in
                                // list order until the list is empty.
                                Object totalObj = Constant.gameMethod.getActionOption(112);
                                if (totalObj != null) {
                                    log.info("ACTION_SWIPE_PROP_PAYMENT");
                                    List<JSONArray> list = (List<JSONArray>) totalObj;
                                    if (list.size() > 0) {
                                        log.info("ACTION_SWIPE_PROP_PAYMENT list.size() " + list.size());
                                        PaymentRules paymentRules = new PaymentRules(activity);
                                        while (!list.isEmpty()) {
                                            JSONArray arr = list.remove(0);
                                            paymentRules.processPaymentFromPlayers(arr);
                                        }
                                    }
                                }

                                // Re-arms the idle check with the same popup and dialog, whether
                                // or not any payments were found.
                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 118:
                                log.info("ACTION_RENT_MULTI_AUTO");
                                // Option 115 holds a point-view id. The active player found by it
                                // becomes the payer (option 111) only if no payer is stored yet.
                                // Option 115 is deleted only when that player is found.
                                Object findId = Constant.gameMethod.getActionOption(115);
                                String address;
                                if (findId != null) {
                                    Player player = PlayerService.findActivePlayerByPointView((Integer) findId);
                                    if (player != null) {
                                        address = player.get_address();
                                        Object whoPayObject = Constant.gameMethod.getActionOption(111);
                                        if (whoPayObject == null) {
                                            actionOptionBean = new ActionOptionBean(111, address, 0);
                                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                        }
                                        Constant.gameMethod.deleteActionOption(115);
                                    }
                                }
                                // When option 116 holds a position, the rent is counted from it
                                // and processed together with the card in option 117. Otherwise,
                                // on the local player's turn, a recorded winner cancels the timer,
                                // and the break skips the checkIdle at the end of the branch.
                                Object positionObj = Constant.gameMethod.getActionOption(116);
                                if (positionObj != null) {
                                    int rentValue = Constant.gameMethod.countRentValue(1, (Integer) positionObj);
                                    PlayerCardBean pcb = (PlayerCardBean) Constant.gameMethod.getActionOption(117);
                                    Constant.gameMethod.processSelectedRentProp(rentValue, pcb);
                                } else if (Constant.monopolyTableScreen.isYourTurn()) {
                                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                        Constant.gameMethod.cancelTimer();
                                        break;
                                    } else {
                                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                        HandRules handRules = new HandRules(activity);
                                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                                    }

                                }

                                // Reached by every path of this branch except the winner case.
                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 123:
                                log.info("ACTION_CARD_PAYMENT");
                                // Uses option 111 to decide. With a payer stored, the
                                // debt-collector request goes out; with none, the payment options
                                // 123, 105, 108 and 110 are cleared and the local turn continues.
                                // This branch never calls checkIdle with the task's own popup.
                                Object whoPayObject = Constant.gameMethod.getActionOption(111);
                                if (whoPayObject != null) {
                                    Constant.gameMethod.debtCollectorAskOnePlayerToPay();
                                } else {
                                    Constant.gameMethod.deleteActionOption(123);
                                    Constant.gameMethod.deleteActionOption(105);
                                    Constant.gameMethod.deleteActionOption(108);
                                    Constant.gameMethod.deleteActionOption(110);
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
                                break;
                            case 148:
                                log.info("ACTION_FORCED_DEAL_AUTO");
                                // The automatic selection for this card, then the idle check is
                                // re-armed with the same popup and dialog; the next two branches
                                // follow the same pattern for their cards.
                                new ForcedDealRules(activity).autoSelectionForForcedDeal();
                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 131:
                                log.info("ACTION_SLY_DEAL_AUTO");
                                new SlyDealRules(activity).autoSelectionForSlyDeal();
                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 159:
                                log.info("ACTION_DEAL_BREAKER_AUTO");
                                new DealBreakerRules(activity).autoSelectionForDealBreaker();
                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 121:
                                log.info("ACTION_HOUSE_OR_HOTEL_AUTO");
                                // -1 marks "no position". Options 120 and 119 are each deleted as
                                // soon as they are read, even if the other one is missing.
                                // Example: a card stored without a position is dropped, and the
                                // code falls through to the turn check.
                                int position1 = -1;
                                PlayerCardBean pb = null;
                                Object obPosition = Constant.gameMethod.getActionOption(120);
                                if (obPosition != null) {
                                    position1 = (int) obPosition;
                                    Constant.gameMethod.deleteActionOption(120);
                                }
                                Object o = Constant.gameMethod.getActionOption(119);
                                if (o != null) {
                                    pb = (PlayerCardBean) o;
                                    Constant.gameMethod.deleteActionOption(119);
                                }
                                if (position1 > -1 && pb != null) {
                                    // Both values must be present, and the local player must be
                                    // found, because the placement uses that player's index
                                    // position.
                                    Player localPlayer = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                    if (localPlayer != null) {
                                        Constant.gameMethod.processMultiHouseOrHotel(pb, position1, localPlayer.getIndexPosition(), false);
                                    }
                                } else if (Constant.monopolyTableScreen.isYourTurn()) {
                                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                        Constant.gameMethod.cancelTimer();
                                        break;
                                    } else {
                                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                        HandRules handRules = new HandRules(activity);
                                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                                    }
                                }

                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 122:
                                log.info("ACTION_MULTI_WILDCARD_AUTO");
                                // This mirrors the house-or-hotel branch but reads the position
                                // from option 102 and the card from option 101; both are deleted
                                // once read.
                                int position = -1;
                                PlayerCardBean pcb = null;
                                Object obj2 = Constant.gameMethod.getActionOption(102);
                                if (obj2 != null) {
                                    position = (int) obj2;
                                    Constant.gameMethod.deleteActionOption(102);
                                }
                                Object obj3 = Constant.gameMethod.getActionOption(101);
                                if (obj3 != null) {
                                    pcb = (PlayerCardBean) obj3;
                                    Constant.gameMethod.deleteActionOption(101);
                                }
                                if (position > -1 && pcb != null) {
                                    Player localPlayer = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                    if (localPlayer != null) {
                                        Constant.gameMethod.processMultiHouseOrHotel(pcb, position, localPlayer.getIndexPosition(), false);
                                    }
                                } else if (Constant.monopolyTableScreen.isYourTurn()) {
                                    if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                        Constant.gameMethod.cancelTimer();
                                        break;
                                    } else {
                                        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                        HandRules handRules = new HandRules(activity);
                                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                                    }
                                }

                                Constant.gameMethod.checkIdle(popupWindow, alertDialog);
                                break;
                            case 132:
                                // The event comes from option 110 and defaults to 0 when absent,
                                // so an unset event takes the default path.
                                event = 0;
                                Object ob = Constant.gameMethod.getActionOption(110);
                                if (ob != null) {
                                    event = (int) ob;
                                }
                                switch (event) {
                                    // For events 4, 7 and 10, only a type-2 card with key 8 at the
                                    // head of the option 132 list is played, through
                                    // JustSayNoRules. Any other card leaves this branch with no
                                    // effect.
                                    case 4:
                                    case 7:
                                    case 10:
                                        PlayerCardBean b1 = null;
                                        if (Constant.gameMethod.getActionOption(132) != null) {
                                            List<PlayerCardBean> listTemp1 = (List<PlayerCardBean>) Constant.gameMethod.getActionOption(132);
                                            b1 = (PlayerCardBean) listTemp1.get(0).clone();
                                        }
                                        if (b1 != null) {
                                            if (b1.getCardType() == 2 && b1.getCardTypeKey() == 8) {
                                                JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                                                justSayNoRules.useJustSayNo((PlayerCardBean) b1.clone(), null, null, null);
                                            }
                                        } else {
                                            log.error("cannot find bean");
                                        }
                                        break;
                                    default:
                                        PlayerCardBean b = null;
                                        // The first card in option 132 is cloned before it is
                                        // examined; a null list leaves b null and skips all
                                        // handling.
                                        List<PlayerCardBean> listTemp = (List<PlayerCardBean>) Constant.gameMethod.getActionOption(132);
                                        if (listTemp != null)
                                            b = (PlayerCardBean) listTemp.get(0).clone();
                                        if (b != null) {
                                            if (b.getCardType() == 2) {
                                                if (b.getCardTypeKey() == 8) {
                                                    String updateAddress = null;
                                                    int amountToPay = 0;
                                                    // Option 105 holds the requesting player's address
                                                    // and option 108 the amount; the amount defaults to
                                                    // 0 when option 108 is missing.
                                                    Object updateAddressObject = Constant.gameMethod.getActionOption(105);
                                                    if (updateAddressObject != null) {
                                                        updateAddress = (String) updateAddressObject;
                                                    }
                                                    Object amounToPayObject = Constant.gameMethod.getActionOption(108);
                                                    if (amounToPayObject != null) {
                                                        amountToPay = (int) amounToPayObject;
                                                    }
                                                    if (updateAddress != null) {
                                                        Player player = PlayerService.findPlayer(updateAddress);
                                                        if (player != null) {
                                                            StringBuilder sb = new StringBuilder();
                                                            // The message is marked up with bold tags. Example:
                                                            // name Ann, amount 3 and event name Rent give
                                                            // "<b>Ann</b> ask you to pay <b>3M</b> for
                                                            // <b>Rent</b>".
                                                            sb.append("<b>").append(player.get_name()).append("</b>").append(" ask you to pay ").append("<b>").append(amountToPay).append("M").append("</b>")
                                                                    .append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                                                            String msg = sb.toString();
                                                            sb.delete(0, sb.length());

                                                            // Option 138 is a rent multiplier. With an amount of
                                                            // 3 and a multiplier of 2, the text becomes "...
                                                            // double the rent to <b>6M</b>", replacing the first
                                                            // message. Only the message carries the new amount
                                                            // into responsePayment. The option is deleted so
                                                            // that the multiplier is applied once.
                                                            Object obInt = Constant.gameMethod.getActionOption(138);
                                                            if (obInt != null) {
                                                                int doubleRentValue = (int) obInt;
                                                                if (doubleRentValue > 0)
                                                                    amountToPay = amountToPay * doubleRentValue;
                                                                sb = new StringBuilder();
                                                                sb.append("<b>").append(player.get_name()).append("</b>").append(" double the rent to ")
                                                                        .append("<b>").append(amountToPay).append("M").append("</b>");
                                                                msg = sb.toString();
                                                                sb.delete(0, sb.length());
                                                                Constant.gameMethod.deleteActionOption(138);
                                                            }

                                                            PaymentRules paymentRules = new PaymentRules(activity);
                                                            paymentRules.responsePayment(updateAddress, event, msg);
                                                        }

                                                    } else {
                                                        // With no requester address, the code stores option
                                                        // 134 as "NO" and runs AsyncTaskRunner with action
                                                        // code 109.
                                                        actionOptionBean = new ActionOptionBean(134, "NO", 0);
                                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                        runner.execute(String.valueOf(109));
                                                    }
                                                } else if (b.getCardTypeKey() == 2) {
                                                    // A type-2 card with key 2 goes from the hand to the
                                                    // deck.
                                                    DeckRules deckRules = new DeckRules(activity);
                                                    deckRules.processHandToDeck2();
                                                }
                                            }
                                        }
                                        break;
                                }

                                // Option 132 is deleted after both the event branches and the
                                // default branch, so the stored card list is handled only once.
                                Constant.gameMethod.deleteActionOption(132);
                                break;
                            case 175:
                                log.info("ACTION_WILDCARD_KEY");
                                // Option 176 holds a JSON string. The parse at the top of the try
                                // comes before any state change, so invalid JSON leaves options
                                // 175 and 176 in place and sends nothing.
                                Object wildcardMessage = Constant.gameMethod.getActionOption(176);
                                if (wildcardMessage != null) {
                                    try {
                                        String json = (String) wildcardMessage;
                                        JSONArray jsonArray = new JSONArray(json);
                                        Constant.gameMethod.dismissAlertChooseWildcardDialog();
                                        // The flag is set and both options are deleted before
                                        // sendMessage runs.
                                        Constant.PROCEED_WILDCARD = 1;
                                        Constant.gameMethod.deleteActionOption(175);
                                        Constant.gameMethod.deleteActionOption(176);
                                        Constant.gameMethod.sendMessage(jsonArray, 1, null);

                                        // If it is not the local player's turn, the timer is
                                        // simply cancelled; on the local turn, the hand check
                                        // continues unless a winner is recorded.
                                        if (Constant.monopolyTableScreen.isYourTurn()) {
                                            if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                                                Constant.gameMethod.cancelTimer();
                                            } else {
                                                HandRules handRules = new HandRules(activity);
                                                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                                            }
                                        } else {
                                            Constant.gameMethod.cancelTimer();
                                        }
                                    } catch (JSONException e) {
                                        log.error("JSONException", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // In Android's vibrate(pattern, repeat), the entries alternate wait and
                        // vibrate lengths in milliseconds, starting with a wait. With repeat 1,
                        // the pattern loops from the second entry until cancel is called.
                        long[] pattern = {60, 120, 180, 240, 300, 360, 420, 480};
                        if (SaveSharedPreference.getPrefTurnVibrator(activity.getApplicationContext())) {
                            Constant.vibrator.vibrate(pattern, 1);
                        }
                        // The true argument asks for the chime to loop; the second stage stops it.
                        Constant.gameMethod.startPlayingMediaPlayer(R.raw.store_door_chime, true);
                        Constant.monopolyTableScreen.setDialogTitle(title);
                        Constant.monopolyTableScreen.setDialogMessage(message);
                        // Dialog 6 shows the title and message set just above. The second stage
                        // closes it through dismissAlertDialog, and the dialog this task was given
                        // (e.g. the pending step's popup) through alertDialog.
                        Constant.gameMethod.onCreateDialog(activity, 6, null);
                        // The current timer is cancelled first, then a second-stage copy with the
                        // same arguments and isPass set to true is stored on the table screen and
                        // scheduled on a new Timer.
                        Constant.gameMethod.cancelTimer();
                        Constant.monopolyTableScreen.setCheckIdleTimerTask(new MyTimerTask(activity, action, title, message, true, popupWindow, alertDialog));
                        Constant.monopolyTableScreen.setCheckIdleTimer(new Timer());
                        // The 60000 ms delay matches the countdown below, so the automatic action
                        // fires about when the display reaches zero.
                        Constant.monopolyTableScreen.getCheckIdleTimer().schedule(Constant.monopolyTableScreen.getCheckIdleTimerTask(), 60000L);
                        // A 60-second countdown with one tick per second. It runs on the UI and
                        // does not control when the second stage runs.
                        Constant.monopolyTableScreen.setCountDownTimer(new CountDownTimer(60000, 1000) { // adjust the milli seconds here
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Integer division truncates, so 59999 ms remaining shows as
                                // "59s".
                                Constant.monopolyTableScreen.getTvTimer().setText(millisUntilFinished / 1000 + "s");
                            }

                            @Override
                            public void onFinish() {
                                // The reference and the text are cleared when the countdown ends.
                                Constant.monopolyTableScreen.setCountDownTimer(null);
                                Constant.monopolyTableScreen.getTvTimer().setText("");
                            }
                        }.start());
                    }
                }
            });
        }
    }
}
