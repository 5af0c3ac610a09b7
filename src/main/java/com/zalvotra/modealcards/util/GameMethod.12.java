package com.zalvotra.modealcards.util;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private Context context;
    private AppCompatActivity activity;

    private void syncTo(JSONArray jsonArray, String seqCode, int type, String sendTo) {
        synchronized (activity.getApplicationContext()) {
            log.info("<<<***sync SeqCode***>>>: " + seqCode);
            SequenceCodeBean isExist = SequenceCodeService.findSequence(seqCode);
            if (isExist == null && type == 1 || type == 0) {
                SequenceCodeBean sequenceBean = new SequenceCodeBean();
                sequenceBean.setSeqCode(seqCode);
                sequenceBean.setMessage(jsonArray.toString());
                sequenceBean.setType(type);
                SequenceCodeService.insertSequence((SequenceCodeBean) sequenceBean.clone());
                SequenceCodeBean bean = SequenceCodeService.findSequence(seqCode);

                if (bean != null) {
                    Player localPlayer = getLocalPlayer();
                    if (localPlayer != null) {
                        JSONArray jsonArrayFinal = new JSONArray();
                        try {
                            jsonArrayFinal.put(new JSONObject().put("seq", seqCode));
                            jsonArrayFinal.put(new JSONObject().put("seq_cont", jsonArray.toString()));
                            jsonArrayFinal.put(new JSONObject().put("seq_type", bean.getType()));
                            jsonArrayFinal.put(new JSONObject().put("seq_frm", localPlayer.get_address()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        log.info("<<<***syncTo sendTo***>>>: " + sendTo + " localAddress: " + localPlayer.get_address());
                        if (!sendTo.trim().equals(localPlayer.get_address().trim())) {
                            String toSend = jsonArrayFinal.toString();
                            log.info("syncTo content: " + toSend);
                            log.info("syncTo length: " + toSend.length());
                            PendingSequenceCodeBean b = new PendingSequenceCodeBean();
                            b.setSeqCode(seqCode);
                            b.setPlayerAddress(sendTo);
                            PendingSequenceCodeService.insertPendingSequence((PendingSequenceCodeBean) b.clone());
                            List<PendingSequenceCodeBean> pendinglist = PendingSequenceCodeService.findPendingSequence(sendTo);
                            if (pendinglist.size() == 1) {
                                if (localPlayer.getPlayVia() == 1) {
                                    Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                                } else if (localPlayer.getPlayVia() == 2) {
                                    broadcastDataTo(toSend, sendTo);
                                }
                            }
                        }
                    }
                }
            } else {
                log.error("<<<***sync already exist SeqCode***>>>: " + seqCode);
            }
        }
    }

    public void ping() {
        if (Constant.isInternet) {
            try {
                SaveSharedPreference.setPrefPing(context, "ping");
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("ping", "ping"));
                jsonArrayFinal.put(new JSONObject().put("sync_who", getLocalAddress()));

                List<Player> activePlayer = PlayerService.findAllActivePlayersExceptLocalPlayer();
                if (activePlayer != null) {
                    String toSend = jsonArrayFinal.toString();
                    for (Player p : activePlayer) {
                        broadcastDataTo(toSend, p.get_address());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void pingTo() {
        if (Constant.isInternet && Constant.isHost()) {
            try {
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("ping_to", "ping_to"));
                jsonArrayFinal.put(new JSONObject().put("sync_who", getLocalAddress()));

                List<Player> activePlayer = PlayerService.findAllActivePlayersExceptLocalPlayer();
                if (activePlayer != null) {
                    String toSend = jsonArrayFinal.toString();
                    for (Player p : activePlayer) {
                        SaveSharedPreference.setPrefPingTo(context, p.get_address());
                        broadcastDataTo(toSend, p.get_address());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePingTo(String address) {
        if (Constant.isInternet && Constant.isHost()) {
            SaveSharedPreference.setPrefPingTo(context, address);
        }
    }

    private void responsePing(String toAddress) {
        if (Constant.isInternet) {
            try {
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("resp_ping", "resp_ping"));
                Player p = PlayerService.findPlayer(toAddress);
                if (p != null) {
                    String toSend = jsonArrayFinal.toString();
                    broadcastDataTo(toSend, p.get_address());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void responsePingTo(String toAddress) {
        if (Constant.isInternet) {
            try {
                JSONArray jsonArrayFinal = new JSONArray();
                jsonArrayFinal.put(new JSONObject().put("resp_ping_to", "resp_ping_to"));
                jsonArrayFinal.put(new JSONObject().put("sync_who", getLocalAddress()));
                Player p = PlayerService.findPlayer(toAddress);
                if (p != null) {
                    String toSend = jsonArrayFinal.toString();
                    broadcastDataTo(toSend, p.get_address());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkPing() {
        boolean isInternet = Constant.isInternet;
        try {
            if (isInternet) {
                int size = SaveSharedPreference.getPrefPing(context);
                if (size > 15) {
                    log.info("terminate checkPing size " + size);
                    StringBuilder sb = new StringBuilder();
                    sb.append("There is a problem with your network connection.");
                    if (Constant.isHost()) {
                        sb.append("You can resume the game by re-invite the same players!");
                    } else {
                        sb.append("Please contact your host to resume the game if you still want to continue!");
                    }
                    Constant.gameMethod.customToast(null, null, null, sb.toString(), true);
                    sb.delete(0, sb.length());

                    leaveRoom();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPingTo() {
        if (Constant.isInternet && Constant.isHost()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Constant.monopolyTableScreen.getNoInternetDialog() != null && (Constant.monopolyTableScreen.getNoInternetDialog().dialog == null || Constant.monopolyTableScreen.getNoInternetDialog().dialog.isShowing())) {
                            ConcurrentHashMap<String, Integer> lostPlayers = SaveSharedPreference.getPrefPingTo(context);
                            if (lostPlayers.size() > 0) {
                                for (String s : ((AbstractMap<String, Integer>) lostPlayers).keySet()) {
                                    Player player = PlayerService.findPlayer(s);
                                    if (player != null) {
                                        SaveSharedPreference.removePrefPingTo(activity.getApplicationContext(), player.get_address());
                                    }
                                }
                            }
                        } else {

                            ConcurrentHashMap<String, Integer> lostPlayers = SaveSharedPreference.getPrefPingTo(context);
                            if (lostPlayers.size() > 0) {
                                log.info("lostPlayers " + lostPlayers.size());
                                StringBuilder sb = new StringBuilder();
                                int count = 0;
                                for (String s : ((AbstractMap<String, Integer>) lostPlayers).keySet()) {
                                    if (count > 0) {
                                        sb.append(", ");
                                    }
                                    Player player = PlayerService.findPlayer(s);
                                    if (player != null) {
                                        if (player.getPlayActive() == 1) {
                                            sb.append(player.get_name());
                                        }
                                        SaveSharedPreference.removePrefPingTo(activity.getApplicationContext(), player.get_address());
                                    }

                                    count++;
                                }
                                List<String> playerList = PlayerService.findAllActivePlayerAddressExceptLocalPlayer();
                                Constant.monopolyTableScreen.setNoInternetDialog(new CustomAlertDialog());
                                if (lostPlayers.size() == playerList.size()) {
                                    sb.append(". You need to exit this game! You are able to resume the game by re-invite the same players.");
                                    Constant.monopolyTableScreen.getNoInternetDialog().showDialog(activity, "Connection Problem", "Unable to connect to " + sb.toString(), 9, null);
                                    Constant.monopolyTableScreen.getNoInternetDialog().yesButton.setText(context.getResources().getString(R.string.exit));
                                    Constant.monopolyTableScreen.getNoInternetDialog().dialog.setCancelable(false);
                                } else {
                                    sb.append(". You are able to resume the game by re-invite the same players or continue playing without those players.");
                                    Constant.monopolyTableScreen.getNoInternetDialog().showDialog(activity, "Connection Problem", "Unable to connect to " + sb.toString(), 9, null);
                                    Constant.monopolyTableScreen.getNoInternetDialog().yesButton.setText(context.getResources().getString(R.string.exit));
                                    Constant.monopolyTableScreen.getNoInternetDialog().noButton.setText(context.getResources().getString(R.string.continue_play));
                                    Constant.monopolyTableScreen.getNoInternetDialog().noButton.setVisibility(View.VISIBLE);
                                    Constant.monopolyTableScreen.getNoInternetDialog().dialog.setCancelable(false);
                                }

                                sb.delete(0, sb.length());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void syncResponse(String responseSeqCode, String toAddress, boolean sendAll) {
        synchronized (activity.getApplicationContext()) {
            log.info("<<<***responseSeqCode***>>>: " + responseSeqCode);
            SequenceCodeBean bean = SequenceCodeService.findSequence(responseSeqCode);
            if (bean != null) {
                JSONArray jsonArrayFinal = new JSONArray();
                try {
                    jsonArrayFinal.put(new JSONObject().put("resp_seq_id", responseSeqCode));
                    jsonArrayFinal.put(new JSONObject().put("resp_seq_frm", getLocalAddress()));
                    jsonArrayFinal.put(new JSONObject().put("resp_seq_to", toAddress));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String toSend = jsonArrayFinal.toString();
                log.info("response to send : " + toSend);
                log.info("response length: " + toSend.length());
                Player player = PlayerService.findPlayer(getLocalAddress());

                if (player != null) {
                    if (player.getPlayVia() == 1) {
                        String sendTo = "ALL";
                        if (bean.getType() == 1) {
                            sendTo = toAddress;
                        }

                        Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                    } else if (player.getPlayVia() == 2) {
                        if (sendAll) {
                            broadcastDataAll(toSend);
                        } else {
                            broadcastDataTo(toSend, toAddress);
                        }
                    }
                } else {
                    log.error("player == null");
                }
            }
        }
    }

    public void syncRequestSeq(String seqId, int type, String toAddress, String fromAddress) {
        synchronized (activity.getApplicationContext()) {
            JSONArray jsonArrayFinal = new JSONArray();
            try {
                jsonArrayFinal.put(new JSONObject().put("req_seq", seqId));
                jsonArrayFinal.put(new JSONObject().put("req_seq_to", toAddress));
                jsonArrayFinal.put(new JSONObject().put("req_seq_frm", fromAddress));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String toSend = jsonArrayFinal.toString();
            log.info("toSend syncRequestSeq: " + toSend);
            log.info("toSend syncRequestSeq length: " + toSend.length());
            Player player = PlayerService.findActivePlayer(1);
            if (player != null) {
                if (player.getPlayVia() == 1) {
                    String sendTo = "ALL";
                    if (type == 1) {
                        sendTo = toAddress;
                    }
                    Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                } else if (player.getPlayVia() == 2) {
                    broadcastDataTo(toSend, toAddress);
                }
            }
        }
    }

    public void syncResentSeq(String seqId, String content, int type, String toAddress, String fromAddress) {
        synchronized (activity.getApplicationContext()) {
            JSONArray jsonArrayFinal = new JSONArray();
            try {
                jsonArrayFinal.put(new JSONObject().put("r_seq", seqId));
                jsonArrayFinal.put(new JSONObject().put("r_seq_cont", content));
                jsonArrayFinal.put(new JSONObject().put("r_seq_type", type));
                jsonArrayFinal.put(new JSONObject().put("r_seq_to", toAddress));
                jsonArrayFinal.put(new JSONObject().put("r_seq_frm", fromAddress));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String toSend = jsonArrayFinal.toString();
            log.info("toSend syncResentSeq: " + toSend);
            log.info("toSend syncResentSeq length: " + toSend.length());
            Player player = PlayerService.findActivePlayer(1);
            if (player != null) {
                if (player.getPlayVia() == 1) {
                    String sendTo = "ALL";
                    if (type == 1) {
                        sendTo = toAddress;
                    }
                    Constant.bluetoothChatService.sendMessage(toSend, sendTo);
                } else if (player.getPlayVia() == 2) {
                    broadcastDataTo(toSend, toAddress);
                }
            }
        }
    }

    public void syncMessageCommunication(String split) {
        synchronized (activity.getApplicationContext()) {
            try {
                if (split != null && !Constant.isWaiting) {
                    JSONArray jsonArray = new JSONArray(split);
                    JSONObject jObj = jsonArray.getJSONObject(0);
                    if (jObj.has("ping")) {
                        String fromAddress = jsonArray.getJSONObject(1).getString("sync_who");
                        Constant.gameMethod.responsePing(fromAddress);
                        return;
                    } else if (jObj.has("resp_ping")) {
                        SaveSharedPreference.removePrefPing(context);
                        return;
                    } else if (jObj.has("ping_to")) {
                        String fromAddress = jsonArray.getJSONObject(1).getString("sync_who");
                        Constant.gameMethod.responsePingTo(fromAddress);
                        return;
                    } else if (jObj.has("resp_ping_to")) {
                        String fromAddress = jsonArray.getJSONObject(1).getString("sync_who");
                        SaveSharedPreference.removePrefPingTo(context, fromAddress);
                        return;
                    } else {
                        log.debug("jsonArray " + jsonArray);
                        log.debug("jObj " + jObj);
                        if (jObj.has("seq")) {
                            JSONArray array = new JSONArray(jsonArray.getJSONObject(1).getString("seq_cont"));
                            boolean playAgain = processPlayAgain(array);
                            if (playAgain) {
                                Player local = Constant.gameMethod.getLocalPlayer();
                                Player p = PlayerService.findPlayer(Constant.monopolyTableScreen.getWhoWin());
                                if (p != null && local != null && !local.get_address().equals(p.get_address())) {
                                    Constant.gameMethod.dismissAlertWinDialog();
                                }
                                Constant.monopolyTableScreen.setWhoWin(0);
                                Constant.isWin = false;
                                Constant.gameMethod.deleteActionOption(100);
                                SequenceCodeService.deleteAllSequences();
                                PendingSequenceCodeService.deleteAllPendingSequences();
                                Constant.gameMethod.startPendingTimer();
                            }
                        }
                    }

                    if (jObj.has("seq")) {
                        String seqCode = jObj.getString("seq");
                        String content = jsonArray.getJSONObject(1).getString("seq_cont");
                        int type = jsonArray.getJSONObject(2).getInt("seq_type");
                        String addressFrom = jsonArray.getJSONObject(3).getString("seq_frm");
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }


                        SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
                        if (sequenceBean == null) {
                            processSequence(seqCode, content, type, addressFrom);
                        } else {
                            log.debug("<<<===*** sequence Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " + sequenceBean.getMessage() + " ***===>>>");
                            Constant.gameMethod.syncResponse(seqCode, addressFrom, false);
                        }
                    } else if (jObj.has("req_seq")) {
                        String seqCode = jObj.getString("req_seq");
                        String addressTo = jsonArray.getJSONObject(1).getString("req_seq_to");
                        String addressFrom = jsonArray.getJSONObject(2).getString("req_seq_frm");
                        String localAddress = getLocalAddress();
                        log.debug("<<<===***addressFrom: " + addressFrom + " ***===>>>");
                        log.debug("<<<===***addressTo: " + addressTo + " ***===>>>");
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }
                        String temp2 = Constant.monopolyTableScreen.getResumePlayerAddress(addressTo);
                        if (temp2 != null) {
                            addressTo = temp2;
                        }
                        log.debug("<<<===***addressTo: " + addressTo + " localAddress: " + localAddress + " ***===>>>");
                        if (addressTo.equals(localAddress)) {
                            log.debug("<<<===***REQUEST_SEQUENCE FROM: " + addressFrom + " seqCode: " + seqCode + " ***===>>>");
                            SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
                            if (sequenceBean == null) {
                                log.debug("<<<===*** Request Failed for SqeCode: " + seqCode + " ***===>>>");
                            } else {
                                log.debug("<<<===*** Request Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " + sequenceBean.getMessage() + " ***===>>>");
                                Constant.gameMethod.syncResentSeq(sequenceBean.getSeqCode(), sequenceBean.getMessage(), sequenceBean.getType(), addressFrom, localAddress);
                            }
                        }
                    } else if (jObj.has("resp_seq_id")) {
                        String seqCode = jObj.getString("resp_seq_id");
                        String addressFrom = jsonArray.getJSONObject(1).getString("resp_seq_frm");
                        String addressTo = jsonArray.getJSONObject(2).getString("resp_seq_to");
                        String localAddress = getLocalAddress();
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }
                        String temp2 = Constant.monopolyTableScreen.getResumePlayerAddress(addressTo);
                        if (temp2 != null) {
                            addressTo = temp2;
                        }
                        if (addressTo.equals(localAddress)) {
                            SaveSharedPreference.removePrefPingTo(context, addressFrom);
                            PendingSequenceCodeBean pendingSequenceBean = PendingSequenceCodeService.findPendingSequence(seqCode, addressFrom);
                            if (pendingSequenceBean != null) {
                                PendingSequenceCodeService.deleteSequence((PendingSequenceCodeBean) pendingSequenceBean.clone());
                                if (Constant.mPlaying) {
                                    Constant.gameMethod.deleteActionOption(165, addressFrom);
                                    Constant.gameMethod.startProgressBar();
                                }

                            }

                            Object object = Constant.gameMethod.getActionOption(164);
                            if (object != null && object.equals(seqCode)) {

                                handleWaitSwitchPlayer(addressFrom);

                            }
                        }
                    } else if (jObj.has("r_seq")) {
                        String seqCode = jObj.getString("r_seq");
                        String content = jsonArray.getJSONObject(1).getString("r_seq_cont");
                        int type = jsonArray.getJSONObject(2).getInt("r_seq_type");
                        String addressTo = jsonArray.getJSONObject(3).getString("r_seq_to");
                        String addressFrom = jsonArray.getJSONObject(4).getString("r_seq_frm");
                        String localAddress = getLocalAddress();
                        String temp = Constant.monopolyTableScreen.getResumePlayerAddress(addressFrom);
                        if (temp != null) {
                            addressFrom = temp;
                        }
                        String temp2 = Constant.monopolyTableScreen.getResumePlayerAddress(addressTo);
                        if (temp2 != null) {
                            addressTo = temp2;
                        }
                        log.debug("<<<===***addressTo: " + addressTo + " localAddress: " + localAddress + " ***===>>>");
                        if (addressTo.equals(localAddress)) {
                            SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
                            if (sequenceBean == null) {
                                processSequence(seqCode, content, type, addressFrom);
                            } else {
                                log.debug("<<<===*** resent Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " + sequenceBean.getMessage() + " ***===>>>");
                                Constant.gameMethod.syncResponse(seqCode, addressFrom, false);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Constant.gameMethod.getActionOption(106) != null) {
                Constant.gameMethod.cancelTimer();
            }
        }
    }
}
