package com.zalvotra.modealcards.util;

import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import com.google.android.gms.games.Games;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.rules.BankRules;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Game-flow helpers shared across screens: seating, the turn handover when a player drops out,
 * player names and the player-list views. UI updates are posted through the held activity.
 */
public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private AppCompatActivity activity;

    public void setRecycleNextPlayer(String addressLost){
        // The application context is one object for the whole app, so every block that locks it
        // runs one at a time, whichever activity it was started from.
        synchronized (activity.getApplicationContext()) {

            int indexBeforeP = -1;
            ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
            if (Constant.mPlaying && turnBean != null) {
                Player playerB = PlayerService.findPlayer(turnBean.getActionValue());
                if (playerB != null) {
                    log.info("playerB.getIndexPosition(): " + playerB.getIndexPosition());
                    // The turn moves on only when the dropped player is the one whose turn it is.
                    // Otherwise indexBeforeP stays -1 and the block below is skipped.
                    if (playerB.get_address().equals(addressLost))
                        indexBeforeP = playerB.getIndexPosition() + 1;
                }
            }

            List<Player> players = PlayerService.findAllActivePlayers();
            if (Constant.mPlaying && players != null && players.size() > 0 && indexBeforeP > -1) {
                int nextViewPlayer;

                // This is the seat after the dropped player, wrapped to seat 1. For example, with
                // TOTAL_PLAYERS 4, losing the player in seat 4 gives 5, which becomes 1.
                if (indexBeforeP > Constant.monopolyTableScreen.getTOTAL_PLAYERS())
                    indexBeforeP = 1;

                // walk forward (wrapping around) until an active player is found
                Player p = PlayerService.findActivePlayer(indexBeforeP);
                if (p == null) {
                    // This has no upper bound. It keeps cycling 1..TOTAL_PLAYERS until
                    // findActivePlayer returns someone, so it depends on the non-empty active list
                    // checked above.
                    for (indexBeforeP++; ; indexBeforeP++) {
                        if (indexBeforeP > Constant.monopolyTableScreen.getTOTAL_PLAYERS())
                            indexBeforeP = 1;

                        p = PlayerService.findActivePlayer(indexBeforeP);
                        if (p != null)
                            break;
                    }
                }
                nextViewPlayer = p.getPlayerPointView();
                log.info("nextViewPlayer: " + nextViewPlayer);

                // Only the host starts the turn switch. Option 158 holds a list of addresses and
                // is cleared after one use, whichever branch runs.
                Object object = Constant.gameMethod.getActionOption(158);
                if (Constant.isHost() && object != null) {
                    List<String> list = (List<String>) object;
                    boolean valid = false;
                    for (String s : list) {
                        if (s.equals(addressLost)) {
                            valid = true;
                            break;
                        }
                    }

                    if (!valid) {
                        // The switch here goes to point view 1, not to nextViewPlayer. It runs
                        // only when the dropped address is absent from the list and the list is as
                        // long as the active player list.
                        if (list.size() == players.size()) {
                            log.info("ASYNC_SWITCH_PLAYER");
                            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                            runner.execute(new String[]{String.valueOf(100), String.valueOf(1), String.valueOf(true)});
                        }
                    }
                    Constant.gameMethod.deleteActionOption(158);
                } else if (Constant.isHost() && nextViewPlayer > 0) {
                    log.info("ASYNC_SWITCH_PLAYER");
                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                    runner.execute(new String[]{String.valueOf(100), String.valueOf(nextViewPlayer), String.valueOf(true)});
                }
            }
        }
    }

    void setChangePlayerName(String fromWhoAddress, String newName){
        synchronized (activity.getApplicationContext()) {
            log.debug("<<***=== setChangePlayerName fromWhoAddress: " + fromWhoAddress + " newName: " + newName + "===***>>");
            List<Player> playerList = PlayerService.findAllPlayers();
            if (playerList != null && playerList.size() > 0) {
                for (Player p : playerList) {
                    if (newName != null && p.get_address().equals(fromWhoAddress)) {
                        // The name is stored upper-cased and trimmed. playFlag 1 marks that the
                        // player has set a name. A null newName skips the update, but the screen
                        // refresh below still runs.
                        p.set_name(newName.toUpperCase().trim());
                        p.setPlayFlag(1);

                        log.debug("<<***=== updatePlayer: " + p.get_name() + " PlayFlag: " + p.getPlayFlag() + " IndexPosition: " + p.getIndexPosition() + " PlayActive: "+p.getPlayActive()+"===***>>");

                        PlayerService.updatePlayerName((Player) p.clone());
                    }
                }
            }

            // Before the game starts only the lobby list is refreshed. During play the game screen
            // is shown and the player panels are redrawn.
            if (!Constant.mPlaying) {
                updateInvitedPlayerList();
            }else {
                if (Constant.mCurScreen != R.id.screen_game)
                    Constant.gameMethod.switchToScreen(R.id.screen_game);

                if (Constant.monopolyTableScreen.getDrawer().isDrawerOpen(Gravity.START))
                    Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);

                Constant.gameMethod.refreshPlayerInfo();
            }

        }
    }

    public void updateInvitedPlayerList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constant.isInternet) {
                    Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
                } else {
                    Constant.bluetoothChatService.clearmPlayerListArrayAdapter();
                }

                StringBuilder sb = new StringBuilder();
                String hostVla = null;

                List<Player> list = PlayerService.findAllActivePlayers();
                // Sorts by point view, so the list reads Player 1, Player 2 and so on. Point view
                // 1 is the host, shown as "you" on the host's own device.
                Collections.sort(list, new Comparator<Player>() {
                    public int compare(Player s1, Player s2) {
                        return s1.getPlayerPointView() - s2.getPlayerPointView();
                    }
                });

                int count = 0;
                StringBuilder sbWaiting = new StringBuilder();
                for (Player p : list) {
                    if (p.getPlayerPointView() == 1) {
                        if (Constant.isHost())
                            hostVla = "you";
                        else
                            hostVla = p.get_name();
                    }

                    sb.append("Player ").append(p.getPlayerPointView()).append(": ").append(p.get_name());
                    log.info("Players: "+sb.toString());

                    if (Constant.isInternet) {
                        Constant.gameMethod.addmInternetPlayerListArrayAdapter(sb.toString());

                        // Players with playFlag 0 have not set a name yet. They are listed in the
                        // status line as the ones still being waited for.
                        if (p.getPlayFlag() == 0) {
                            if (count > 0) {
                                sbWaiting.append(", ");
                            }
                            sbWaiting.append(p.get_name());
                            count++;
                        }
                    } else {
                        Constant.bluetoothChatService.addmPlayerListArrayAdapter(sb.toString());

                        if (p.getPlayFlag() == 0) {
                            if (count > 0) {
                                sbWaiting.append(", ");
                            }
                            sbWaiting.append(p.get_name());
                            count++;
                        }
                    }

                    // sb is reused for each player's line, so it is emptied after each one.
                    sb.delete(0, sb.length());
                }

                // Every device except the Internet host is moved to the client screen.
                if (!Constant.isInternetHost)
                    switchToScreen(R.id.screen_client);

                // The status line names the players still waiting to set a name. When there are
                // none, it names the host who must start the game.
                if (Constant.isInternet && count > 0)
                    getTvWaitingInternet().setText("Waiting " + sbWaiting.toString() + " change name");
                else if (Constant.isBluetooth && count > 0)
                    getTvWaitingBluetooth().setText("Waiting " + sbWaiting.toString() + " change name");
                else if (Constant.isInternet && count == 0)
                    getTvWaitingInternet().setText("Waiting " + hostVla + " to start the game!");
                else if (Constant.isBluetooth && count == 0)
                    getTvWaitingBluetooth().setText("Waiting " + hostVla + " to start the game!");

                sbWaiting.delete(0, sbWaiting.length());
            }
        });
    }

    public void SetPlayer(final List<Player> list, boolean isSetIndexPosition) {
        log.debug("SetPlayer: " + list.size());

        // This is posted before the per-player adds below, so the clear runs first. On the UI
        // thread, runOnUiThread runs it at once, so that order still holds.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constant.bluetoothChatService.getmPlayerListArrayAdapter() != null) {
                    Constant.bluetoothChatService.clearmPlayerListArrayAdapter();
                }

                Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
            }
        });

        StringBuilder sb = new StringBuilder();

        int playVia;
        String address = null;

        log.debug("Constant.isBluetooth: " + Constant.isBluetooth);
        log.debug("Constant.isInternet: " + Constant.isInternet);

        if (Constant.isBluetooth) {
            playVia = 1;

            if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null)
                address = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();

            log.debug("PLAY_VIA_BLUETOOTH address: " + address);

        } else if (Constant.isInternet) {
            playVia = 2;
            address = Constant.mMyId;

            log.debug("PLAY_VIA_INTERNET address: " + address);
        } else {
            log.debug("playVia = 0");

            // With neither Bluetooth nor Internet set there is no transport. State is reset and
            // the main screen shown, and no players are stored.
            Constant.gameMethod.resetAll(false);
            Constant.gameMethod.mainScreen();
            return;
        }

        int pointView = 0;
        for (int i = 0; i < list.size(); i++) {
            Player player = PlayerService.findPlayer(list.get(i).get_address());
            // A player already stored keeps its stored name and flags. Only the active state and
            // point view come from the incoming list.
            if (player == null) {
                player = (Player)list.get(i).clone();
            } else {
                player.setPlayActive(list.get(i).getPlayActive());
                player.setPlayerPointView(list.get(i).getPlayerPointView());
            }
            String name = player.get_name();

            if (player.get_address().equals(address)) {
                pointView = player.getPlayerPointView();

                if (Constant.isInternet) {
                    if (Constant.mGoogleApiClient != null && Constant.mGoogleApiClient.isConnected())
                        if (player.getPlayFlag() == 0)
                            name = Games.Players.getCurrentPlayer(Constant.mGoogleApiClient).getName();
                }
            }

            player.set_name(name);
            player.setPlayVia(playVia);

            log.debug("player.getPlayerPointView(): " + player.getPlayerPointView() + " player.get_address() " + player.get_address() + " player.getPlayVia() " + player.getPlayVia() + " player.get_name() " + player.get_name() + " player.get_active() " + player.getPlayActive() + " player.getIndexPosition() " + player.getIndexPosition() + "player.getPlayFlag(): " + player.getPlayFlag());

            sb.append("Player ").append(player.getPlayerPointView()).append(": ").append(player.get_name());
            // The runnable runs later on the UI thread, and sb is cleared and reused below. The
            // text is therefore copied into s now.
            final String s = sb.toString();
            log.debug("Players: " + sb.toString());

            if (Constant.isBluetooth) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Constant.bluetoothChatService.addmPlayerListArrayAdapter(s);
                    }
                });
            } else if (Constant.isInternet) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Constant.gameMethod.addmInternetPlayerListArrayAdapter(s);
                    }
                });
            }

            sb.delete(0, sb.length());

            PlayerService.insertPlayer((Player)player.clone());
        }

        log.debug("pointView: " + pointView + " isSetIndexPosition: " + isSetIndexPosition);

        // pointView stays 0 when no incoming address matches the local one. Index positions are
        // then left unchanged.
        if (pointView > 0 && isSetIndexPosition) {
            Constant.gameMethod.setPlayerIndexPositions(pointView, list, false);
        }
    }

    public void setChangeLocalUserName(){
        Player localPlayer = getLocalPlayer();

        if (localPlayer != null) {
            log.debug("localAddress: "+localPlayer.get_address()+" localname: " + localPlayer.get_name() + " localFlag: " + localPlayer.getPlayFlag()+" localActive: "+localPlayer.getPlayActive() + " Constant.changeNameDialog: " + Constant.changeNameDialog);

            // Without a saved name the player is asked for one. The dialog is opened only if none
            // is already showing.
            SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);
            if (savedNameBean == null) {
                if (localPlayer.getPlayFlag() == 0 && localPlayer.getPlayActive() == 1) {
                    if (Constant.changeNameDialog == null) {
                        ChangeNameDialog changeNameDialog = new ChangeNameDialog();
                        changeNameDialog.showDialog(activity, localPlayer.get_address());
                    }
                }
            } else {
                // Only an active player who has not yet set a name triggers this. Afterwards
                // playFlag is 1, so the name is not sent again.
                if (localPlayer.getPlayFlag() == 0 && localPlayer.getPlayActive() == 1) {
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray();
                        jsonArray.put(new JSONObject().put(String.valueOf(115), String.valueOf(115)));
                        jsonArray.put(new JSONObject().put("sync_who", localPlayer.get_address()));
                        jsonArray.put(new JSONObject().put("sync_name", savedNameBean.getName()));
                        StringBuilder sb = new StringBuilder();
                        // The tag has the form NAME_<address>_1.
                        sb.append("NAME").append("_").append(localPlayer.get_address()).append("_").append(1);
                        Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
                        sb.delete(0, sb.length());

                        //change playFlag to 1
                        Constant.gameMethod.setChangePlayerName(localPlayer.get_address(), savedNameBean.getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else
            log.error("localPlayer null");
    }

    /**
     * Gives the local player index position 1 and the others the following indices in seat order,
     * wrapping around. This assumes point views run 1..size without gaps. Example: with 4 players
     * and pointView 3, c starts at 3, so point views 1,2,3,4 get indices 3,4,1,2.
     */
    public void setPlayerIndexPositions(int pointView, List<Player> pList, boolean updatePointView) {
        // Sorts the caller's list in place.
        Collections.sort(pList, new Comparator<Player>() {
            public int compare(Player s1, Player s2) {
                return s1.getPlayerPointView() - s2.getPlayerPointView();
            }
        });

        log.debug("setPlayerIndexPositions pointView " + pointView + " pList.size() " + pList.size());

        int c = 0;
        switch (pointView) {
            case 1:
                // This always evaluates to 1, so point view 1 keeps the identity mapping.
                c = pList.size() - (pList.size() - 1);
                break;
            case 2:
                c = pList.size();
                break;
            case 3:
                c = pList.size() - 1;
                break;
            case 4:
                c = pList.size() - 2;
                break;
            case 5:
                c = pList.size() - 3;
                break;
        }

        for (int i = 0; i < pList.size(); i++) {
            log.debug("name " + pList.get(i).get_name() + " PointView " + pList.get(i).getPlayerPointView());
            Player p = PlayerService.findPlayer(pList.get(i).get_address());
            if (p != null) {
                // c can pass the size by at most one, so a single reset to 1 is enough.
                if (c > pList.size())
                    c = 1;

                log.debug("setPlayerIndexPositions name " + p.get_name() + " setIndexPosition: " + c + " setActive: " + p.getPlayActive());
                p.setIndexPosition(c);

                if (updatePointView)
                    p.setPlayerPointView(pList.get(i).getPlayerPointView());

                PlayerService.updatePlayerIndexPosition((Player) p.clone(), updatePointView);
                // c moves on only for players found in the store, so an address with no stored
                // player uses up no index.
                c++;
            }
        }
    }

    public void refreshPlayerInfo(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frames 2-5 are hidden first, and only the seats present below are shown again.
                // The player 1 frame is never hidden.
                Constant.monopolyTableScreen.getP2Frame().setVisibility(View.GONE);
                Constant.monopolyTableScreen.getP3Frame().setVisibility(View.GONE);
                Constant.monopolyTableScreen.getP4Frame().setVisibility(View.GONE);
                Constant.monopolyTableScreen.getP5Frame().setVisibility(View.GONE);

                List<Player> players2 = PlayerService.findAllPlayers();
                // Sorts by index position, so index 1 is the local player's own panel.
                Collections.sort(players2, new Comparator<Player>() {
                    public int compare(Player s1, Player s2) {
                        return s1.getIndexPosition() - s2.getIndexPosition();
                    }
                });

                log.info("TOTAL_PLAYERS: " + Constant.monopolyTableScreen.getTOTAL_PLAYERS());

                BankRules bankRules = new BankRules(activity);

                // players2 must hold at least TOTAL_PLAYERS entries, or get(i) throws.
                for (int i = 0; i < Constant.monopolyTableScreen.getTOTAL_PLAYERS(); i++) {
                    log.info("Name: " + players2.get(i).get_name() + " Point View: " + players2.get(i).getPlayerPointView() + " Index Position: " + players2.get(i).getIndexPosition());
                    switch (players2.get(i).getIndexPosition()) {
                        case 1:
                            Constant.monopolyTableScreen.getTvPlayer1().setText(players2.get(i).get_name());
                            break;
                        case 2:
                            Constant.monopolyTableScreen.getP2Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer2().setText(players2.get(i).get_name());
                            break;
                        case 3:
                            Constant.monopolyTableScreen.getP3Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer3().setText(players2.get(i).get_name());
                            break;
                        case 4:
                            Constant.monopolyTableScreen.getP4Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer4().setText(players2.get(i).get_name());
                            break;
                        case 5:
                            Constant.monopolyTableScreen.getP5Frame().setVisibility(View.VISIBLE);
                            Constant.monopolyTableScreen.getTvPlayer5().setText(players2.get(i).get_name());
                            break;
                    }

                    bankRules.calculateOtherPositionMoney(players2.get(i).getIndexPosition());
                    Constant.gameMethod.setBtnSignVisible(players2.get(i).getIndexPosition());
                }

                // The turn banner is updated only while it is someone else's turn. If the turn
                // holder is not found, the bold name is left empty.
                if (!Constant.monopolyTableScreen.isYourTurn()) {
                    ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
                    if (turnBean != null) {
                        String name = "";
                        if (turnBean.getActionValue() != null) {
                            Player player = PlayerService.findPlayer(turnBean.getActionValue());
                            if (player != null)
                                name = player.get_name();
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append("<b>").append(name).append("'s").append("</b>").append(" turn");
                        String message = sb.toString();
                        sb.delete(0, sb.length());

                        Constant.monopolyTableScreen.getTvWhoseTurn().setText(Html.fromHtml(message));
                    }
                }
            }
        });
    }
}
