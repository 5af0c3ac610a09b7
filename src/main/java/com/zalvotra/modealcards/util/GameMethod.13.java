package com.zalvotra.modealcards.util;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.listener.ToolTipBtnOnClickListener;
import com.zalvotra.modealcards.util.rules.BankRules;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies synced game messages and drives the table screen's dialogs, sign buttons and popup. Work
 * is routed through Constant.gameMethod and Constant.monopolyTableScreen rather than through this
 * instance.
 */
public class GameMethod {
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);

    private AppCompatActivity activity;

    private Context context;

    /**
     * Applies one received message. For type 1 the code must look like "<prefix>-<number>", and
     * only the id directly after the latest local one is applied. Other types skip the order
     * check.
     */
    private void processSequence(String seqCode, String content, int type, String addressFrom) {
        boolean isTrue = true;

        // request missing sequences when the received id does not follow the latest local one
        if (type == 1) {
            if (seqCode == null) {
                log.error("Missing sequence code");
                return;
            }
            String[] splitCode = seqCode.split("-");
            if (splitCode.length < 2) {
                log.error("Invalid sequence code: " + seqCode);
                return;
            }
            int seqId;
            try {
                seqId = Integer.parseInt(splitCode[1]);
            } catch (NumberFormatException e) {
                log.error("Invalid sequence code: " + seqCode);
                return;
            }
            // The latest applied id is one below the next id to be issued. If getNewSeqId()
            // returns 8, the latest is 7, so "X-8" is in order. "X-10" makes seq 8, and "X-8" is
            // requested from the sender. An older id such as "X-5" gives 8 < 5 false, so nothing
            // is requested and the message is dropped.
            int latestSqeId = Constant.gameMethod.getNewSeqId() - 1;
            log.debug("latestSqeId: " + latestSqeId + " seqId - 1 " + (seqId - 1));

            if(latestSqeId == (seqId - 1)) {
                isTrue = true;
            } else {
                isTrue = false;
                int seq = latestSqeId + 1;
                log.debug("request seq: " + seq + " seqId " + seqId);
                // A gap makes this method request only the first missing id. The message that
                // showed the gap is neither applied, stored nor acknowledged, so it has to arrive
                // again later.
                if(seq < seqId) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(splitCode[0]).append("-").append(seq);
                    Constant.gameMethod.syncRequestSeq(sb.toString(), 1, addressFrom,
                            getLocalAddress());
                    sb.delete(0, sb.length());
                }
            }
        }

        if(isTrue) {
            boolean isValid = true;

            //check sequence if exist
            SequenceCodeBean sequenceBean = SequenceCodeService.findSequence(seqCode);
            // A sequence already on record is not applied again. isValid stays true, though, so it
            // is stored and acknowledged once more, which answers a resend whose first
            // acknowledgement was lost.
            if (sequenceBean == null) {
                isValid = Constant.gameMethod.handleMessageBroadcast(seqCode, content);
            } else {
                log.debug("<<<===*** Exist SqeCode: " + sequenceBean.getSeqCode() + " content: " +
                            sequenceBean.getMessage() + " type: " + sequenceBean.getType() +
                            " ***===>>>");
            }

            if(isValid) {
                //insert sequence bean
                SequenceCodeBean insertBean = new SequenceCodeBean();
                insertBean.setSeqCode(seqCode);
                insertBean.setMessage(content);
                insertBean.setType(type);
                SequenceCodeService.insertSequence((SequenceCodeBean) insertBean.clone());

                // The final flag of syncResponse is true only when no game is in progress.
                if(Constant.mPlaying) {
                    //response sequence code
                    Constant.gameMethod.syncResponse(seqCode, addressFrom, false);
                } else {
                    Constant.gameMethod.syncResponse(seqCode, addressFrom, true);
                }
            }
        }
    }

    /**
     * All message handling is serialized on the application context, so concurrent receive threads
     * cannot interleave game-state updates. Returns true only when the caller should store and
     * acknowledge the sequence. Parse errors and ignored messages return false.
     */
    private boolean handleMessageBroadcast(String seqCode, String content) {
        synchronized (activity.getApplicationContext()) {
            boolean isValid = false;
            // Lenient parsing accepts the loosely formed JSON that is embedded as strings inside
            // the message.
            GsonBuilder gbuilder = new GsonBuilder().setLenient();
            gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
            final Gson gson = gbuilder.create();
            JSONArray jsonArray;
            JsonReader reader = null;
            try {
                // Only the first object of the array selects the handler. The handlers receive the
                // whole array.
                jsonArray = new JSONArray(content);
                JSONObject jObj = jsonArray.getJSONObject(0);

                if (jObj.has(String.valueOf(115))) {
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_CHANGE_PLAYER_NAME))");
                    Constant.gameMethod.processChangeName(jsonArray);
                    isValid = true;
                } else if (jObj.has(String.valueOf(117))) {
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_PLAYER_NAME))");
                    Constant.gameMethod.processSyncName(jsonArray);
                    isValid = true;
                } else if (jObj.has("sync_csr")) {
                    log.debug("jObj.has(Constant.SYNC_CHECK_SAVE_RECORD)");
                    Constant.gameMethod.processWaitSyncSaveRecord(jsonArray);
                    isValid = true;
                } else if (jObj.has(String.valueOf(120))) {
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_SYNC_PLAYER))");
                    Constant.gameMethod.processWaitSyncPlayerPointView(jsonArray);
                    isValid = true;
                } else if (jObj.has("play")) {
                    log.debug("jObj.has(Constant.PLAY)");
                    String message = jObj.getString("play");
                    // An empty "play" string leaves reader null. The current deck is then kept,
                    // but a client still starts the game.
                    if(!message.equals("")) {
                        reader = new JsonReader(new StringReader(message));
                        reader.setLenient(true); //lenient parsing of the embedded JSON
                    }

                    // Only a client takes the deck from the message: a Bluetooth client not yet
                    // playing, or a non-host Internet player. On the host isValid stays false, so
                    // a "play" message is neither stored nor acknowledged there.
                    if ((!Constant.mPlaying && Constant.isBluetooth && Constant.bluetoothChatService != null &&
                            !Constant.bluetoothChatService.isHost()) ||
                            (Constant.isInternet && !Constant.isInternetHost)) {

                        if (reader != null) {
                            Constant.monopolyTableScreen.setCardDeck(gson.fromJson
                                    (reader, int[].class));

                            log.debug("**** GameMethod.cardDeck **** " +
                                    Constant.monopolyTableScreen.getCardDeck().length);
                        }

                        //start game
                        log.debug("start Game.");
                        Constant.monopolyTableScreen.startGameView();
                        isValid = true;
                    }

                } else if (jObj.has("ch")) {
                    log.debug("jObj.has(Constant.CHAT)");
                    String message = jObj.getString("ch");
                    reader = new JsonReader(new StringReader(message));
                    reader.setLenient(true); //lenient parsing of the embedded JSON

                    ChatBean chatBean = gson.fromJson(reader, ChatBean.class);
                    // Chat type 1 is always kept in the screen's list, but it is shown only when
                    // the screen is ready for its audio key. Other types are shown at once. Clones
                    // are passed so each holder gets its own copy.
                    if(chatBean.getChatType() == 1) {
                        Constant.monopolyTableScreen.addChatBeanList((ChatBean) chatBean.clone());
                        if(Constant.monopolyTableScreen.isReadyToListen(chatBean.getChatAudioKey())) {
                            Constant.gameMethod.addLocalChatAdapter((ChatBean) chatBean.clone());
                        }
                    } else {
                        Constant.gameMethod.addLocalChatAdapter((ChatBean) chatBean.clone());
                    }

                    isValid = true;
                } else if(jObj.has(String.valueOf(121))) {
                    //sync recycle player card
                    log.debug("jObj.has(String.valueOf(Constant.ASYNC_RECYCLE_PLAYER))");
                    // The anonymous TypeToken subclass keeps the generic map type, which Gson
                    // needs to build a ConcurrentHashMap<String, Integer>.
                    Type listType = new TypeToken<ConcurrentHashMap<String, Integer>>() {}.getType();
                    ConcurrentHashMap<String, Integer> lostPlayers = gson.fromJson
                            (jObj.getString(String.valueOf(121)), listType);

                    //recycle player
                    if(lostPlayers.size() > 0) {
                        for (String s3 : lostPlayers.keySet()) {
                            Player player = PlayerService.findPlayer(s3);
                            if(player != null && player.getPlayActive() == 1) {
                                //recycle player card
                                Constant.gameMethod.recyclePlayers(player.get_address());

                                //sync recycle next player
                                Constant.gameMethod.setRecycleNextPlayer(player.get_address());
                            }
                        }
                    }

                    isValid = true;
                } else {
                    // From here on the key checks are independent ifs, not else-ifs. An object
                    // holding several keys runs every matching handler in this order, and isValid
                    // keeps only the result of the last one. A "sync_finish" object still falls
                    // through to the checks below.
                    if(jObj.has("sync_finish")) {
                        //sync finish to exit game from game table
                        log.debug("jObj.has(Constant.SYNC_FINISH)");
                        Constant.gameMethod.exit();
                        isValid = true;
                    }

                    if (activity != null) {
                        // The table screen is shown before any game action is applied, because the
                        // handlers below update its views.
                        if (Constant.mCurScreen != R.id.screen_game) {
                            Constant.gameMethod.switchToScreen(R.id.screen_game);
                        }

                        if (jObj.has(String.valueOf(116))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_DEAL_OUT))");
                            isValid = Constant.gameMethod.processWaitDealOut(jsonArray);
                        }

                        if (jObj.has(String.valueOf(118))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_RESET_DECK))");
                            isValid = Constant.gameMethod.processWaitResetDeck(jsonArray);
                        }

                        if (jObj.has(String.valueOf(119))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_WAIT_SWITCH_PLAYER))");
                            isValid = Constant.gameMethod.processWaitSwitchPlayer(jsonArray);
                        }

                        if(jObj.has(String.valueOf(103))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_DECK2_CARD))");
                            Constant.gameMethod.checkContinueGame();
                            DeckRules deckRules = new DeckRules(activity);
                            isValid = deckRules.processHandDeck2(jsonArray, seqCode);
                        }

                        if(jObj.has(String.valueOf(104))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_MONEY_CARD))");
                            Constant.gameMethod.checkContinueGame();
                            BankRules bankRules = new BankRules(activity);
                            isValid = bankRules.processBank(jsonArray);
                        }

                        if(jObj.has(String.valueOf(102))) {
                            Constant.gameMethod.checkContinueGame();
                            PropertyRules propertyRules = new PropertyRules(activity);
                            isValid = propertyRules.processProperty(jsonArray);
                        }

                        if(jObj.has(String.valueOf(113))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_PROP_CARD_LOOP))");
                            PropertyRules propertyRules = new PropertyRules(activity);
                            isValid = propertyRules.processPropertyLoop(jsonArray);
                        }

                        if(jObj.has(String.valueOf(101))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_MULTI_CARD))");
                            PropertyRules propertyRules = new PropertyRules(Constant.gameMethod.getActivity());
                            isValid = propertyRules.processPropertyMultiColor(jsonArray);
                        }

                        // A payment stores its own sequence record with type 0 and acknowledges
                        // the address taken from the second array element. It then forces isValid
                        // to false so processSequence does not store or acknowledge it a second
                        // time. A missing second element throws JSONException and ends up in the
                        // catch below.
                        if (jObj.has(String.valueOf(107))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_PAYMENT))");
                            //insert sequence bean
                            SequenceCodeBean insertBean = new SequenceCodeBean();
                            insertBean.setSeqCode(seqCode);
                            insertBean.setMessage(content);
                            insertBean.setType(0);
                            SequenceCodeService.insertSequence((SequenceCodeBean) insertBean.clone());

                            String fromAddress = Constant.gameMethod.handleUpdateAddress
                                    (jsonArray.getJSONObject(1));

                            //response sequence code msg
                            Constant.gameMethod.syncResponse(seqCode, fromAddress, false);

                            PaymentRules paymentRules = new PaymentRules(activity);
                            paymentRules.processPayment(jsonArray);
                            isValid = false;
                        }

                        if(jObj.has(String.valueOf(106))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_DEAL_DECK1_TO_HAND))");
                            DeckRules deckRules = new DeckRules(activity);
                            isValid = deckRules.processDeck1ToHand(jsonArray);
                        }

                        if (jObj.has(String.valueOf(100))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_SWITCH_PLAYER))");
                            isValid = Constant.gameMethod.processSwitchTurn(jsonArray);
                        }

                        if(jObj.has(String.valueOf(108))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_SLY_DEAL))");
                            SlyDealRules slyDealRules = new SlyDealRules(activity);
                            isValid = slyDealRules.processSlyDeal(jsonArray);
                        }

                        if(jObj.has(String.valueOf(109))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_SAY_NO_RESPONSE))");
                            String updateAddress = null;
                            String sayNoValue = null;
                            // Index 0 holds the action key, so the scan starts at 1. A missing
                            // "sync_who" or "sync_no_val" is passed on as null.
                            for (int i = 1; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                if (jobj.has("sync_who")) {
                                    updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);

                                }
                                if (jobj.has("sync_no_val")) {
                                    sayNoValue = jobj.getString("sync_no_val");
                                }
                            }

                            JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                            justSayNoRules.processSayNoResponse(null, sayNoValue,
                                    updateAddress, null, null);
                            isValid = true;
                        }

                        if(jObj.has(String.valueOf(110))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_FORCED_DEAL))");
                            ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                            isValid = forcedDealRules.processForcedDeal(jsonArray);
                        }

                        if(jObj.has(String.valueOf(111))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_DEAL_BREAKER))");
                            DealBreakerRules dealBreakerRules = new DealBreakerRules(Constant.gameMethod.getActivity());
                            isValid = dealBreakerRules.processDealBreaker(jsonArray);
                        }

                        if(jObj.has(String.valueOf(112))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_FULL_PROP))");
                            PropertyRules propertyRules = new PropertyRules(activity);
                            isValid = propertyRules.processAddFullProperty(jsonArray);
                        }

                        if(jObj.has(String.valueOf(114))) {
                            log.debug("jObj.has(String.valueOf(Constant.ASYNC_RESET_DECK2))");
                            DeckRules deckRules = new DeckRules(activity);
                            isValid = deckRules.processResetDeck2(jsonArray);
                        }

                        // stop the timer while a deck-to-hand deal action is pending
                        if(Constant.gameMethod.getActionOption(106) != null) {
                            Constant.gameMethod.cancelTimer();
                        }
                    }
                }

            } catch (JSONException e) {
                isValid = false;
                e.printStackTrace();
                log.error(e.getMessage());
            }

            log.debug("isValid: " + isValid);
            return isValid;
        }
    }

    /**
     * Builds the dialog for ids 2 to 7 and returns null for any other id. Ids 3 and 7 can be
     * cancelled, id 6 is shown at once, and id 5 opens the drawer and shows the chat dialog.
     */
    public Dialog onCreateDialog(AppCompatActivity context, int id, Class<?> className) {
        Dialog dialog = null;
        CustomAlertDialog alert = new CustomAlertDialog();
        switch (id) {
            case 2:
                Constant.monopolyTableScreen.setAlertResponseDialog(alert.showDialog(context, Constant.monopolyTableScreen.getDialogTitle(),
                        Constant.monopolyTableScreen.getDialogMessage(), 2, null));
                dialog = Constant.monopolyTableScreen.getAlertResponseDialog();
                break;
            case 3:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        3, className));
                // This reads alert.dialog, which showDialog has just set, so the call must stay
                // after showDialog.
                alert.dialog.setCancelable(true);
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            case 4:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        4, null));
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            case 5: // add chat message view
                Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);
                Constant.monopolyTableScreen.getChatDialog().show();
                dialog = Constant.monopolyTableScreen.getChatDialog();
                break;
            case 6:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        6, null));
                Constant.monopolyTableScreen.getAlertDialog().show();
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            case 7:
                Constant.monopolyTableScreen.setAlertDialog(alert.showDialog(context, Constant.monopolyTableScreen.
                                getDialogTitle(), Constant.monopolyTableScreen.getDialogMessage(),
                        7, null));
                alert.dialog.setCancelable(true);
                dialog = Constant.monopolyTableScreen.getAlertDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    public void setPrefInProgress(boolean b) {
        SaveSharedPreference.setPrefInProgress(context, b);
    }

    /**
     * isGreen hides the sign button and a red state shows it. The tooltip is stored for any
     * position, but only positions 1 to 5 change a button.
     */
    public void setBtnSign(int position, boolean isGreen, String msg) {
        //change toolTipMessage when perform double rent
        if(!isGreen && msg == null && Constant.gameMethod.getActionOption(138) != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(" and ").append("<b>").append("Double Rent").append("</b>").append(" it to ");
            log.info("<<<===Previous===>>>: " + Constant.monopolyTableScreen.getToolTipMessage().get(position));

            if(Constant.monopolyTableScreen.getToolTipMessage().get(position) != null &&
                    Constant.monopolyTableScreen.getToolTipMessage().get(position).
                    contains(sb.toString())) {
                String[] split = Constant.monopolyTableScreen.getToolTipMessage().get(position).
                        split(sb.toString());
                msg = split[0];
                log.info("<<<===Previous msg===>>>: " + msg);
            } else if(Constant.monopolyTableScreen.getToolTipMessage().get(position) != null) {
                msg = Constant.monopolyTableScreen.getToolTipMessage().get(position);
            }

            sb.delete(0, sb.length());
        }

        Constant.monopolyTableScreen.addToolTipMessage(position, msg);
        switch (position) {
            case 1:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign1().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign1().setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign2().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign2().setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign3().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign3().setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign4().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign4().setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                if(isGreen) {
                    Constant.monopolyTableScreen.getBtnSign5().setVisibility(View.GONE);
                } else {
                    Constant.monopolyTableScreen.getBtnSign5().setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Despite the name, this only attaches click listeners to sign buttons 1 to 5. Visibility is
     * left unchanged, and other positions are ignored.
     */
    private void setBtnSignVisible(int position) {

        switch (position) {
            case 1:
                    Constant.monopolyTableScreen.getBtnSign1().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 2:
                    Constant.monopolyTableScreen.getBtnSign2().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 3:
                    Constant.monopolyTableScreen.getBtnSign3().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 4:
                    Constant.monopolyTableScreen.getBtnSign4().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
            case 5:
                    Constant.monopolyTableScreen.getBtnSign5().setOnClickListener(new
                            ToolTipBtnOnClickListener(activity));
                       break;
        }
    }

    /**
     * The window is dismissed before its view's bitmaps are recycled. Both references are cleared
     * even when the window was not showing, so later calls see no popup.
     */
    public void dismissPopupWindow() {
        if (Constant.monopolyTableScreen.getPopupWindow() != null
                && Constant.monopolyTableScreen.getPopupWindow().isShowing()) {
            log.info("MonopolyTableScreen.popupWindow != null isShowing"
                    + Constant.monopolyTableScreen.getPopupWindow().isShowing());
            Constant.monopolyTableScreen.getPopupWindow().dismiss();
            Constant.recycleBitmap(Constant.monopolyTableScreen.getPopupView());
        }

        Constant.monopolyTableScreen.setPopupWindow(null);
        Constant.monopolyTableScreen.setPopupView(null);
    }

}
