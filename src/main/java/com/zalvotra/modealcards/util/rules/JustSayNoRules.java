/*
 * Runs the Just Say No card flow for a card game. It offers the local player a counter to an
 * action played against them, plays or declines that counter, and applies the responses that other
 * devices send as a JSON array. There are no members holding game state. Each step reads and
 * writes the shared action-option store in Constant.gameMethod and the table screen in
 * Constant.monopolyTableScreen, keyed by integer option numbers. justSayNoActionCard records the
 * affected card keys and shows the prompt, and useJustSayNo or ignoreJustSayNo follows it.
 * processResponseJustSayNo parses remote replies and, outside the option-106 case, passes them to
 * processSayNoResponse.
 */
package com.zalvotra.modealcards.util.rules;

import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.ImageViewDialog;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the activity. A new instance, like the HandRules, PaymentRules and other
 * rule objects this class creates per call, works on the same global options.
 */
public class JustSayNoRules {
    private static Logger log = LoggerFactory.getLogger(JustSayNoRules.class);
    /**
     * Context for the dialogs, for AsyncTaskRunner and for each rule object built here. Its
     * application context is also the lock in processSayNoResponse.
     */
    private AppCompatActivity activity;

    public JustSayNoRules(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the title and message on the shared table screen, then asks gameMethod for dialog 2
     * with no extra argument. It returns false on every call, so a caller that treats the result
     * as "card handled" never counts this path as a play.
     */
    public boolean justSayNoWarning() {
        Constant.monopolyTableScreen.setDialogTitle("Warning");
        Constant.monopolyTableScreen.setDialogMessage("Just say no is use any time when an action card is played againt you!");
        Constant.gameMethod.onCreateDialog(activity, 2, null);

        return false;
    }

    /**
     * Returns true only when the player at playerPosition holds a card matched by
     * findPlayerCardByTypeAndTypeKey with type 2 and type key 8. In that case it stores the card
     * in option 132 and shows a confirmation dialog. Non-null card lists are first copied into
     * options 135 and 136 as card keys, so useJustSayNo can rebuild them when it receives null
     * lists. With no matching card, the button sign is reset unless option 105 is set.
     */
    public boolean justSayNoActionCard(String title, int playerPosition, int playerType, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2) {
        // The start drawer closes whichever way the method ends, even when no dialog follows.
        Constant.monopolyTableScreen.getDrawer().closeDrawer(GravityCompat.START);
        boolean isExist = false;

        if (beanList1 != null) {
            // Clearing option 135 before the loop leaves only this action's keys. A list of three
            // cards ends with three key entries under 135.
            Constant.gameMethod.deleteActionOption(135);

            for (PlayerCardBean b : beanList1) {
                // Only the card key matters here. The text value is empty, and useJustSayNo later
                // reads option 135 back as a List<Integer>.
                ActionOptionBean actionOptionBean = new ActionOptionBean(135, "", b.getCardKey());
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
        }

        if (beanList2 != null) {
            // Same refill for beanList2 under option 136. A null list leaves the previous 136
            // entries untouched.
            Constant.gameMethod.deleteActionOption(136);

            for (PlayerCardBean b : beanList2) {
                ActionOptionBean actionOptionBean = new ActionOptionBean(136, "", b.getCardKey());
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
        }

        // A null or empty result means the player cannot counter, and isExist stays false.
        List<PlayerCardBean> bList = PlayerCardService.findPlayerCardByTypeAndTypeKey(playerPosition, playerType, 2, 8);
        if (bList != null && bList.size() > 0) {
            isExist = true;
            // Only the first matching card is offered, even if several match. Its key goes to
            // option 132, and a clone of it becomes the card the dialog would play.
            ActionOptionBean actionOptionBean = new ActionOptionBean(132, "", bList.get(0).getCardKey());
            Constant.gameMethod.setActionOption(actionOptionBean.clone());
            ImageViewDialog alert = new ImageViewDialog();
            // Both card lists and the counter card go into the dialog so the prompt can show what
            // is being blocked with what.
            Dialog dialog = alert.showDialog(activity, "Do you want to use just say no against it?", title, 1, beanList1, beanList2, (PlayerCardBean) bList.get(0).clone());
            Constant.gameMethod.checkIdle(null, dialog);
        }

        if (!isExist) {
            // Option 105 holds an address that ignoreJustSayNo hands to PaymentRules. While it is
            // set, the sign and the option-172 entry are left alone here.
            if (Constant.gameMethod.getActionOption(105) == null) {
                Constant.gameMethod.setBtnSign(playerPosition, true, null);
                Player player = PlayerService.findActivePlayer(playerPosition);
                if (player != null) {
                    // Option 172 is stored per player, keyed by the player's point view. Only this
                    // player's entry is removed.
                    Constant.gameMethod.deleteActionOption(172, player.getPlayerPointView());
                }
            }
        }

        return isExist;
    }

    /**
     * Plays pCard as the counter. A null list is rebuilt from the keys in options 135 or 136: each
     * key is looked up, the card is cloned, and the list is sorted by number. The method then
     * builds a toast naming the blocked action and removes the card from the hand through
     * HandRules. A list passed in non-null is used as given and not re-sorted.
     */
    public void useJustSayNo(PlayerCardBean pCard, Dialog dialog, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2) {
        Object object = Constant.gameMethod.getActionOption(135);
        if (beanList1 == null && object != null) {
            // Each stored key must resolve through findPlayerCardByKey, because the result is
            // cloned immediately.
            List<Integer> to1 = (List<Integer>) object;
            beanList1 = new ArrayList<>();
            for (int i : to1) {
                PlayerCardBean b = PlayerCardService.findPlayerCardByKey(i);
                beanList1.add((PlayerCardBean) b.clone());
            }

            // Ascending by getNumber, so numbers 7, 2, 4 display as 2, 4, 7 whatever order the
            // keys were stored in.
            Collections.sort(beanList1, new Comparator<PlayerCardBean>() {
                @Override
                public int compare(PlayerCardBean p1, PlayerCardBean p2) {
                    return p1.getNumber() - p2.getNumber();
                }
            });
        }

        object = Constant.gameMethod.getActionOption(136);
        // Same rebuild for the second list, from option 136.
        if (beanList2 == null && object != null) {
            List<Integer> to2 = (List<Integer>) object;
            beanList2 = new ArrayList<>();
            for (int i : to2) {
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

        // Option 110 holds the action event as an int. When it is absent, event stays 0, which
        // picks the generic wording below.
        Object eventObject = Constant.gameMethod.getActionOption(110);
        int event = 0;
        if (eventObject != null)
            event = (int) eventObject;

        // Called without a dialog when the play did not start from one. In that case checkIdle is
        // skipped.
        if (dialog != null)
            Constant.gameMethod.checkIdle(null, dialog);

        StringBuilder sb = new StringBuilder();
        sb.append("You use Just Say No against ");
        // If option 138 is set, the text names double rent whatever the event is. Otherwise it
        // uses the event name when event > 0, and the words "the action" when event is 0. For
        // example, no 138 and event 0 give "You use Just Say No against the action".
        if (Constant.gameMethod.getActionOption(138) == null) {
            if (event > 0)
                sb.append("<b>").append(Constant.actionEventName(event)).append("</b>");
            else
                sb.append("the action");
        } else
            sb.append("<b>").append("double rent").append("</b>").append(" action");

        // The message carries <b> markup, like every message built in this class. The final true
        // is passed on unchanged.
        Constant.gameMethod.customToast(beanList1, beanList2, pCard, sb.toString(), true);
        sb.delete(0, sb.length());

        HandRules handRules = new HandRules(activity);
        // HandRules gets a clone, so the pCard instance just given to the toast is not the object
        // passed on for removal.
        handRules.removeActionCardFromHand((PlayerCardBean) pCard.clone());
    }

    /**
     * Declines to counter. If option 105 holds an address, the pending payment continues through
     * PaymentRules.responsePayment with a message built from options 108, 110 and 138. Otherwise
     * position 1's sign is reset, and the first pending case among options 152, 144 and 155 is
     * resolved. The method then sets option 134 to "NO" and starts AsyncTaskRunner with 109. The
     * option-144 case sets 134 itself and returns early.
     */
    public void ignoreJustSayNo(List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2) {
        // The timer is cancelled before any option is read or changed.
        Constant.gameMethod.cancelTimer();
        String updateAddress = null;
        int amountToPay = 0;
        int event = 0;

        Object object = Constant.gameMethod.getActionOption(105);
        if (object != null)
            updateAddress = (String) object;

        object = Constant.gameMethod.getActionOption(108);
        // Option 108 holds the amount as an int. When it is absent, the amount stays 0 and the
        // message reads "0M".
        if (object != null)
            amountToPay = (int) object;

        Object object1 = Constant.gameMethod.getActionOption(110);
        if (object1 != null)
            event = (int) object1;

        if (updateAddress != null) {
            Player player = PlayerService.findPlayer(updateAddress);
            String msg = "";
            if (player != null) {
                StringBuilder sb = new StringBuilder();
                // For a player named P, 3 owed and an event name E, the text is "<b>P</b> ask you
                // to pay <b>3M</b> for <b>E</b>".
                sb.append("<b>").append(player.get_name()).append("</b>").append(" ask you to pay ");
                sb.append("<b>").append(amountToPay).append("M").append("</b>");
                sb.append(" for ").append("<b>").append(Constant.actionEventName(event)).append("</b>");
                msg = sb.toString();
                sb.delete(0, sb.length());
                // Option 138 holds an int multiplier, and when set it replaces the message. With
                // amountToPay 3 and multiplier 2, the text is "… double the rent from 3M to
                // <b>6M</b>".
                object1 = Constant.gameMethod.getActionOption(138);
                if (object1 != null) {
                    int doubleRent = (int) object1;
                    sb.append("<b>").append(player.get_name()).append("</b>").append(" double the rent from ");
                    sb.append(amountToPay).append("M to ").append("<b>");
                    sb.append(amountToPay * doubleRent).append("M").append("</b>");
                    msg = sb.toString();
                    sb.delete(0, sb.length());
                }
            }

            // Runs even when the requesting player is not found. In that case msg is the empty
            // string.
            PaymentRules paymentRules = new PaymentRules(activity);
            paymentRules.responsePayment(updateAddress, event, msg);
        } else {
            // Same reset that justSayNoActionCard applies when no counter card exists, here fixed
            // to position 1.
            Constant.gameMethod.setBtnSign(1, true, null);
            Player player = PlayerService.findActivePlayer(1);
            if (player != null) {
                Constant.gameMethod.deleteActionOption(172, player.getPlayerPointView());
            }

            // Both options are read before branching, so option 152 takes precedence over 144 when
            // both are set.
            Object objectForcedDealOwnSelectedPlayer = Constant.gameMethod.getActionOption(144);
            Object objectDealBreakerSelectedPlayer = Constant.gameMethod.getActionOption(152);
            if (objectDealBreakerSelectedPlayer != null) {
                // This branch needs option 154 as a String address and option 153 as an int
                // property position alongside 152. A missing 153 cannot be unboxed to int.
                String fromWhoAddress = (String) Constant.gameMethod.getActionOption(154);
                // Option 152 holds a point view, and the player behind it must be active, because
                // get_address is called on the lookup directly.
                String toWhoAddress = PlayerService.findActivePlayerByPointView((int) objectDealBreakerSelectedPlayer).get_address();

                int propPosition = (int) Constant.gameMethod.getActionOption(153);
                StringBuilder sb = new StringBuilder();
                String name = "?";
                Player playerFrom = PlayerService.findPlayer(fromWhoAddress);
                Player playerTo = PlayerService.findPlayer(toWhoAddress);

                if (playerFrom != null)
                    name = playerFrom.get_name();

                // An unknown stealing player appears as "?".
                sb.append("<b>").append(name).append("</b>").append(" has stolen ");
                // "your full property" when the target is this device's address. Otherwise the
                // text uses the target's name, or "?" when that player is not found.
                if (toWhoAddress.equals(Constant.gameMethod.getLocalAddress()))
                    sb.append("your full property");
                else {
                    String name1 = "?";
                    if (playerTo != null)
                        name1 = playerTo.get_name();

                    sb.append("<b>").append(name1).append("'s").append("</b>").append(" full property");
                }
                String title = sb.toString();
                sb.delete(0, sb.length());

                if (playerTo != null) {
                    // The toast shows the cards at propPosition of the target, and that set is
                    // then refreshed. Both steps are skipped when the target player is not found.
                    List<PlayerCardBean> existPcb = PlayerCardService.findPropertyByPropertyPosition(playerTo.getIndexPosition(), propPosition);
                    Constant.gameMethod.customToast(existPcb, null, null, title, true);
                    int positionFromAddress = playerTo.getIndexPosition();

                    PropertyRules propertyRules = new PropertyRules(activity);
                    propertyRules.refreshMovedPropByPropPosition(positionFromAddress, propPosition);
                }

                // clear data
                Constant.gameMethod.deleteActionOption(154);
                Constant.gameMethod.deleteActionOption(152);
                Constant.gameMethod.deleteActionOption(153);
                Constant.gameMethod.deleteActionOption(110);
            } else if (objectForcedDealOwnSelectedPlayer != null) {
                // Options 144 and 145 hold point views of active players. Both are turned into
                // addresses before the options are deleted.
                String fromWhoAddress = PlayerService.findActivePlayerByPointView((int) objectForcedDealOwnSelectedPlayer).get_address();
                String toWhoAddress = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(145)).get_address();

                int cardKeyFrom = (int) Constant.gameMethod.getActionOption(143);
                int cardKeyTo = (int) Constant.gameMethod.getActionOption(147);

                // The values are already copied into locals, so the options can be cleared before
                // processForcedDealActionCard runs.
                Constant.gameMethod.deleteActionOption(144);
                Constant.gameMethod.deleteActionOption(145);
                Constant.gameMethod.deleteActionOption(143);
                Constant.gameMethod.deleteActionOption(147);
                Constant.gameMethod.deleteActionOption(110);

                String name = "?";
                Player playerFrom = PlayerService.findPlayer(fromWhoAddress);
                if (playerFrom != null)
                    name = playerFrom.get_name();

                StringBuilder sb = new StringBuilder();
                // Unlike the other messages, the name here is not wrapped in <b>.
                sb.append(name).append(" has swapped your property");
                String title = sb.toString();
                sb.delete(0, sb.length());

                Constant.gameMethod.customToast(beanList1, beanList2, null, title, true);

                // Set here as well because the return below skips the shared lines at the end of
                // the method.
                ActionOptionBean actionOptionBean = new ActionOptionBean(134, "NO", 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());

                ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                // Receives the card keys and addresses read above, with false as the last flag.
                forcedDealRules.processForcedDealActionCard(cardKeyFrom, cardKeyTo, fromWhoAddress, toWhoAddress, false);
                return;
            } else if (Constant.gameMethod.getActionOption(155) != null) {
                PropertyRules propertyRules = new PropertyRules(activity);
                propertyRules.removeOtherPropertyForSlyDeal();
                Constant.gameMethod.deleteActionOption(110);
            }

            // Reached by the option-152 path, the option-155 path and the path where none of the
            // three options is set.
            ActionOptionBean actionOptionBean = new ActionOptionBean(134, "NO", 0);
            Constant.gameMethod.setActionOption(actionOptionBean.clone());
            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
            runner.execute(String.valueOf(109));
        }
    }

    /**
     * Returns the "sync_no_from" string, or null when the key is absent or unreadable. A
     * JSONException is printed rather than thrown.
     */
    private String handleActionSayNoFrom(JSONObject jo) {
        String whoPay = null;
        if (jo.has("sync_no_from")) {
            try {
                whoPay = jo.getString("sync_no_from");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return whoPay;
    }

    /**
     * Same as handleActionSayNoFrom, but for "sync_no_val". The value is compared with "YES" and
     * "NO" by the callers below.
     */
    String handleActionSayNoValue(JSONObject jo) {
        String whoPay = null;
        if (jo.has("sync_no_val")) {
            try {
                whoPay = jo.getString("sync_no_val");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return whoPay;
    }

    /**
     * Applies a remote reply to a Just Say No prompt. It acts only when both updateAddress and a
     * "sync_no_from" value exist, and then it opens the drawer. With option 106 set, only a "YES"
     * reply is handled here. Otherwise the event is stored in option 110 and processSayNoResponse
     * takes over. The method returns false on a JSONException, or on "YES" when the updateAddress
     * player is unknown. Otherwise it returns true.
     */
    boolean processResponseJustSayNo(JSONArray jsonArray, String updateAddress, PlayerCardBean pcb, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2) {
        try {
            boolean isValid = true;
            int event = -1;
            String sayNoFrom = null;
            String sayNoValue = null;
            // Index 0 is skipped. When a key appears more than once, the last element containing
            // it wins.
            for (int i = 1; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                if (jobj.has("sync_act_event"))
                    event = Constant.gameMethod.handleActionEvent(jobj);

                if (jobj.has("sync_no_from"))
                    sayNoFrom = handleActionSayNoFrom(jobj);

                if (jobj.has("sync_no_val"))
                    sayNoValue = handleActionSayNoValue(jobj);
            }

            if (updateAddress != null && sayNoFrom != null) {
                Constant.monopolyTableScreen.getDrawer().openDrawer(GravityCompat.START);

                // With option 106 set, a reply other than "YES" changes nothing and still returns
                // true.
                if (Constant.gameMethod.getActionOption(106) != null) {
                    // Option 166 is looked up per responding address. Its presence decides between
                    // the Double Rent wording and the Rent wording, and it later decides how
                    // option 166 is updated.
                    Object objectTampungDoubleRent = Constant.gameMethod.getActionOption(166, sayNoFrom);
                    Object objectDoubleRent = Constant.gameMethod.getActionOption(138);
                    if (sayNoValue != null && sayNoValue.equals("YES")) {
                        Player player = PlayerService.findPlayer(updateAddress);
                        if (player != null) {
                            StringBuilder sb = new StringBuilder();
                            if (objectDoubleRent != null) {
                                if (objectTampungDoubleRent != null) {
                                    sb.append("<b>").append(player.get_name()).append("</b>").append(" use ");
                                    sb.append("<b>").append("Just Say No").append("</b>").append(" against your ");
                                    sb.append("<b>").append("Double Rent").append("</b>").append(" action");

                                    String msg = null;
                                    Object obj = Constant.gameMethod.getActionOption(172, player.getPlayerPointView());
                                    if (obj != null)
                                        msg = (String) obj;

                                    // The stored sign text may end with " and <b>Double Rent</b>".
                                    // Splitting keeps the part before it, so "X and <b>Double
                                    // Rent</b>" becomes "X".
                                    if (msg != null) {
                                        StringBuilder sb1 = new StringBuilder();
                                        sb1.append(" and ").append("<b>").append("Double Rent").append("</b>");
                                        if (msg.contains(sb1.toString()))
                                            msg = msg.split(sb1.toString())[0];
                                        sb1.delete(0, sb1.length());
                                    }

                                    // The sign is set to false with the trimmed text. The
                                    // option-172 entry is replaced by that text, so later reads no
                                    // longer mention Double Rent.
                                    Constant.gameMethod.setBtnSign(player.getIndexPosition(), false, msg);
                                    Constant.gameMethod.deleteActionOption(172, player.getPlayerPointView());

                                    ActionOptionBean aob = new ActionOptionBean(172, msg, player.getPlayerPointView());
                                    Constant.gameMethod.setActionOption(aob.clone());
                                } else {
                                    sb.append("<b>").append(player.get_name()).append("</b>").append(" use ");
                                    sb.append("<b>").append("Just Say No").append("</b>").append(" against your ");
                                    sb.append("<b>").append("Rent").append("</b>").append(" action");
                                    // Without a 166 entry, the action is treated as plain rent.
                                    // The sign resets and the player's option-172 entry is
                                    // removed.
                                    Constant.gameMethod.setBtnSign(player.getIndexPosition(), true, null);
                                    Constant.gameMethod.deleteActionOption(172, player.getPlayerPointView());
                                }
                            } else {
                                sb.append("<b>").append(player.get_name()).append("</b>").append(" use ");
                                sb.append("<b>").append("Just Say No").append("</b>").append(" against your ");
                                // For example, event 3 gives "… against your <b>name</b> action",
                                // where name is the result of actionEventName(3). An event of -1
                                // or 0 gives "… against your action".
                                if (event > 0)
                                    sb.append("<b>").append(Constant.actionEventName(event)).append("</b>").append(" action");
                                else
                                    sb.append("action");
                                Constant.gameMethod.setBtnSign(player.getIndexPosition(), true, null);
                                Constant.gameMethod.deleteActionOption(172, player.getPlayerPointView());
                            }

                            String title = sb.toString();
                            sb.delete(0, sb.length());

                            // pcb must be non-null here, because it is cloned for the toast.
                            Constant.gameMethod.customToast(beanList1, beanList2, (PlayerCardBean) pcb.clone(), title, true);
                        } else
                            isValid = false;

                        if (objectTampungDoubleRent != null) {
                            // double rent
                            ActionOptionBean doubleRentBean = (ActionOptionBean) objectTampungDoubleRent;
                            // An entry whose action key is 4 is re-stored for the same address
                            // with value 2. Any other key removes the entry.
                            if (doubleRentBean.getActionKey() == 4) {
                                ActionOptionBean actionOptionBean = new ActionOptionBean(166, sayNoFrom, 2);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            } else
                                Constant.gameMethod.deleteActionOption(166, sayNoFrom);
                        } else {
                            PaymentRules paymentRules = new PaymentRules(activity);
                            // Without a 166 entry, the responding address is recorded through
                            // PaymentRules.setWhoPaid.
                            paymentRules.setWhoPaid(sayNoFrom);
                        }
                    }
                } else {
                    // Only a positive event overwrites option 110. With -1, whatever option 110
                    // already holds is what processSayNoResponse reads.
                    if (event > 0) {
                        ActionOptionBean actionOptionBean = new ActionOptionBean(110, "", event);
                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    }
                    processSayNoResponse((PlayerCardBean) pcb.clone(), sayNoValue, updateAddress, beanList1, beanList2);
                }
            }

            return isValid;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Applies a "YES" or "NO" Just Say No answer from updateAddress. "YES" needs a non-null card.
     * It shows who blocked which action, clears the three deal maps, and on the local turn
     * rechecks the hand. "NO" resets the player's sign and then handles options 124, 139 and 150
     * in turn, resuming or cleaning up each. Any other value, or null, does nothing.
     */
    public void processSayNoResponse(PlayerCardBean sayNoCard, String sayNoValue, String updateAddress, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2) {
        // Locking on the application context means calls through any instance of this class run
        // one at a time, with other code that locks the same object.
        synchronized (activity.getApplicationContext()) {
            log.debug("processSayNoResponse");
            Player p = PlayerService.findPlayer(updateAddress);
            StringBuilder sb = new StringBuilder();
            if (sayNoValue != null && sayNoValue.equals("YES") && sayNoCard != null) {
                log.debug("processSayNoResponse yes");
                int event = 0;
                Object eventObject = Constant.gameMethod.getActionOption(110);
                if (eventObject != null)
                    event = (int) eventObject;
                if (p != null) {
                    sb.append("<b>").append(p.get_name()).append("</b>").append(" use ");
                    sb.append("<b>").append("Just Say No").append("</b>").append(" against ");
                    // "your" on the local turn. Otherwise the text uses the possessive name of the
                    // player whose address is in option 100. If neither is available, the action
                    // name follows "against " directly.
                    if (Constant.monopolyTableScreen.isYourTurn())
                        sb.append("your ");
                    else {
                        ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
                        if (turnBean != null) {
                            Player player = PlayerService.findPlayer(turnBean.getActionValue());
                            if (player != null) {
                                sb.append("<b>").append(player.get_name()).append("'s ").append("</b>");
                            }
                        }
                    }

                    // Same trimming of " and <b>Double Rent</b>" from the option-172 text as in
                    // processResponseJustSayNo. The trimmed text is then stored back for this
                    // player.
                    if (Constant.gameMethod.getActionOption(138) != null) {
                        String msg = null;
                        Object obj = Constant.gameMethod.getActionOption(172, p.getPlayerPointView());
                        if (obj != null)
                            msg = (String) obj;

                        if (msg != null) {
                            StringBuilder sb1 = new StringBuilder();
                            sb1.append(" and ").append("<b>").append("Double Rent").append("</b>");
                            if (msg.contains(sb1.toString()))
                                msg = msg.split(sb1.toString())[0];
                            sb1.delete(0, sb1.length());
                        }

                        Constant.gameMethod.setBtnSign(p.getIndexPosition(), false, msg);
                        Constant.gameMethod.deleteActionOption(172, p.getPlayerPointView());

                        ActionOptionBean aob = new ActionOptionBean(172, msg, p.getPlayerPointView());
                        Constant.gameMethod.setActionOption(aob.clone());
                        sb.append("<b>").append("Double Rent").append("</b>").append(" action");
                    } else {
                        Constant.gameMethod.setBtnSign(p.getIndexPosition(), true, null);
                        Constant.gameMethod.deleteActionOption(172, p.getPlayerPointView());

                        // For example, with no turn owner found and event 0, the text reads
                        // "<b>P</b> use <b>Just Say No</b> against action".
                        if (event > 0)
                            sb.append("<b>").append(Constant.actionEventName(event)).append("</b>");
                        else
                            sb.append("action");
                    }
                }

                log.debug("processSayNoResponse: " + sb.toString());
                Constant.gameMethod.customToast(beanList1, beanList2, sayNoCard, sb.toString(), true);
                sb.delete(0, sb.length());

                // All three deal maps are cleared whichever action was blocked, so no pending
                // choice survives the block.
                SlyDealRules slyDealRules = new SlyDealRules(activity);
                slyDealRules.clearMapSlyDeal();

                ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                forcedDealRules.clearMapForcedDeal();

                DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                dealBreakerRules.clearMapDealBreaker();
                // Only on the local turn: the current alert dialog goes to checkIdle, and the hand
                // is rechecked using the result of checkEndAction.
                if (Constant.monopolyTableScreen.isYourTurn()) {
                    Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                    Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                    if (player != null) {
                        HandRules handRules = new HandRules(activity);
                        handRules.checkHandCards(Constant.gameMethod.checkEndAction(), player.getIndexPosition(), false);
                    }
                }
            } else if (sayNoValue != null && sayNoValue.equals("NO")) {
                if (p != null) {
                    Constant.gameMethod.setBtnSign(p.getIndexPosition(), true, null);
                    // The reset runs before the deals resume. An unknown player skips it, and the
                    // deals are still processed.
                    Constant.gameMethod.deleteActionOption(172, p.getPlayerPointView());
                }

                log.debug("processSayNoResponse no");
                Object objectSlyDeal = Constant.gameMethod.getActionOption(124);
                // Options 126 and 130 default to -1. Only a card key above -1 starts
                // processSlyDealActionCard. Otherwise the sly-deal map is cleared.
                if (objectSlyDeal != null) {
                    log.debug("ACTION_SLY_DEAL_CARD");
                    int selectedPlayer = -1;
                    int selectedPropCardKey = -1;

                    Object object = Constant.gameMethod.getActionOption(126);
                    if (object != null)
                        selectedPlayer = (int) object;

                    Object object1 = Constant.gameMethod.getActionOption(130);
                    if (object1 != null)
                        selectedPropCardKey = (int) object1;

                    log.debug("processSayNoResponse selectedPlayer " + selectedPlayer + " selectedPropCardKey " + selectedPropCardKey);
                    SlyDealRules slyDealRules = new SlyDealRules(activity);
                    if (selectedPropCardKey > -1) {
                        log.debug("processSlyDealActionCard");
                        // Moves the card from the selected player, who must be active under that
                        // point view, to this device's address. Both flags are false.
                        slyDealRules.processSlyDealActionCard(selectedPropCardKey, 0, PlayerService.findActivePlayerByPointView(selectedPlayer).get_address(), Constant.gameMethod.getLocalAddress(), false, false);
                    } else {
                        log.debug("processSlyDealActionCard else");
                        slyDealRules.clearMapSlyDeal();

                        if (Constant.monopolyTableScreen.isYourTurn()) {
                            Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                            Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                            if (player != null) {
                                HandRules handRules = new HandRules(activity);
                                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), player.getIndexPosition(), false);
                            }
                        }
                    }
                } else {
                    log.debug("ACTION_SLY_DEAL_CARD null");
                    PropertyRules propertyRules = new PropertyRules(activity);
                    // With no pending option 124, other properties are removed through
                    // PropertyRules.
                    propertyRules.removeOtherPropertyForSlyDeal();
                }

                Object objectForcedDeal = Constant.gameMethod.getActionOption(139);
                if (objectForcedDeal != null) {
                    log.debug("ACTION_FORCED_DEAL_CARD");
                    int cardKeyFrom = -1;

                    Object object = Constant.gameMethod.getActionOption(143);
                    if (object != null)
                        cardKeyFrom = (int) object;


                    // When option 143 is absent, cardKeyFrom stays -1 and this block does nothing:
                    // it neither processes nor clears the map.
                    if (cardKeyFrom > -1) {
                        int cardKeyTo = -1;

                        object = Constant.gameMethod.getActionOption(147);
                        if (object != null)
                            cardKeyTo = (int) object;

                        int fromPlayer = -1;
                        Object object1 = Constant.gameMethod.getActionOption(144);
                        if (object1 != null)
                            fromPlayer = (int) object1;

                        int toPlayer = -1;
                        Object object2 = Constant.gameMethod.getActionOption(145);
                        if (object2 != null)
                            toPlayer = (int) object2;

                        // Both keys must be above -1. With option 143 set but option 147 missing,
                        // the forced-deal map is cleared instead.
                        if (cardKeyFrom > -1 && cardKeyTo > -1) {
                            log.debug("processForcedDealActionCard");
                            ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                            // Options 144 and 145 must hold point views of active players, since
                            // get_address is called on each lookup directly.
                            forcedDealRules.processForcedDealActionCard(cardKeyFrom, cardKeyTo, PlayerService.findActivePlayerByPointView(fromPlayer).get_address(), PlayerService.findActivePlayerByPointView(toPlayer).get_address(), false);
                        } else {
                            log.debug("processForcedDealActionCard else");
                            ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                            forcedDealRules.clearMapForcedDeal();

                            if (Constant.monopolyTableScreen.isYourTurn()) {
                                Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
                                Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
                                if (player != null) {
                                    HandRules handRules = new HandRules(activity);
                                    handRules.checkHandCards(Constant.gameMethod.checkEndAction(), player.getIndexPosition(), false);
                                }
                            }
                        }
                    }
                } else {
                    log.debug("ACTION_FORCED_DEAL_CARD null");
                    ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                    forcedDealRules.removeOtherPropertyForForcedDeal();
                }

                Object objectDealBreaker = Constant.gameMethod.getActionOption(150);
                // A pending option 150 is continued asynchronously by starting AsyncTaskRunner
                // with 112. Otherwise other properties are removed through PropertyRules.
                if (objectDealBreaker != null) {
                    log.debug("ACTION_DEAL_BREAKER_CARD");
                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                    runner.execute(String.valueOf(112));
                } else {
                    log.debug("ACTION_DEAL_BREAKER_CARD null");
                    PropertyRules propertyRules = new PropertyRules(activity);
                    propertyRules.removeOtherPropertyForDealBreaker();
                }
            }
        }
    }
}
