package com.zalvotra.modealcards.util;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.listener.InternetRoomUpdateListener;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);

    private AppCompatActivity activity;

    private Context context;

    private List<Player> setInternetPlayerList(Room room) {
        ConcurrentHashMap<String, Player> playerListTemp = new ConcurrentHashMap<>();
        List<Player> playerList = new ArrayList<>();
        List<Participant> participants = room.getParticipants();
        List<Player> players = PlayerService.findAllPlayersOrderByPointView();
        if (players.size() > 0) {
            for (Player p : players) {
                // The map is seeded with clones of every stored player, keyed by address; for
                // network players the address is the participant id.
                playerListTemp.put(p.get_address(), (Player) p.clone());
            }
        }
        for (Participant p : participants) {
            String pid = p.getParticipantId();
            log.debug("Constant.mMyId " + Constant.mMyId + " p.getParticipantId() " + p.getParticipantId() + "p.getDisplayName() " + p.getDisplayName() + " p.getStatus() " + p.getStatus() + " Participant.STATUS_JOINED " + Participant.STATUS_JOINED);
            // Statuses above JOINED are handled as departures. Statuses below JOINED fall through
            // here and are only counted as waiting at the check further down.
            if (p.getStatus() == Participant.STATUS_JOINED) {
                Player player = PlayerService.findPlayer(pid);
                if (player == null) {
                    player = new Player();
                    player.set_name(p.getDisplayName());
                    // The participant id doubles as the address, so later lookups by participant
                    // id find this player.
                    player.set_address(p.getParticipantId());
                    player.setPlayActive(1);
                    // A new joiner goes only into the local map, not through PlayerService here,
                    // and starts active (1).
                    playerListTemp.put(player.get_address(), (Player) player.clone());
                }
                log.debug("p.getDisplayName() " + player.get_name() + " PlayerPointView " + player.getPlayerPointView() + " PlayActive " + player.getPlayActive());
            } else if (p.getStatus() > Participant.STATUS_JOINED) {
                log.debug("p.getStatus() " + p.getStatus());
                if (!Constant.mPlaying) {
                    boolean cancelGame = shouldCancelGame(room);
                    if (cancelGame) {
                        boolean isWaiting = false;
                        // Any participant still below JOINED means invitations are outstanding.
                        // Then only the leaver is removed and the invite list refreshed; otherwise
                        // the room is left.
                        for (Participant pp : participants) {
                            if (pp.getStatus() < Participant.STATUS_JOINED) {
                                isWaiting = true;
                            }
                        }
                        Player player = PlayerService.findPlayer(pid);
                        if (player != null) {
                            log.debug("lost address: " + player.get_address() + " Constant.invitation.getInviter().getParticipantId()): " + (Constant.invitation != null ? Constant.invitation.getInviter().getParticipantId() : null));
                            // && binds tighter than ||, so this reads the same as the grouped test
                            // further down. The host is the local id when this device hosts, and
                            // otherwise the inviter's participant id.
                            if (Constant.isInternetHost && Constant.mMyId.equals(player.get_address()) || (!Constant.isInternetHost && Constant.invitation != null && player.get_address().equals(Constant.invitation.getInviter().getParticipantId()))) {
                                Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                                Constant.gameMethod.leaveRoom();
                                // The break stops the participant loop once the room is left, so
                                // later participants are not examined.
                                break;
                            } else {
                                if (isWaiting) {
                                    Constant.gameMethod.customToast(null, null, null, player.get_name() + " has left the room!", false);
                                    PlayerService.deletePlayer(player.get_address());
                                    Constant.gameMethod.updateInvitedPlayerList();
                                } else {
                                    Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
                                    Constant.gameMethod.leaveRoom();
                                    break;
                                }
                            }
                        }
                    } else {
                        Player player = PlayerService.findPlayer(pid);
                        if (player != null) {
                            log.debug("lost address: " + player.get_address() + " Constant.invitation.getInviter().getParticipantId()): " + (Constant.invitation != null ? Constant.invitation.getInviter().getParticipantId() : null));
                            if ((Constant.isInternetHost && Constant.mMyId.equals(player.get_address())) || (!Constant.isInternetHost && Constant.invitation != null && player.get_address().equals(Constant.invitation.getInviter().getParticipantId()))) {
                                Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                                Constant.gameMethod.leaveRoom();
                                break;
                            } else {
                                PlayerService.deletePlayer(player.get_address());
                            }
                        }
                    }
                } else {
                    Player player = PlayerService.findPlayer(pid);
                    // A departing host ends the game for everyone, whatever the number of players
                    // still connected.
                    if (player != null && ((Constant.isInternetHost && Constant.mMyId.equals(player.get_address()))
                            || (!Constant.isInternetHost && Constant.invitation != null && player.get_address().equals(Constant.invitation.getInviter().getParticipantId())))) {
                        // host left and end the game
                        Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                        Constant.gameMethod.leaveRoom();
                        break;
                    } else if (player != null && player.getPlayActive() == 1) {
                        boolean cancelGame = shouldCancelGame(room);
                        if (cancelGame) {
                            Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
                            Constant.gameMethod.leaveRoom();
                            break;
                        } else {
                            log.debug("<< peersWhoLeft >>" + player.get_name());
                            StringBuilder sb = new StringBuilder().append(player.get_name()).append(" has left the room!");
                            Constant.gameMethod.customToast(null, null, null, sb.toString(), false);
                            sb.delete(0, sb.length());

                            Constant.gameMethod.recyclePlayers(p.getParticipantId());
                            Constant.gameMethod.setRecycleNextPlayer(p.getParticipantId());
                        }
                    } else {
                        // A departing player who is inactive or unknown ends the game only when
                        // fewer than two participants remain connected.
                        boolean cancelGame = shouldCancelGame(room);
                        if (cancelGame) {
                            log.debug("<< RealTimeMultiplayer.leave >>");
                            Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
                            Constant.gameMethod.leaveRoom();
                            break;
                        }
                    }
                }
            }
        }

        // Point views are assigned only in the lobby, and only when at least one player was
        // collected. During play the list comes back empty. The host gets view 1 and the rest get
        // 2, 3 and so on, in the map's iteration order, which is not insertion order. With three
        // guests they get 2, 3 and 4, and the sort below puts the host first: [host, 2, 3, 4].
        if (!Constant.mPlaying && playerListTemp.size() > 0) {
            List<Player> playerListPoint = new ArrayList<>();
            Player host = null;
            for (Player p : playerListTemp.values()) {
                if ((!Constant.isInternetHost && Constant.invitation != null && p.get_address().equals(Constant.invitation.getInviter().getParticipantId())) || (Constant.isInternetHost && Constant.mMyId != null && Constant.mMyId.equals(p.get_address()))) {
                    p.setPlayerPointView(1);
                    log.info("host name: " + p.get_name());
                    host = (Player) p.clone();
                } else {
                    playerListPoint.add((Player) p.clone());
                }
            }
            // The map is cleared after its players are copied out; the returned list holds clones
            // only.
            playerListTemp.clear();
            if (host != null) {
                // The host takes point view 1, the other players follow from 2
                int pointView = 2;
                for (Player player : playerListPoint) {
                    player.setPlayerPointView(pointView);
                    log.info("other name: " + player.get_name() + " pointView: " + player.getPlayerPointView());
                    playerList.add((Player) player.clone());
                    pointView++;
                }
                playerList.add((Player) host.clone());

                Collections.sort(playerList, new Comparator<Player>() {
                    @Override
                    public int compare(Player s1, Player s2) {
                        // Sorts ascending by point view, so view 1 (the host) comes first.
                        return ((s1.getPlayerPointView() - s2.getPlayerPointView()));
                    }
                });
            } else {
                // No Host!!!
                log.error("Failed to find host");
                // When no host was matched, the room is left and an empty list is returned.
                Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
                Constant.gameMethod.leaveRoom();
            }
        }
        return playerList;
    }

    /**
     * Counts participants connected to the room, the local device included. A result below two
     * means at most one is still connected.
     */
    private boolean shouldCancelGame(Room room) {
        int connectedPlayers = 0;
        for (Participant p : room.getParticipants()) {
            if (p.isConnectedToRoom()) {
                ++connectedPlayers;
            }
        }
        log.debug("<< connectedPlayers >> " + connectedPlayers);
        return connectedPlayers < 2;
    }

    void exit() {
        // This uses the same monitor as the process handlers, so leaving and resetting cannot
        // interleave with an incoming sync message handled on another thread.
        synchronized (activity.getApplicationContext()) {
            log.debug("exit");

            if (Constant.mRoom != null)
                Games.RealTimeMultiplayer.leave(Constant.mGoogleApiClient, new InternetRoomUpdateListener(), Constant.mRoom.getRoomId());

            resetAll(true);
            mainScreen();
        }
    }

    /**
     * Returns the shared state to its menu defaults. isInternetHost goes back to true, mCurScreen
     * to -1, and the Bluetooth service to host at index 0.
     */
    public void resetAll(boolean isShowAd) {
        // The win dialog is dismissed here only when the winner is someone other than the local
        // player.
        if (Constant.monopolyTableScreen.getWhoWin() > 0) {
            Player local = Constant.gameMethod.getLocalPlayer();
            Player p = PlayerService.findPlayer(Constant.monopolyTableScreen.getWhoWin());
            if (p != null && local != null && !local.get_address().equals(p.get_address())) {
                Constant.gameMethod.dismissAlertWinDialog();
            }
        }
        SaveSharedPreference.removePrefPing(context);

        Constant.gameMethod.cancelPendingTimer();
        Constant.gameMethod.cancelTimer();
        Constant.gameMethod.stopViaService();
        Constant.gameLayout.resetLayout();

        Constant.gameMethod.dismissAlertDialog();
        Constant.gameMethod.dismissPopUpDialog();
        Constant.gameMethod.dismissAlertResponseDialog();
        Constant.gameMethod.dismissChangeNameDialog();
        Constant.gameMethod.dismisChatDialog();
        Constant.gameMethod.dismissAlertChooseWildcardDialog();
        Constant.gameMethod.stopPlayingMediaPlayer(0);

        if (Constant.monopolyTableScreen.getTimer() != null) {
            Constant.monopolyTableScreen.stoptimertask();
        }

        if (Constant.vibrator != null) {
            Constant.vibrator.cancel();
        }

        if (Constant.monopolyTableScreen.getmRecordingThread() != null) {
            Constant.monopolyTableScreen.getmRecordingThread().stopRecording();
            Constant.monopolyTableScreen.setmRecordingThread(null);
        }

        if (Constant.monopolyTableScreen.getmPlaybackThread() != null) {
            Constant.monopolyTableScreen.getmPlaybackThread().stopPlayback();
            Constant.monopolyTableScreen.setmPlaybackThread(null);
        }

        Constant.IS_PLAY_AGAIN = false;
        Constant.isBluetooth = false;
        Constant.isInternet = false;
        Constant.isInternetHost = true;
        Constant.isHowPlay = false;

        Constant.mPlaying = false;
        Constant.isWin = false;
        Constant.isWaiting = false;
        Constant.mRoom = null;

        Constant.mMyId = null;
        Constant.invitation = null;
        Constant.mIncomingInvitationId = null;
        Constant.mCurScreen = -1;


        Constant.bluetoothChatService.setHost(true);
        Constant.bluetoothChatService.setMyIndex(0);

        // View changes are posted to the UI thread, so they may run after the fields below have
        // already been reset.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (Constant.monopolyTableScreen.getTvWhoseTurn() != null) {
                    Constant.monopolyTableScreen.getTvWhoseTurn().setText("");
                }

                if (Constant.gameMethod.getmInternetPlayerListArrayAdapter() != null) {
                    Constant.gameMethod.clearmInternetPlayerListArrayAdapter();
                }

                if (Constant.bluetoothChatService.getmPlayerListArrayAdapter() != null) {
                    Constant.bluetoothChatService.clearmPlayerListArrayAdapter();
                }

                if (Constant.monopolyTableScreen.getCountDownTimer() != null) {
                    Constant.monopolyTableScreen.getCountDownTimer().cancel();
                    Constant.monopolyTableScreen.setCountDownTimer(null);
                    Constant.monopolyTableScreen.getTvTimer().setText("");
                }
            }
        });

        Constant.monopolyTableScreen.setRoundCounter(0);
        Constant.monopolyTableScreen.setTOTAL_PLAYERS(0);
        Constant.monopolyTableScreen.setTopDeck1(0);

        Constant.monopolyTableScreen.setWhoWin(0);
        Constant.monopolyTableScreen.setCardDeck(null);
        Constant.monopolyTableScreen.setCardList(null);
        Constant.gameMethod.deleteAllActionOption();
        Constant.changePlayerCounter = 0;

        Constant.monopolyTableScreen.setChatKey(0);
        Constant.monopolyTableScreen.clearChatBeanList();
    }

    private void processChangeName(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            log.debug("processChangeName");
            String playerAddress = null;
            String changeName = null;
            int i = 1;
            try {
                // Element 0 is not read; fields come from index 1 onward. A key repeated in a
                // later element overwrites the earlier value.
                for (; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        playerAddress = handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_name")) {
                        changeName = jobj.getString("sync_name");
                    }
                }

                // Both address and name are required. A JSONException while parsing leaves the
                // name unchanged.
                if (playerAddress != null && changeName != null) {
                    setChangePlayerName(playerAddress, changeName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void processSyncName(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            log.debug("processSyncName");
            String playerAddress = null;
            String changeName = null;
            int flag = 0;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        playerAddress = handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_name")) {
                        changeName = jobj.getString("sync_name");
                    }

                    if (jobj.has("sync_flag")) {
                        flag = jobj.getInt("sync_flag");
                    }
                }

                // The rename applies only when sync_flag is exactly 1. A message without the flag
                // keeps 0 and is ignored.
                if (playerAddress != null && changeName != null && flag == 1) {
                    setChangePlayerName(playerAddress, changeName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean processSwitchTurn(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            boolean isValid = true;
            log.debug("setInitTurnAction");
            int activeViewPlayer = -1;
            int i = 1;
            try {
                for (; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        // whoPass is updated even when the message carries no turn and is
                        // rejected.
                        Constant.whoPass = handleUpdateAddress(jobj);
                    }

                    if (jobj.has("sync_turn")) {
                        activeViewPlayer = handlePlayerTurn(jobj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isValid = false;
            }
            log.debug("activeViewPlayer: " + activeViewPlayer);
            // A parse error after sync_turn was read still switches the turn but returns false. A
            // missing or negative turn returns false without switching.
            if (activeViewPlayer > -1) {
                setInitTurnAction(activeViewPlayer, false);
                switchPlayerTurn(true);
            } else {
                isValid = false;
            }
            return isValid;
        }
    }

    private boolean processWaitDealOut(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            String updateAddress = null;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        updateAddress = handleUpdateAddress(jobj);
                    }
                }

                // A message without sync_who is accepted and changes nothing.
                if (updateAddress == null) return true;
                // Only the host tallies these deal-out acknowledgements, under action option 158.
                if (Constant.isHost()) {
                    List<String> list = null;
                    Object object = Constant.gameMethod.getActionOption(158);
                    if (object != null) {
                        list = (List<String>) object;
                    }
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(updateAddress);

                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitDealOut " + updateAddress + " TOTAL_PLAYERS " + activePlayers.size() + " list.size() " + list.size());
                    // Completion compares counts, not distinct addresses, so a repeated address
                    // counts twice. With 4 active players and 3 stored, the fourth arrival gives 4
                    // == 4, clears the tally and starts the runner with sleep time 100.
                    if (list.size() == activePlayers.size()) {
                        // Completed
                        Constant.gameMethod.deleteActionOption(158);
                        log.info("ASYNC_SWITCH_PLAYER");
                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                        String sleepTime = String.valueOf(100);
                        String methodName = String.valueOf(1);
                        String deckScreen = String.valueOf(true);
                        runner.execute(sleepTime, methodName, deckScreen);

                    } else {
                        // Store the addresses collected so far
                        Constant.gameMethod.deleteActionOption(158);
                        for (String s : list) {
                            ActionOptionBean actionOptionBean = new ActionOptionBean(158, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    private boolean processWaitResetDeck(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            String updateAddress = null;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        updateAddress = handleUpdateAddress(jobj);
                    }
                }

                if (updateAddress == null) return true;
                // Here the tally belongs to the player whose turn it is, under action option 161.
                if (Constant.monopolyTableScreen.isYourTurn()) {
                    List<String> list = null;
                    Object object = Constant.gameMethod.getActionOption(161);
                    if (object != null) {
                        list = (List<String>) object;
                    }
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(updateAddress);

                    List<Player> activePlayers = PlayerService.findAllActivePlayers();
                    log.info("WaitResetDeck " + updateAddress + " TOTAL_PLAYERS " + activePlayers.size() + " list.size() " + list.size());
                    // Same count rule as the deal-out tally: with 3 active players, the third
                    // stored address completes it.
                    if (list.size() == activePlayers.size()) {
                        // Completed
                        Constant.gameMethod.deleteActionOption(161);
                        Object objResult = Constant.gameMethod.getActionOption(107);
                        if (objResult != null) {
                            List<PlayerCardBean> listDeck = new ArrayList<>();
                            // Collects up to two cards of type 1 below topDeck1 and skips negative
                            // indices. topDeck1 = 5 gives 4 and 3, topDeck1 = 1 gives only 0, and
                            // topDeck1 = 0 gives an empty list.
                            int deck = Constant.monopolyTableScreen.getTopDeck1();
                            for (int i = 0; i < 2; i++) {
                                --deck;
                                log.info("topDeck1 " + deck);
                                if (deck > -1) {
                                    PlayerCardBean playerCardBean = PlayerCardService.findPlayerCardByNumberAndType(deck, 1);
                                    listDeck.add((PlayerCardBean) playerCardBean.clone());
                                }
                            }
                            Constant.gameMethod.startTimer(listDeck, true);
                        } else {
                            // Without action option 107, the hand is dealt out automatically
                            // instead of starting the timer.
                            if (Constant.monopolyTableScreen.isYourTurn()) {
                                HandRules handRules = new HandRules(activity);
                                handRules.autoDealOutCard();
                            }
                        }

                    } else {
                        // Store the addresses collected so far
                        Constant.gameMethod.deleteActionOption(161);
                        for (String s : list) {
                            ActionOptionBean actionOptionBean = new ActionOptionBean(161, s, 0);
                            Constant.gameMethod.setActionOption(actionOptionBean.clone());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    private boolean processWaitSwitchPlayer(JSONArray jsonArray) {
        synchronized (activity.getApplicationContext()) {
            String updateAddress = null;
            try {
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_who")) {
                        updateAddress = handleUpdateAddress(jobj);
                    }
                }

                // updateAddress is still null when no element has sync_who, and it is passed on as
                // is.
                return processWaitCompleteSync(updateAddress);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
