package com.zalvotra.modealcards.util;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.RentColorService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Game-flow helper that checks a played card against the current turn and the chosen play
 * condition, and records follow-up state as action options on Constant.gameMethod. The activity
 * and context fields are used for dialogs, rule helpers and shared preferences, so they must be
 * set before these methods run.
 */
public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private AppCompatActivity activity;
    private Context context;

    /**
     * Returns true only when the caller may finish the play straight away. False covers two cases:
     * a refusal, which shows a warning dialog, and a play handed on to a dialog, a rule helper or
     * processRent, which completes it there. Conditions 1000, 1001 and 1002 get card checks. Any
     * other condition is accepted when a local player exists. Without a local player the result is
     * always false.
     */
    public boolean checkValidity(final PlayerCardBean pCard, final int condition) {
        // The turn counter check runs before any card check, and only on the local player's turn.
        // If the value under key 100 is below 1, the hand is checked through HandRules and the
        // play is refused without recording any option. If there is no entry under key 100, this
        // check is skipped.
        if (Constant.monopolyTableScreen.isYourTurn()) {
            ActionOptionBean bean = getTurnAction(100);
            if (bean != null) {
                int countAction = bean.getActionKey();
                log.info("countAction: " + countAction);
                if (countAction < 1) {
                    HandRules hr = new HandRules(activity);
                    hr.checkHandCards(endAction(), 1, false);
                    return false;
                }
            }
        }

        boolean valid = false;
        // With no local player nothing is recorded and false is returned.
        final Player player = getLocalPlayer();
        if (player != null) {
            switch (condition) {
                case 1000:
                    switch (pCard.getCardType()) {
                        case 2:
                            switch (pCard.getCardTypeKey()) {
                                case 1:
                                    valid = true;
                                    ActionOptionBean actionOptionBean = new ActionOptionBean(107, "", 2);
                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    break;
                                case 2: //Action - Double rent, needs to be played with a rent card
                                    valid = false;
                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                    Constant.monopolyTableScreen.setDialogMessage("Double Rent needs to be played with a rent card!");
                                    onCreateDialog(activity, 2, null);
                                    break;

                                case 3: //Action - All other players are asked to pay
                                    valid = true;
                                    // These four options are stored in this order before the timer
                                    // is cancelled. The 111 entry carries "ALL" instead of a
                                    // single player address.
                                    ActionOptionBean actionAddress = new ActionOptionBean(105, player.get_address(), 0);
                                    Constant.gameMethod.setActionOption(actionAddress.clone());
                                    ActionOptionBean actionPayMoney = new ActionOptionBean(108, "", 2);
                                    Constant.gameMethod.setActionOption(actionPayMoney.clone());
                                    ActionOptionBean actionStatus = new ActionOptionBean(110, "", 3);
                                    Constant.gameMethod.setActionOption(actionStatus.clone());
                                    ActionOptionBean actionAskAll = new ActionOptionBean(111, "ALL", 0);
                                    Constant.gameMethod.setActionOption(actionAskAll.clone());
                                    Constant.gameMethod.cancelTimer();
                                    break;

                                case 4: //Action - Take a property from another player that isn't part of a full set
                                    // The card key is recorded before the target search, so it is
                                    // already set when the refusal path calls clearMapSlyDeal.
                                    ActionOptionBean slyDeal = new ActionOptionBean(124, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(slyDeal.clone());

                                    //keep name player and position of single property
                                    int[] playerIds = getActivePlayersExceptPlayerAddress(player.get_address());
                                    log.info("otherPlayers: " + Arrays.toString(playerIds));
                                    // Each candidate gets its own 125 option pairing the
                                    // opponent's point view, stored as text, with one property
                                    // position. For example, two opponents with 2 and 1 non-full
                                    // properties give three entries.
                                    for (int playerPosi : Constant.intArrayAsList(playerIds)) {
                                        Player otherPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                                        if (otherPlayer != null) {
                                            List<Integer> propPositionSelected = PlayerCardService.findNotFullPropertyPosition(otherPlayer.getIndexPosition());
                                            if (propPositionSelected != null && propPositionSelected.size() > 0) {
                                                for (int propPosition : propPositionSelected) {
                                                    ActionOptionBean selectId = new ActionOptionBean(125, String.valueOf(playerPosi), propPosition);
                                                    Constant.gameMethod.setActionOption(selectId.clone());
                                                }
                                            }
                                        }
                                    }

                                    // No 125 entry means no opponent holds a non-full set, so the
                                    // card is refused.
                                    if (Constant.gameMethod.getActionOption(125) == null) {
                                        valid = false;
                                        SlyDealRules sdr = new SlyDealRules(activity);
                                        sdr.clearMapSlyDeal();

                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("This action card can not be used there is no non-full set of property available in other players!");
                                        onCreateDialog(activity, 2, null);
                                    } else {
                                        valid = true;
                                    }
                                    break;

                                case 5: //Action - One other player is asked to pay
                                    // This case always returns false. With exactly one opponent
                                    // the payment request is sent at once. Otherwise a
                                    // player-choice dialog (code 5) under confirmation code 2
                                    // finishes the play.
                                    int[] otherPlayers = getActivePlayersExceptPlayerAddress(player.get_address());
                                    log.info("otherPlayers: " + Arrays.toString(otherPlayers));
                                    List<Integer> oPlayers = Constant.intArrayAsList(otherPlayers);

                                    ActionOptionBean actionOptionCard = new ActionOptionBean(123, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(actionOptionCard.clone());

                                    ActionOptionBean actionPlayer = new ActionOptionBean(105, player.get_address(), 0);
                                    Constant.gameMethod.setActionOption(actionPlayer.clone());

                                    ActionOptionBean actionDebtMoney = new ActionOptionBean(108, "", 5);
                                    Constant.gameMethod.setActionOption(actionDebtMoney.clone());

                                    ActionOptionBean actionBirthdayPaymentMoney = new ActionOptionBean(110, "", 5);
                                    Constant.gameMethod.setActionOption(actionBirthdayPaymentMoney.clone());
                                    if (oPlayers.size() == 1) {
                                        // If the single opponent is not found, no 111 option is
                                        // written and no request is sent.
                                        Player oPlayer = PlayerService.findActivePlayerByPointView(oPlayers.get(0));
                                        if (oPlayer != null) {
                                            String address = oPlayer.get_address();
                                            ActionOptionBean actionAskPayMoney = new ActionOptionBean(111, address, 0);
                                            Constant.gameMethod.setActionOption(actionAskPayMoney.clone());
                                            debtCollectorAskOnePlayerToPay();
                                        }
                                    } else {
                                        Constant.monopolyTableScreen.setConfirmationCode(2);
                                        onCreateDialog(5, oPlayers, (PlayerCardBean) pCard.clone(), null, false);
                                    }
                                    // Written on every path of this case, after the request or
                                    // dialog.
                                    ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(actionDraft.clone());
                                    valid = false;
                                    break;

                                case 6: //Action - House, only on a full set
                                    // Candidates are the player's full sets without a house. One
                                    // candidate is handled directly; several open a choice dialog
                                    // (code 3). valid stays false either way, because
                                    // processMultiHouseOrHotel places the card.
                                    List<Integer> listPropPosition = PlayerCardService.findFullPropertyPositionWithoutHouse(player.getIndexPosition());
                                    if (listPropPosition != null && listPropPosition.size() > 0) {
                                        valid = false;
                                        if (listPropPosition.size() == 1) {
                                            processMultiHouseOrHotel(pCard, listPropPosition.get(0), player.getIndexPosition(), false);
                                        } else {
                                            onCreateDialog(3, listPropPosition, (PlayerCardBean) pCard.clone(), null, false);
                                        }
                                        ActionOptionBean actionDraftHouse = new ActionOptionBean(174, "false", 0);
                                        Constant.gameMethod.setActionOption(actionDraftHouse.clone());
                                    } else {
                                        valid = false;
                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("House action card can only be used if the is full set of property (Not for Railroad and Utility)!");
                                        onCreateDialog(activity, 2, null);
                                    }
                                    break;

                                case 9: //Action - Hotel, only on a full set with house
                                    // Follows the house case, with candidates taken from
                                    // findFullPropertyPositionWithoutHotel.
                                    List<Integer> listHotelPos = PlayerCardService.findFullPropertyPositionWithoutHotel(1);
                                    if (listHotelPos != null && listHotelPos.size() > 0) {
                                        valid = false;
                                        if (listHotelPos.size() == 1) {
                                            processMultiHouseOrHotel(pCard, listHotelPos.get(0), player.getIndexPosition(), false);
                                        } else {
                                            onCreateDialog(3, listHotelPos, (PlayerCardBean) pCard.clone(), null, false);
                                        }
                                        ActionOptionBean actionDraftHotel = new ActionOptionBean(174, "false", 0);
                                        Constant.gameMethod.setActionOption(actionDraftHotel.clone());
                                    } else {
                                        valid = false;
                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("Hotel action card can only be used if the is full set of property with house!");
                                        onCreateDialog(activity, 2, null);
                                    }
                                    break;

                                case 8: //Action Just say no
                                    JustSayNoRules jsn = new JustSayNoRules(activity);
                                    // The result is whatever justSayNoWarning returns.
                                    valid = jsn.justSayNoWarning();
                                    break;

                                case 7: //Action - Take a property from another player that isn't part of a full set and give them one of your properties
                                    ActionOptionBean actionForcedDeal = new ActionOptionBean(139, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(actionForcedDeal.clone());
                                    // The player's own non-full sets are checked first, so
                                    // opponents are only scanned when there is something to give
                                    // in exchange.
                                    List<Integer> myPropPositionList = PlayerCardService.findNotFullPropertyPosition(player.getIndexPosition());
                                    if (myPropPositionList != null && myPropPositionList.size() > 0) {
                                        int[] pIds = getActivePlayersExceptPlayerAddress(player.get_address());
                                        log.info("otherPlayers: " + Arrays.toString(pIds));
                                        List<Integer> pPlayers = Constant.intArrayAsList(pIds);
                                        // Old 141 entries are cleared before refilling, so stale
                                        // targets from an earlier play cannot satisfy the null
                                        // check below.
                                        Constant.gameMethod.deleteActionOption(141);
                                        for (int playerPosi : pPlayers) {
                                            Player oPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                                            if (oPlayer != null) {
                                                List<Integer> propPositionOther = PlayerCardService.findNotFullPropertyPosition(oPlayer.getIndexPosition());
                                                if (propPositionOther != null && propPositionOther.size() > 0) {
                                                    for (int i : propPositionOther) {
                                                        ActionOptionBean selectId = new ActionOptionBean(141, String.valueOf(playerPosi), i);
                                                        Constant.gameMethod.setActionOption(selectId.clone());
                                                    }
                                                }
                                            }
                                        }

                                        if (Constant.gameMethod.getActionOption(141) == null) {
                                            valid = false;
                                            ForcedDealRules fdr = new ForcedDealRules(activity);
                                            fdr.clearMapForcedDeal();

                                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                                            Constant.monopolyTableScreen.setDialogMessage("This action card can not be used, there is no non-full set of property available in other players!");
                                            onCreateDialog(activity, 2, null);
                                        } else {
                                            // Old 140 entries are cleared the same way. Then one
                                            // 140 option is stored per own non-full property
                                            // position, followed by 144 with the player's point
                                            // view.
                                            Constant.gameMethod.deleteActionOption(140);
                                            for (int i : myPropPositionList) {
                                                ActionOptionBean selectId = new ActionOptionBean(140, "", i);
                                                Constant.gameMethod.setActionOption(selectId.clone());
                                            }
                                            ActionOptionBean actionPlayerId = new ActionOptionBean(144, "", player.getPlayerPointView());
                                            Constant.gameMethod.setActionOption(actionPlayerId.clone());
                                            valid = true;
                                        }
                                    } else {
                                        valid = false;
                                        ForcedDealRules fdr = new ForcedDealRules(activity);
                                        fdr.clearMapForcedDeal();

                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("This action card can not be used. There is no non-full set of property available!");
                                        onCreateDialog(activity, 2, null);
                                    }

                                    break;

                                case 10: //Action - Take a full set of properties from another player
                                    ActionOptionBean actionDealBreaker = new ActionOptionBean(150, "", pCard.getCardKey());
                                    Constant.gameMethod.setActionOption(actionDealBreaker.clone());
                                    int[] playersId = getActivePlayersExceptPlayerAddress(player.get_address());
                                    log.info("otherPlayers: " + Arrays.toString(playersId));
                                    List<Integer> myPlayers = Constant.intArrayAsList(playersId);
                                    // Old 151 entries are cleared before refilling, so only
                                    // opponents' current full sets count toward the check below.
                                    Constant.gameMethod.deleteActionOption(151);
                                    for (int playerPosi : myPlayers) {
                                        Player oPlayer = PlayerService.findActivePlayerByPointView(playerPosi);
                                        if (oPlayer != null) {
                                            List<Integer> fullPropPosition = PlayerCardService.findFullPropertyPosition(oPlayer.getIndexPosition());
                                            if (fullPropPosition != null && fullPropPosition.size() > 0) {
                                                for (int i : fullPropPosition) {
                                                    ActionOptionBean selectId = new ActionOptionBean(151, String.valueOf(playerPosi), i);
                                                    Constant.gameMethod.setActionOption(selectId.clone());
                                                }
                                            }
                                        }
                                    }

                                    if (Constant.gameMethod.getActionOption(151) == null) {
                                        valid = false;
                                        DealBreakerRules dbr = new DealBreakerRules(activity);
                                        dbr.clearMapDealBreaker();
                                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                                        Constant.monopolyTableScreen.setDialogMessage("This action card can not be used there is no full set of property available in other players!");
                                        onCreateDialog(activity, 2, null);
                                    } else {
                                        valid = true;
                                    }
                                    break;

                                default:
                                    valid = true;
                                    break;
                            }
                            break;

                        case 3: //Rent card
                            valid = false;
                            // Collects the property positions rent can be charged on. It stays
                            // empty if nothing matches.
                            List<Integer> propPositionList = new ArrayList<>();
                            // Per the log, key 6 is the wild rent. It takes every property
                            // position the player owns, so any owned property qualifies.
                            if (pCard.getCardTypeKey() == 6) {
                                log.info("wild rent: " + pCard.getCardTypeKey());
                                int[] otherPlayers = getActivePlayersExceptPlayerAddress(player.get_address());
                                log.info("otherPlayers: " + Arrays.toString(otherPlayers));
                                List<Integer> listOtherPlayers = Constant.intArrayAsList(otherPlayers);
                                if (pCard.getCardTypeKey() == 6) {
                                    List<PlayerCardBean> propPosList = PlayerCardService.findListOfPropertyPosition(player.getIndexPosition());
                                    if (propPosList != null && propPosList.size() > 0) {
                                        for (PlayerCardBean pcb : propPosList) {
                                            propPositionList.add(pcb.getPropertyPosition());
                                        }
                                    }
                                }
                                // Needs at least one property and one opponent. With one opponent
                                // the target address is recorded and rent is processed now. With
                                // more, a dialog (code 1) under confirmation code 1 takes over.
                                if (propPositionList.size() > 0 && listOtherPlayers.size() > 0) {
                                    if (listOtherPlayers.size() == 1) {
                                        Player oPlayer = PlayerService.findActivePlayerByPointView(listOtherPlayers.get(0));
                                        if (oPlayer != null) {
                                            ActionOptionBean actionMrkPayAddress = new ActionOptionBean(111, oPlayer.get_address(), 0);
                                            Constant.gameMethod.setActionOption(actionMrkPayAddress.clone());
                                        }
                                        processRent(propPositionList, (PlayerCardBean) pCard.clone());
                                    } else {
                                        Constant.monopolyTableScreen.setConfirmationCode(1);
                                        onCreateDialog(1, listOtherPlayers, (PlayerCardBean) pCard.clone(), propPositionList, false);
                                    }
                                    ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(actionDraft.clone());
                                } else {
                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                    Constant.monopolyTableScreen.setDialogMessage("Properties you own not in one of these colours!");
                                    onCreateDialog(activity, 2, null);
                                }
                            } else {
                                // Colour rent gathers positions for every property key linked to
                                // the card's rent colour. processRent is called even when the list
                                // is empty, and no warning is shown here.
                                log.info("pCard.getCardTypeKey(): " + pCard.getCardTypeKey());
                                List<RentLinkBean> rl = RentColorService.findRentColor(pCard.getCardTypeKey());
                                if (rl != null && rl.size() > 0) {
                                    for (RentLinkBean r : rl) {
                                        log.info("r.getKey(): " + r.getKey() + " r.getPropertyKey(): " + r.getPropertyKey());
                                        List<Integer> l = PlayerCardService.findPropertyPosition(1, r.getPropertyKey());
                                        if (l != null && l.size() > 0) {
                                            propPositionList.addAll(l);
                                        }
                                    }
                                }
                                log.info("propPositionList.size(): " + propPositionList.size());
                                processRent(propPositionList, (PlayerCardBean) pCard.clone());
                                ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                Constant.gameMethod.setActionOption(actionDraft.clone());
                            }
                            break;
                        default:
                            valid = true;
                            break;
                    }
                    break;

                case 1001:
                    // Only the multi-colour property wildcard (type 5, key 8) goes to the colour
                    // choice dialog. Every other card is accepted.
                    switch (pCard.getCardType()) {
                        case 5:
                            switch (pCard.getCardTypeKey()) {
                                case 8: //Property wildcard multi-color
                                    valid = false;
                                    PropertyRules pr = new PropertyRules(activity);
                                    pr.dialogMultiColorWildcard((PlayerCardBean) pCard.clone());

                                    ActionOptionBean actionDraft = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(actionDraft.clone());
                                    break;

                                default:
                                    valid = true;
                                    break;
                            }
                            break;
                        default:
                            valid = true;
                            break;
                    }
                    break;

                case 1002: //Put into bank
                    // Only the multi-colour property wildcard is refused for the bank. Every other
                    // card is accepted.
                    switch (pCard.getCardType()) {
                        case 5:
                            switch (pCard.getCardTypeKey()) {
                                case 8: //Property wildcard multi-color
                                    valid = false;
                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                    Constant.monopolyTableScreen.setDialogMessage("Property Wildcard Multi-Color is not allowed to put into bank");
                                    onCreateDialog(activity, 2, null);
                                    break;

                                default:
                                    valid = true;
                                    break;
                            }
                            break;
                        default:
                            valid = true;
                            break;
                    }
                    break;

                default:
                    valid = true;
                    break;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns the point views of all active players except the one with this address, ordered by
     * ascending index position. The array is empty when no other player is active. The list from
     * findAllActivePlayers is sorted in place. Example: players at index positions 2, 0 and 1,
     * with the given address at 0, give the point views of 1 then 2.
     */
    public int[] getActivePlayersExceptPlayerAddress(final String address) {
        int[] array = {};
        List<Player> players = PlayerService.findAllActivePlayers();
        Collections.sort(players, new Comparator<Player>() {
            @Override
            public int compare(Player p1, Player p2) {
                return p1.getIndexPosition() - p2.getIndexPosition();
            }
        });
        log.info("players.size() " + players.size());

        for (int i = 0; i < players.size(); i++) {
            // Every active player's address must be non-null, since equals is called on it.
            if (!players.get(i).get_address().equals(address)) {
                int v = players.get(i).getPlayerPointView();
                // The array grows by one element per matching player.
                array = Constant.addElement(array, v);
            }
        }
        return array;
    }

    /**
     * Sends the payment request for the card stored under option 123 and removes that option. The
     * stored value is cast to PlayerCardBean, so anything else under 123 throws
     * ClassCastException. With no 123 entry, only the confirmation code is reset.
     */
    public void debtCollectorAskOnePlayerToPay() {
        // Reset on every call, including when nothing is sent.
        Constant.monopolyTableScreen.setConfirmationCode(0);
        PlayerCardBean pCard = null;
        Object object = Constant.gameMethod.getActionOption(123);
        if (object != null) {
            pCard = (PlayerCardBean) object;
            Constant.gameMethod.deleteActionOption(123);
        }
        if (pCard != null) {
            ActionOptionBean conditions = new ActionOptionBean(173, "", 0);
            Constant.gameMethod.setActionOption(conditions.clone());
            Constant.gameMethod.cancelTimer();

            // card key and number of the played card, sent as JSON
            List<int[]> arrayList = new ArrayList<>();
            // A one-element list, which Gson writes as a nested array. For example, card key 42
            // with number 3 becomes [[42,3]].
            int[] array = {pCard.getCardKey(), pCard.getNumber()};
            arrayList.add(array);
            // The in-progress flag is set, and the turn action under key 100 is updated with -1,
            // before the request is started.
            SaveSharedPreference.setPrefInProgress(context, true);
            setTurnAction(100, getTurnAction(100), -1);
            AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(activity);
            // The first task argument is the text "103" and the second is the JSON payload.
            asyncTaskRunner.execute(String.valueOf(103), Constant.monopolyTableScreen.getGson().toJson(arrayList));
        }
    }

}
