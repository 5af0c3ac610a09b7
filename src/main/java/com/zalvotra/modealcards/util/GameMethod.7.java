package com.zalvotra.modealcards.util;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private AppCompatActivity activity;
    private Context context;

    // Offers to play a double-rent card held by the player; returns whether one was offered
    private boolean doubleRentActionCard(String title, int playerPosition, int playerType, List<PlayerCardBean> beanList1){
        boolean isExist = false;
        ActionOptionBean beanTurn = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
        if(beanTurn != null && beanTurn.getActionKey() > 1){
            List<PlayerCardBean> bList = PlayerCardService.findPlayerCardByTypeAndTypeKey(playerPosition, playerType, 2, 2);
            // Both matching cards are offered together only when exactly two are held and the turn
            // option's key is 3. Otherwise only the first matching card is offered.
            if(bList != null && bList.size() == 2 && beanTurn.getActionKey() == 3){
                List<Integer> list = new ArrayList<Integer>();
                for(PlayerCardBean b : bList){
                    list.add(b.getCardKey());
                }
                isExist = true;
                // beanList1 must hold at least one card here, because get(0) is read unguarded.
                Constant.gameMethod.onCreateDialog(20, list, beanList1.get(0), null, false);
            }else if(bList != null && bList.size() > 0){
                isExist = true;
                Dialog dialog;
                ImageViewDialog alert = new ImageViewDialog();
                List<PlayerCardBean> beanList = new ArrayList<PlayerCardBean>();
                beanList.add((PlayerCardBean) bList.get(0).clone());
                ActionOptionBean actionOptionBean = new ActionOptionBean(132, "", bList.get(0).getCardKey());
                // The pending option 132 is recorded with the offered card's key before the dialog
                // opens.
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                dialog = alert.showDialog(activity, "This action counts as two of your three possible card plays. Do you want to double the rent?", title, 2, beanList1, beanList, null);
                checkIdle(null, dialog);
            }
        }
        return isExist;
    }

    public void customToast(final List<PlayerCardBean> beanList1,
                            final List<PlayerCardBean> beanList2,
                            final PlayerCardBean bean, final String msg,
                            final boolean isLong) {
        // Toast views are built and shown on the UI thread, as Android requires.
        activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                try {
                    log.info("customToast " + msg);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View layout = inflater.inflate(R.layout.cloud_toast,
                            (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
                    // Passing the inflated layout with a null dialog makes customToast2 read its
                    // views from the layout.
                    customToast2(layout, null, beanList1, beanList2, bean, msg);
                    Toast toast = new Toast(activity);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    if (isLong) {
                        toast.setDuration(Toast.LENGTH_LONG);
                    } else {
                        toast.setDuration(Toast.LENGTH_SHORT);
                    }
                    toast.setView(layout);
                    toast.show();
                    log.info("customToast END");
                } catch (Exception ex) {
                    log.error("Exception", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills a toast layout or a dialog with card popups, a card image and an HTML message. The
     * layout is used when both are given. Views missing from either are skipped, except the image
     * view, which is passed on as found.
     */
    void customToast2(View layout, Dialog dialog, List<PlayerCardBean> beanList1,
                              List<PlayerCardBean> beanList2, PlayerCardBean bean, String msg){
        LinearLayout ly1 = null;
        LinearLayout ly2 = null;
        TextView tvBar = null;
        ImageView imgView = null;
        TextView text = null;
        if(layout != null){
            ly1 = (LinearLayout) layout.findViewById(R.id.lyImage1);
            ly2 = (LinearLayout) layout.findViewById(R.id.lyImage2);
            tvBar = (TextView) layout.findViewById(R.id.tvBar);
            imgView = (ImageView) layout.findViewById(R.id.imgView);
            text = (TextView) layout.findViewById(R.id.textToShow);
        }else if(dialog != null){
            ly1 = (LinearLayout) dialog.findViewById(R.id.lyImage1);
            ly2 = (LinearLayout) dialog.findViewById(R.id.lyImage2);
            tvBar = (TextView) dialog.findViewById(R.id.tvBar);
            imgView = (ImageView) dialog.findViewById(R.id.imgView);
            text = (TextView) dialog.findViewById(R.id.textToShow);
        }
        PropertyRules propertyRules = new PropertyRules(activity);
        // The first row is shown only when it has cards and its container exists.
        if(beanList1 != null && beanList1.size() > 0 && ly1 != null){
            ly1.setVisibility(View.VISIBLE);
            for(PlayerCardBean b : beanList1){
                propertyRules.addPopUpProp((PlayerCardBean)b.clone(), ly1);
            }
            Constant.gameLayout.layoutPopUpProperties(ly1);
        }
        if(beanList2 != null && beanList2.size() > 0){
            // The bar is shown for a non-empty second list even when its row container is missing.
            if(tvBar != null) {
                tvBar.setVisibility(View.VISIBLE);
            }
            if(ly2 != null) {
                ly2.setVisibility(View.VISIBLE);
                for (PlayerCardBean b : beanList2) {
                    propertyRules.addPopUpProp((PlayerCardBean) b.clone(), ly2);
                }
                Constant.gameLayout.layoutPopUpProperties(ly2);
            }
        }
        if(bean != null){
            if(imgView != null)
                imgView.setVisibility(View.VISIBLE);
            int degree = 0;
            // Rotation applies only to keys below 105 of card type 5. Every other card is drawn at
            // 0 degrees.
            if(bean.getCardKey() < 105){
                switch (bean.getCardType()) {
                    case 5:
                        // a wild card not set to its default key is shown upside down
                        CardBean cb = CardService.findCard(bean.getCardKey());
                        if (cb != null) {
                            if (bean.getCardSelectedKey() != cb.getCardTypeBean().getDefaultKey())
                                degree = 180;
                            cb.clear();
                        }
                        break;
                }
            }
            setImageBitmap(imgView, bean.getCardKey(), degree, 2);
        }
        if(text != null){
            // The message is rendered as HTML, so markup in it is interpreted.
            text.setText(Html.fromHtml(msg));
        }
    }

    /**
     * Returns the point of view of the next active player after the local one, counting index
     * positions from 1 to the number of players and wrapping. Returns 0 if there are no players or
     * the local player is not found.
     */
    private int getPointOfviewNextplayer(){
        log.info("getPointOfviewNextplayer");
        int nextViewPlayer = 0;
        List<Player> players = PlayerService.findAllPlayers();
        if(players != null && players.size() > 0){
            for(Player pl : players){
                log.info("getPointOfviewNextplayer name: " + pl.get_name() + " viewPoint: " + pl.getPlayerPointView() + " IndexPosition: " + pl.getIndexPosition() + " PlayActive: " + pl.getPlayActive());
            }
            Player player = PlayerService.findPlayer(getLocalAddress());
            if(player != null){
                int indexP = player.getIndexPosition();
                indexP = indexP + 1;
                // Wraps past the last position. For example, with four players and the local one
                // at 4, the search starts at 1.
                if(indexP > players.size()) {
                    indexP = 1;
                }
                log.info("getPointOfviewNextplayer indexP: " + indexP);
                Player p = PlayerService.findActivePlayer(indexP);
                // walk the index positions, wrapping around, until an active player is found
                while(p == null){
                    log.info("getPointOfviewNextplayer p == null: " + nextViewPlayer);
                    // At least one position must hold an active player for this loop to end.
                    indexP = indexP + 1;
                    if(indexP > players.size()) {
                        indexP = 1;
                    }
                    log.info("getPointOfviewNextplayer indexP: " + indexP);
                    p = PlayerService.findActivePlayer(indexP);
                    if(p == null){
                        log.info("getPointOfviewNextplayer p == null at index: " + indexP);
                    }
                }
                nextViewPlayer = p.getPlayerPointView();
                log.info("getPointOfviewNextplayer name: " + p.get_name() + " nextViewPlayer: " + p.getPlayerPointView() + " IndexPosition: " + p.getIndexPosition() + " indexP: " + indexP + " PlayActive: " + p.getPlayActive());
            }
        }
        log.info("getPointOfviewNextplayer nextViewPlayer: " + nextViewPlayer);
        return nextViewPlayer;
    }

    public void recyclePlayers(String addressLost){
        // Holds the application-context lock so that two lost-connection events cannot rebuild the
        // same lists at the same time.
        synchronized (activity.getApplicationContext()) {
            log.info( "recyclePlayers: " + addressLost);
            Player player = PlayerService.findPlayer(addressLost);
            // All in-game cleanup is done once only: a second call for the same address finds the
            // player already inactive.
            if (Constant.mPlaying && player != null && player.getPlayActive() == 1) {
                // The game record is saved before any cards or players are changed.
                Constant.gameMethod.saveRecordGame();
                Toast.makeText(context, "Device connection was lost from " + player.get_name(), Toast.LENGTH_SHORT).show();
                log.info("Device connection was lost from " + player.get_name());
                int fromIndexView;
                Object waitingPaymentObject = Constant.gameMethod.getActionOption(106);
                // Option 106 comes back as an int[] of points of view, stored as one entry per
                // point of view. The lost player's entry is found by matching addresses, and the
                // option is then deleted and re-added from what is left.
                if(waitingPaymentObject != null && ((int[])waitingPaymentObject).length > 0){
                    int otherPlayers[] = (int[]) waitingPaymentObject;
                    log.debug( "otherPlayers: " + otherPlayers.length);
                    fromIndexView = -1;
                    for (int otherPlayer : otherPlayers) {
                        Player playerLost = PlayerService.findActivePlayerByPointView(otherPlayer);
                        if(playerLost != null && playerLost.get_address().trim().equals(player.get_address().trim())){
                            fromIndexView = otherPlayer;
                            break;
                        }
                    }
                    if(fromIndexView > -1) {
                        otherPlayers = Constant.removeElement(otherPlayers, fromIndexView);
                        log.debug( "otherPlayers: " + otherPlayers.length);
                        Constant.gameMethod.deleteActionOption(106);
                        if(otherPlayers.length > 0){
                            for (int otherPlayer : otherPlayers) {
                                ActionOptionBean actionOptionBean = new ActionOptionBean(106, "", otherPlayer);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                        }else{
                            HandRules handRules = new HandRules(activity);
                            handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                        }
                    }
                }
                // The lost player's cards go back to the deck.
                List<PlayerCardBean> list = PlayerCardService.findPlayerCardByPlayerPosition(player.getIndexPosition());
                if (list != null && list.size() > 0) {
                    DeckRules deckRules = new DeckRules(activity);
                    for (PlayerCardBean c : list) {
                        deckRules.addNewDeck2Card(c.getCardKey());
                    }
                    StringBuilder sbHand = new StringBuilder().append(0);
                    StringBuilder sbMoney = new StringBuilder().append(0).append("M");
                    // Only index positions 2 to 5 have an opponent panel to clear. Other positions
                    // skip the panel update.
                    switch(player.getIndexPosition()){
                        case 2:
                            Constant.monopolyTableScreen.getTvHandPlayer2().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer2().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP2Frame().setVisibility(View.GONE);
                            break;
                        case 3:
                            Constant.monopolyTableScreen.getTvHandPlayer3().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer3().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP3Frame().setVisibility(View.GONE);
                            break;
                        case 4:
                            Constant.monopolyTableScreen.getTvHandPlayer4().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer4().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP4Frame().setVisibility(View.GONE);
                            break;
                        case 5:
                            Constant.monopolyTableScreen.getTvHandPlayer5().setText(sbHand.toString());
                            Constant.monopolyTableScreen.getTvMoneyPlayer5().setText(sbMoney.toString());
                            Constant.monopolyTableScreen.getP5Frame().setVisibility(View.GONE);
                            break;
                    }
                    sbHand.delete(0, sbHand.length());
                    sbMoney.delete(0, sbMoney.length());
                    Constant.gameLayout.clearPropertyLayout(player.getIndexPosition());
                }
                // The lost player is marked inactive before the host election and the wait-list
                // checks below, so findAllActivePlayers no longer counts them. A wait list is
                // treated as complete when its size equals that reduced count.
                player.setPlayActive(0);
                PlayerService.updatePlayer((Player)player.clone());
                if(player.getPlayVia() == 2) {
                    Player hostPlayer = null;
                    List<Player> players = PlayerService.findAllActivePlayers();
                    // A host is chosen only when at least two active players remain. With one
                    // left, hostPlayer stays null and nobody takes over.
                    if(players != null && players.size() > 1){
                        Collections.sort(players, new Comparator<Player>() {
                            public int compare(Player p1, Player p2) {
                                return p1.getPlayerPointView() - p2.getPlayerPointView();
                            }
                        });
                        hostPlayer = (Player) players.get(0).clone();
                    }
                    // the remaining player with the lowest point of view takes over as host
                    if(!Constant.isHost() && hostPlayer != null && hostPlayer.get_address().equals(getLocalAddress())){
                        Constant.isInternetHost = true;
                        // The new host seeds option 158 with every active address only if nothing
                        // is already stored under it.
                        if(Constant.gameMethod.getActionOption(158) == null) {
                            for (Player p : players) {
                                ActionOptionBean actionOptionBean = new ActionOptionBean(158, p.get_address(), 0);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                        }
                    }
                }
                Object object = Constant.gameMethod.getActionOption(158);
                List<String> dealOutList;
                // Options 158, 171 and 163 are settled only by the host.
                if(Constant.isHost() && object != null){
                    dealOutList = (List<String>)object;
                    dealOutList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut TOTAL_PLAYERS " + activePlayers.size() + " dealOutList.size() " + dealOutList.size());
                    // Every remaining active player has reported. For example, a list of four
                    // addresses with three players still active shrinks to three and passes this
                    // check. If it does not pass, the stored entries are replaced with the
                    // shortened list, one entry per address.
                    if(dealOutList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(158);
                        log.info("ASYNC_SWITCH_PLAYER");
                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                        String sleepTime = String.valueOf(100);
                        runner.execute(new String[]{sleepTime, String.valueOf(1), String.valueOf(true)});
                    }else{
                        Constant.gameMethod.deleteActionOption(158);
                        for(String s : dealOutList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (158, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(171);
                if(Constant.isHost() && object != null){
                    dealOutList = (List<String>)object;
                    dealOutList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut TOTAL_PLAYERS " + activePlayers.size() + " dealOutList.size() " + dealOutList.size());
                    if(dealOutList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(171);
                        log.debug( "Constant.mPlaying " + Constant.mPlaying);
                        if(Constant.isHost() && !Constant.mPlaying){
                            log.debug("startGameView.");
                            Constant.gameMethod.startGame();
                        }
                    }else{
                        Constant.gameMethod.deleteActionOption(171);
                        for(String s : dealOutList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (171, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(163);
                if(Constant.isHost() && object != null){
                    dealOutList = (List<String>)object;
                    dealOutList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut TOTAL_PLAYERS " + activePlayers.size() + " dealOutList.size() " + dealOutList.size());
                    if(dealOutList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(163);
                        log.debug("Constant.mPlaying " + Constant.mPlaying);
                        if(!Constant.mPlaying) {
                            log.debug("startGameView.");
                            Constant.monopolyTableScreen.startGameView();
                        }
                    }else{
                        Constant.gameMethod.deleteActionOption(163);
                        for(String s : dealOutList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (163, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(161);
                // Options 161 and 162 are settled only by the player whose turn it is.
                if(Constant.monopolyTableScreen.isYourTurn() && object != null){
                    List<String> resetList = (List<String>)object;
                    resetList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitReset TOTAL_PLAYERS " + activePlayers.size() + " resetList.size() " + resetList.size());
                    if(resetList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(161);
                        if (Constant.gameMethod.getActionOption(107) != null ) {
                            List<PlayerCardBean> listDeck = new ArrayList<PlayerCardBean>();
                            // Up to two cards below the top of deck 1 are collected, skipping
                            // negative indices. For example, with a top of 1, index 0 is added, -1
                            // is skipped, and the list holds one card.
                            int deck = Constant.monopolyTableScreen.getTopDeck1();
                            for(int i = 0; i < 2; i++){
                                deck--;
                                log.info("topDeck1 " + deck);
                                if(deck > -1){
                                    listDeck.add((PlayerCardBean) PlayerCardService.findPlayerCardByNumberAndType(deck, 1).clone());
                                }
                            }
                            Constant.gameMethod.startTimer(listDeck, true);
                        } else if(Constant.monopolyTableScreen.isYourTurn()){
                            HandRules rules = new HandRules(activity);
                            rules.autoDealOutCard();
                        }
                    }else{
                        Constant.gameMethod.deleteActionOption(161);
                        for(String s : resetList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (161, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
                object = Constant.gameMethod.getActionOption(162);
                if(Constant.monopolyTableScreen.isYourTurn() && object != null){
                    List<String> switchList = (List<String>)object;
                    switchList.remove(addressLost);
                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitSwitchPlayer TOTAL_PLAYERS " + activePlayers.size() + " switchList.size() " + switchList.size());
                    if(switchList.size() == activePlayers.size()) {
                        Constant.gameMethod.deleteActionOption(162);
                        // Option 164 is cleared together with 162 once the switch starts.
                        Constant.gameMethod.deleteActionOption(164);
                        log.info("ASYNC_SWITCH_PLAYER");
                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                        String sleepTime = String.valueOf(100);
                        // The switch goes to the next active player's point of view. This is 0 if
                        // the local player is not found.
                        runner.execute(new String[]{sleepTime, String.valueOf(getPointOfviewNextplayer()), String.valueOf(true)});
                    }else{
                        Constant.gameMethod.deleteActionOption(162);
                        for(String s : switchList){
                            ActionOptionBean actionOptionBean = new ActionOptionBean (162, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
            }
            // This runs whether or not a game is in progress, and even if the lost address matches
            // no player. When not playing, the lost player was never set inactive above, so this
            // count can still include them.
            List<Player> players = PlayerService.findAllActivePlayers();
            // Lobby with more than one active player: the lost player is removed and the rest are
            // renumbered. With two players, one of them lost, this branch is taken and a single
            // player remains.
            if(!Constant.mPlaying && players != null && players.size() > 1){
                PlayerService.deletePlayer(addressLost);
                final List<Player> playerList = PlayerService.findAllPlayers();
                Collections.sort(playerList, new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p1.getPlayerPointView() - p2.getPlayerPointView();
                    }
                });
                int pointView = 0;
                List<Player> tempPlayer = new ArrayList<Player>();
                // renumber the remaining players' points of view from 1
                for(int i = 0; i < playerList.size(); i++){
                    log.info("name: " + playerList.get(i).get_name() + " PlayerPointView: " + playerList.get(i).getPlayerPointView());
                    playerList.get(i).setPlayerPointView(i + 1);
                    if(playerList.get(i).get_address().equals(getLocalAddress())) {
                        pointView = playerList.get(i).getPlayerPointView();
                    }
                    tempPlayer.add((Player)playerList.get(i).clone());
                }
                log.info("pointView: " + pointView);
                // Seat positions are rebuilt only if the local device is still in the list.
                if(pointView > 0){
                    Constant.gameMethod.setPlayerIndexPositions(pointView, tempPlayer, true);
                }
            }else if(!Constant.mPlaying && players != null && players.size() < 2){
                resetAll(false);
                Constant.isBluetooth = true;
                mainScreen();
            }
            // Sequences still pending for the lost address are dropped. During play, its option
            // 165 entry is removed too, and the progress bar is restarted.
            List<PendingSequenceCodeBean> list = PendingSequenceCodeService.findPendingSequence(addressLost);
            if(list != null && list.size() > 0){
                for(PendingSequenceCodeBean bean : list){
                    PendingSequenceCodeService.deleteSequence((PendingSequenceCodeBean) bean.clone());
                }
                if(Constant.mPlaying){
                    Constant.gameMethod.deleteActionOption(165, addressLost);
                    Constant.gameMethod.startProgressBar();
                }
            }
        }
    }

}
