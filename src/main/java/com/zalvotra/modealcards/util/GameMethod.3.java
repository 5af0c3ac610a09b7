package com.zalvotra.modealcards.util;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.droidsonroids.gif.GifImageView;

public class GameMethod {

    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private Context context;
    private AppCompatActivity activity;

    public void updatePlayerCardBean(int toPlayerPosition, int playerCardType,
                                     int cardIndexNo, PlayerCardBean pcb) {
        if (pcb != null) {
            pcb.setPlayerType(playerCardType);
            pcb.setNumber(cardIndexNo);
            // Types 1 and 2 always go to position 0, and types 3 to 5 go to toPlayerPosition. Any
            // other type keeps the position pcb already had.
            switch (playerCardType) {
                case 1:
                case 2:
                    pcb.setPlayerPosition(0);
                    break;
                case 3:
                case 4:
                case 5:
                    pcb.setPlayerPosition(toPlayerPosition);
                    break;

            }
            // The service receives a clone, not pcb itself.
            PlayerCardService.updatePlayerCard((PlayerCardBean) pcb.clone());
        }
    }

    public void customToastTurn(final String turnMessage, final Player tmpPlayer, final int gifType) {
        // Inflating views and showing the toast happen on the UI thread, so this method can be
        // called from any thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custome_toast_turn,
                                (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
                        GifImageView gifImage = (GifImageView) layout.findViewById(R.id.gif);
                        //tvProgressBarRoundTitle
                        TextView tvProgressBarRoundTitle = (TextView) layout.findViewById(R.id.textViewRoundTitle);
                        tvProgressBarRoundTitle.setShadowLayer(10.0F, 0.0F,
                                0.0F, activity.getResources().getColor(R.color.blue));
                        //tvProgressBarRoundCounter
                        TextView tvProgressBarRoundCounter = (TextView) layout.findViewById(R.id.textViewRound);
                        tvProgressBarRoundCounter.setShadowLayer(10.0F, 0.0F,
                                0.0F, activity.getResources().getColor(R.color.blue));
                        //tvProgressBarWhoseTurn
                        TextView tvProgressBarWhoseTurn = (TextView) layout.findViewById(R.id.textViewTurn);
                        tvProgressBarWhoseTurn.setShadowLayer(10.0F, 0.0F,
                                0.0F, activity.getResources().getColor(R.color.maroon));

                        StringBuilder sb = new StringBuilder();
                        // For any other gifType no sound plays and the round views keep their
                        // layout visibility.
                        switch (gifType) {
                            case 0:
                                Constant.changePlayerCounter++;
                                // A new round starts only when the turn reaches point view 1.
                                // Other turns hide the round views.
                                if (tmpPlayer.getPlayerPointView() == 1) {
                                    Constant.monopolyTableScreen.setRoundCounter(Constant.monopolyTableScreen.getRoundCounter() + 1);
                                    sb = new StringBuilder().append(activity.getResources().getString(R.string.round))
                                            .append(": ").append(Constant.monopolyTableScreen.getRoundCounter());
                                    Constant.monopolyTableScreen.getTvTotalRound().setText(sb.toString());

                                    tvProgressBarRoundTitle.setVisibility(View.VISIBLE);
                                    tvProgressBarRoundCounter.setVisibility(View.VISIBLE);
                                    tvProgressBarRoundCounter.setText(
                                            String.valueOf(Constant.monopolyTableScreen.getRoundCounter()));
                                } else {
                                    tvProgressBarRoundTitle.setVisibility(View.GONE);
                                    tvProgressBarRoundCounter.setVisibility(View.GONE);
                                }
                                break;
                            case 1:
                                startPlayingMediaPlayer(R.raw.b_day, false);
                                gifImage.setVisibility(View.VISIBLE);
                                gifImage.setImageResource(R.drawable.bday);
                                tvProgressBarRoundTitle.setVisibility(View.GONE);
                                tvProgressBarRoundCounter.setVisibility(View.GONE);
                                break;
                            case 2:
                                startPlayingMediaPlayer(R.raw.ta_da, false);
                                gifImage.setVisibility(View.VISIBLE);
                                gifImage.setImageResource(R.drawable.celebration);
                                tvProgressBarRoundTitle.setVisibility(View.GONE);
                                tvProgressBarRoundCounter.setVisibility(View.GONE);
                                break;
                        }


                        // turnMessage is parsed as HTML, so callers must escape literal "<" or
                        // "&".
                        tvProgressBarWhoseTurn.setText(Html.fromHtml(turnMessage));
                        sb.delete(0, sb.length());

                        // The toast uses the inflated layout as its view and is centred
                        // vertically.
                        Toast toast = new Toast(context);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                    }
                });
    }

    public void updateOtherHandValue(final int pointView) {
        // The hand label is updated on the UI thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        log.info("updateOtherHandValue");

                        HandRules handRules = new HandRules(activity);
                        int totalHand = handRules.totalCardInHand(pointView);
                        StringBuilder sb = new StringBuilder();
                        sb.append(totalHand);
                        // Only point views 2 to 5 have a label. For any other value the count is
                        // computed but nothing is shown.
                        switch (pointView) {
                            case 2:
                                //tvhandofplayer2
                                Constant.monopolyTableScreen.getTvHandPlayer2().setText(sb.toString());
                                break;
                            case 3:
                                //tvhandofplayer3
                                Constant.monopolyTableScreen.getTvHandPlayer3().setText(sb.toString());
                                break;
                            case 4:
                                //tvhandofplayer4
                                Constant.monopolyTableScreen.getTvHandPlayer4().setText(sb.toString());
                                break;
                            case 5:
                                //tvhandofplayer5
                                Constant.monopolyTableScreen.getTvHandPlayer5().setText(sb.toString());
                                break;
                        }
                        sb.delete(0, sb.length());
                    }
                });
    }


    public void recyclePlayerCardIndexNo(int toPlayerPosition, int playerCardType,
                                         PlayerCardBean pcb) {
        // recycle
        log.info("recyclePlayerCardIndexNo " + playerCardType);
        switch (playerCardType) {
            case 5:
                log.info("recyclePlayerCardIndexNo PLAYER_CARD_TYPE_PROPERTY");
                log.info("playerPosition " + toPlayerPosition);

                // check if already delete
                PlayerCardBean copyPcb = PlayerCardService.findPlayerCardByKeyAndPlayerPosition(
                        pcb.getCardKey(), toPlayerPosition);
                // Positions are only compacted when the card is no longer found at this player
                // position, so calling this again after the rows are already updated changes
                // nothing.
                if (copyPcb == null) {
                    List<PlayerCardBean> properties = PlayerCardService.findProperties(toPlayerPosition);
                    if (properties != null) {
                        int index = -1;
                        int tmpPropertyPosition = -1;
                        for (PlayerCardBean tmp : properties) {
                            log.info("Before update key " + tmp.getCardKey() +
                                    " PropertyPosition " + tmp.getPropertyPosition());
                            // Compacts property positions to 0, 1, 2... while cards that shared a
                            // position keep sharing one. Example: [0, 0, 2, 3, 3] becomes [0, 0,
                            // 1, 2, 2]. Equal positions must be adjacent in the list, or one group
                            // would get two indexes.
                            if (tmpPropertyPosition != tmp.getPropertyPosition()) {
                                tmpPropertyPosition = tmp.getPropertyPosition();
                                index++;
                            }
                            // tmpPropertyPosition still holds the original value, so grouping
                            // follows the stored positions, not the rewritten ones.
                            if (tmpPropertyPosition != index) {
                                tmp.setPropertyPosition(index);
                                log.info("prepare update key " + tmp.getCardKey() +
                                        " PropertyPosition " + tmp.getPropertyPosition());

                                PlayerCardService.updatePlayerCard(tmp);
                            }
                        }
                    }
                }
                break;
            case 3:
            case 4:
            case 1:
            case 2:
                log.info("recyclePlayerCardIndexNo NOT PLAYER_CARD_TYPE_PROPERTY");
                log.info("playerPosition " + toPlayerPosition);
                List<PlayerCardBean> list = PlayerCardService.findPlayerCard(toPlayerPosition, playerCardType);
                if (list != null) {
                    updateListPlayerCard(list, pcb.getCardKey());
                    list.clear();
                }
                break;

        }
    }

    /**
     * Renumbers one player's cards after a card leaves the list. Cards before the first entry
     * whose key is 0 or equals dropCardKey keep their number. Every later card is stored with
     * number i - 1. Example: keys [10, 7, 12, 15] with dropCardKey 7 give 12 -> 1 and 15 -> 2,
     * while 10 is not written.
     */
    private List<PlayerCardBean> updateListPlayerCard(List<PlayerCardBean> list, int dropCardKey) {
        List<PlayerCardBean> listResult = null;
        if (list != null) {
            listResult = new ArrayList<PlayerCardBean>();
            boolean c = false;
            for (int i = 0; i < list.size(); i++) {
                log.info("list.get(i).getCardKey() " + list.get(i).getCardKey() + " cardKey " + dropCardKey);
                // A key of 0 or the dropped key marks the gap. That entry is left out of the
                // result and sets c, so every card after it gets renumbered.
                if (list.get(i).getCardKey() != 0 &&
                        list.get(i).getCardKey() != dropCardKey) {
                    PlayerCardBean pcb = (PlayerCardBean) list.get(i).clone();
                    if (c) {
                        // Stores a clone with the shifted number so the list entry itself keeps
                        // its old number.
                        pcb.setNumber(i - 1);
                        log.info(" recycle key " + pcb.getCardKey() + " recycle index " + pcb.getNumber());
                        PlayerCardService.updatePlayerCard((PlayerCardBean) pcb.clone());
                    }
                    listResult.add((PlayerCardBean) pcb.clone());
                } else {
                    c = true;
                }
            }
        }
        return listResult;
    }

    /**
     * Returns true when the player may go on, and false when a pending state blocks the action.
     * Every blocking branch except the last shows a warning dialog.
     */
    public boolean checkValidForNextAction(PlayerCardBean pCard) {
        log.info("checkValidWaitingPayment start pCard.getCardType() " + pCard.getCardType() +
                " pCard.getCardTypeKey() " + pCard.getCardTypeKey());
        boolean itemFound = true;
        Object askPaymentObject =
                Constant.gameMethod.getActionOption(105);
        Object waitingPaymentObject =
                Constant.gameMethod.getActionOption(106);
        // This branch must stay before the general payment branch. Otherwise a card of type 2 with
        // type key 8 would be stopped by the payment dialog instead of being played through
        // JustSayNoRules.
        if (!Constant.monopolyTableScreen.isYourTurn() && askPaymentObject != null &&
                pCard.getCardType() == 2 &&
                pCard.getCardTypeKey() == 8) {

            log.info("let it pass JUST_SAY_NO && WAITING_PAYMENT");
            JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
            justSayNoRules.useJustSayNo(pCard, null, null, null);
            itemFound = false;
        } else if (!Constant.monopolyTableScreen.isYourTurn() && askPaymentObject != null) {

            String updateAddress = (String) askPaymentObject;
            // now, it need to pay
            int amountToPay = (Integer) Constant.gameMethod.getActionOption(108);
            int event = (Integer) Constant.gameMethod.getActionOption(110);
            Object object = Constant.gameMethod.getActionOption(138);
            if (object != null) {
                // A multiplier only applies when it is above 0. Example: 3M with doubleRent 2
                // shows a total of 6M.
                int doubleRent = (Integer) object;
                if (doubleRent > 0) {
                    amountToPay *= doubleRent;
                }
            }

            // "?" is shown when no player matches the address.
            String name = "?";
            Player player = PlayerService.findPlayer(updateAddress);
            if (player != null)
                name = player.get_name();
            StringBuilder sb = new StringBuilder();
            sb.append("<b>").append(name).append("</b>").append(" is waiting your payment for ");
            sb.append("<b>").append(Constant.actionEventName(event)).append("</b>").append(". Total is ");
            sb.append("<b>").append(amountToPay).append("M").append("</b>").append(".");
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            onCreateDialog(activity, 2, null);
            sb.delete(0, sb.length());
            itemFound = false;
        } else if (waitingPaymentObject != null && ((int[]) waitingPaymentObject).length > 0) {
            log.info("checkValidWaitingPayment " + Arrays.toString((int[]) waitingPaymentObject));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((int[]) waitingPaymentObject).length; i++) {
                if (i > 0)
                    sb.append(", ").append(" ");
                String name = "?";
                Player player = PlayerService.
                        findActivePlayerByPointView(((int[]) waitingPaymentObject)[i]);
                if (player != null)
                    name = player.get_name();
                sb.append(name);
            }
            sb.insert(0, "Waiting payment from ");
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            onCreateDialog(activity, 2, null);
            sb.delete(0, sb.length());
            itemFound = false;

            // Both the waiting-payment and the approval branches stop the timer. The
            // payment-request branch does not.
            Constant.gameMethod.cancelTimer();
        } else if (Constant.gameMethod.getActionOption(124) != null ||
                Constant.gameMethod.getActionOption(139) != null ||
                Constant.gameMethod.getActionOption(150) != null) {
            StringBuilder sb = new StringBuilder();
            String name = "?";
            int selectedPlayer = 0;
            Object slyDealSelectedObject = Constant.gameMethod.getActionOption(126);
            Object forcedDealOtherSelectedObject = Constant.gameMethod.getActionOption(145);
            Object dealBreakerSelectedObject = Constant.gameMethod.getActionOption(152);
            // The first option that is set wins: 126, then 145, then 152. If none is set, the
            // lookup uses point view 0.
            if (slyDealSelectedObject != null) {
                selectedPlayer = (int) slyDealSelectedObject;
            } else if (forcedDealOtherSelectedObject != null) {
                selectedPlayer = (int) forcedDealOtherSelectedObject;
            } else if (dealBreakerSelectedObject != null) {
                selectedPlayer = (int) dealBreakerSelectedObject;
            }
            Player player =
                    PlayerService.findActivePlayerByPointView(selectedPlayer);
            if (player != null)
                name = player.get_name();
            sb.append("Waiting approval from ").append(name);
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
            onCreateDialog(activity, 2, null);
            sb.delete(0, sb.length());
            itemFound = false;
            Constant.gameMethod.cancelTimer();
        } else if (Constant.monopolyTableScreen.getWhoWin() > 0) {
            itemFound = false;
        }
        return itemFound;
    }
}
