/*
 * Runs a self-rescheduling sync loop, about every three seconds. Each run asks every player with
 * flag 0 (except the local one) to resend its name. It then resends the first pending sequence to
 * each active remote player, and when nothing is pending anywhere it pings and stops the progress
 * bar. If a winner is also recorded, it processes the win and stops rescheduling. Otherwise, it
 * cancels the pending timer and then schedules a fresh instance on a new Timer stored on the table
 * screen.
 */
package com.zalvotra.modealcards.util.timer;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingSequenceTaskTimer extends TimerTask {

    private static Logger log = LoggerFactory.getLogger(PendingSequenceTaskTimer.class);

    /**
     * Set to false only when no sequences are pending and a winner exists. No successor is
     * scheduled after that.
     */
    private boolean isContinue = true;

    @Override
    public void run() {
        synchronized (this) {
            /*
            * Request a name sync for every other player with flag 0
            * */
            List<Player> players = PlayerService.findPlayersByFlag(0);
            if (players != null && players.size() > 0) {
                // The local address depends on the transport: the internet id, or the Bluetooth
                // adapter address. If neither flag is set, the address stays null and no name
                // requests are sent.
                String address = null;
                if (Constant.isInternet)
                    address = Constant.mMyId;
                else if (Constant.isBluetooth)
                    address = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();

                log.info("<<<***players.size()***>>> " + players.size());
                for (Player p : players) {
                    log.info("<<<***syncChangeName***>>>: " + p.get_name() + " PlayFlag " + p.getPlayFlag()
                            + " PlayIndexPosition() " + p.getIndexPosition()
                            + " p.get_address() " + p.get_address()
                            + " address " + address
                    );
                    if (address != null) {
                        // The local player is skipped. The request key has the form
                        // NAME_<address>_1, built from the remote player's own address.
                        if (!p.get_address().equals(address)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("NAME").append("_")
                                    .append(p.get_address()).append("_")
                                    .append(1);
                            Constant.gameMethod.syncRequestSeq(sb.toString(), 0, p.get_address(), address);
                            sb.delete(0, sb.length());
                        }
                    }
                }
            }

            /*
            * Resend the first pending sequence to each active remote player
            * */
            List<Player> activePlayer = PlayerService.findAllActivePlayersExceptLocalPlayer();
            if (activePlayer.size() > 0) {
                String localAddress = Constant.gameMethod.getLocalAddress();
                for (Player p : activePlayer) {
                    // Only the head of each player's pending list is resent, so that player's
                    // sequences go out one at a time. If the stored sequence can no longer be
                    // found, nothing is resent to that player in this round.
                    List<PendingSequenceCodeBean> listPending = PendingSequenceCodeService.findPendingSequence(p.get_address());
                    if (listPending.size() > 0) {
                        if (listPending.get(0) != null) {
                            log.info("activePlayerExceptLocalPlayer size " + activePlayer.size());
                            PendingSequenceCodeBean b = (PendingSequenceCodeBean) listPending.get(0).clone();
                            SequenceCodeBean seq = SequenceCodeService.findSequence(b.getSeqCode());
                            if (seq != null) {
                                Constant.gameMethod.updatePingTo(p.get_address());

                                Constant.gameMethod.syncResentSeq(
                                        seq.getSeqCode(),
                                        seq.getMessage(),
                                        seq.getType(),
                                        b.getPlayerAddress(),
                                        localAddress
                                );
                                // During play, option 165 records the remote player being waited
                                // for, and the progress bar is shown; both are cleared below once
                                // nothing is pending.
                                if (Constant.mPlaying) {
                                    ActionOptionBean actionOptionBean = new ActionOptionBean(165, p.get_address(), 0);
                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                    Constant.gameMethod.startProgressBar();
                                }

                            }
                        }
                    }
                }
            }

            // This check covers the pending sequences of all players, not just those handled
            // above.
            List<PendingSequenceCodeBean> listPending = PendingSequenceCodeService.findPendingSequences();
            if (listPending.size() == 0) {
                Constant.gameMethod.pingTo();
                Constant.gameMethod.stopProgressBar();
                Constant.gameMethod.deleteActionOption(165);

                if (Constant.monopolyTableScreen.getWhoWin() > 0) {
                    Constant.gameMethod.processWhoWin();
                    Constant.gameMethod.cancelTimer();
                    isContinue = false;
                }
            }
            // The ping checks are skipped while Constant.isWaiting is set.
            if (!Constant.isWaiting) {
                Constant.gameMethod.checkPing();
                Constant.gameMethod.checkPingTo();
                Constant.gameMethod.ping();
            }
            // The pending timer is cancelled before a new Timer and task replace the stored ones.
            Constant.gameMethod.cancelPendingTimer();
            if (isContinue) {
                Constant.monopolyTableScreen.setPendingTimerTask(new PendingSequenceTaskTimer());
                Constant.monopolyTableScreen.setPendingTimer(new Timer());
                if (Constant.monopolyTableScreen.getPendingTimer() != null && Constant.monopolyTableScreen.getPendingTimerTask() != null)
                    Constant.monopolyTableScreen.getPendingTimer().schedule(Constant.monopolyTableScreen.getPendingTimerTask(), 3000L);
            }

        }

    }
}
