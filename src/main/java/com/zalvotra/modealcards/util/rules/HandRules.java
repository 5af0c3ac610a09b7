/*
 * Manages the hand cards of every seat at the table. Hand records come from PlayerCardService
 * under category 3 and are kept in the static game objects on Constant. For position 1 each card
 * gets an image view whose swipe and tap gestures start plays through AsyncTaskRunner commands.
 * Other positions only store the record and refresh a card counter. The shared in-progress
 * preference is set true when a gesture starts a play and reset false by checkHandCards, so
 * gestures are refused in between. checkHandCards also runs the end-of-move checks (seven-card
 * limit, waiting dialogs, a 30 second timer), and autoDealOutCard draws cards from the deck at
 * turn start.
 */
package com.zalvotra.modealcards.util.rules;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.reflect.TypeToken;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.listener.OnSwipeTouchListener;
import com.zalvotra.modealcards.util.listener.RotationListener;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the activity and a text paint. All game state lives in the static holders on Constant
 * and in SaveSharedPreference, so the extra instances created inside callbacks work on the same
 * game as this one.
 */
public class HandRules {
    private static Logger log = LoggerFactory.getLogger(HandRules.class);

    private AppCompatActivity activity;
    /**
     * Paint for the ShowcaseView body text of both the card popup and the wild card hint. Built
     * once per instance in the constructor.
     */
    private TextPaint paint;

    /**
     * Builds an anti-aliased white paint sized from the medium text dimension. The lint
     * suppression covers the abc_ dimension, which belongs to the support library rather than this
     * app.
     */
    @SuppressLint("PrivateResource")
    public HandRules(AppCompatActivity activity) {
        this.activity = activity;
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(activity.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        paint.setColor(activity.getApplicationContext().getResources().getColor(R.color.white));
    }

    /**
     * Rebuilds a seat's hand from stored records. The layout is cleared first so that re-adding
     * every record does not leave duplicate views. On an empty hand, position 1 is left cleared
     * and any higher position only has its counter refreshed.
     */
    public void refreshHandLayout(int playerPosition) {
        //clear hand layout
        Constant.gameLayout.clearHandLayout(playerPosition);

        // Category 3 is the record group that moveHandCard, totalCardInHand and addHandCardPlayer1
        // also read and write for hand cards.
        List<PlayerCardBean> pcbList = PlayerCardService.findPlayerCard(playerPosition, 3);
        if (pcbList != null && pcbList.size() > 0) {
            // Ascending order of index number means views are appended in index order; for
            // example, numbers 4, 1, 3 are added as 1, 3, 4. Equal numbers keep their relative
            // order, because Collections.sort is stable.
            Collections.sort(pcbList, new Comparator<PlayerCardBean>() {
                public int compare(PlayerCardBean s1, PlayerCardBean s2) {
                    return s1.getNumber() - s2.getNumber();
                }
            });
            HandRules handRules = new HandRules(activity);
            for(PlayerCardBean pcb : pcbList){
                // Each record's own number becomes the index it is stored back under. Animation is
                // off, because this is a redraw rather than a new draw.
                handRules.setHandCard((PlayerCardBean) pcb.clone(), playerPosition, pcb.getNumber(), false);
            }
        } else {
            if(playerPosition > 1){
                //update hand number for other players
                Constant.gameMethod.updateOtherHandValue(playerPosition);
            }
        }
    }

    /**
     * Same sorting and adding as refreshHandLayout, but the layout is not cleared first and an
     * empty hand does nothing. Each call appends one view per record for position 1, so the caller
     * must start from an empty hand layout.
     */
    public void resumeHandLayout(int playerPosition) {
        List<PlayerCardBean> pcbList = PlayerCardService.findPlayerCard(playerPosition, 3);
        if (pcbList != null && pcbList.size() > 0) {
            Collections.sort(pcbList, new Comparator<PlayerCardBean>() {
                public int compare(PlayerCardBean s1, PlayerCardBean s2) {
                    return s1.getNumber() - s2.getNumber();
                }
            });
            HandRules handRules = new HandRules(activity);
            for(PlayerCardBean pcb : pcbList){
                handRules.setHandCard((PlayerCardBean) pcb.clone(), playerPosition, pcb.getNumber(), false);
            }
        }
    }

    /**
     * Reads the optional boolean "sync_is_hand" from a sync message. Returns false when the key is
     * missing or its value cannot be read as a boolean, in which case the JSONException is only
     * printed.
     */
    boolean handleIsHand(JSONObject jo) {
        boolean isHand = false;
        if(jo.has("sync_is_hand")){
            try {
                isHand = jo.getBoolean("sync_is_hand");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isHand;
    }

    /**
     * Removes one card, found by key, from a seat's hand bookkeeping and returns the record it
     * found. The display is updated first, using the record's number, and only then does
     * recyclePlayerCardIndexNo run with a clone. When the key is not in that seat's hand, nothing
     * changes, an error is logged and null is returned.
     */
    public PlayerCardBean moveHandCard(int position, int cardKey) {
        PlayerCardBean pcb = PlayerCardService.findPlayerCard(cardKey, position, 3);
        if(pcb != null){
            // The local seat removes the view at that index number. Other seats have no card
            // views, only a counter to refresh.
            if(position == 1){
                Constant.gameLayout.updateRemoveHand(pcb.getNumber());
            } else {
                //update hand number for other players
                Constant.gameMethod.updateOtherHandValue(position);
            }
            Constant.gameMethod.recyclePlayerCardIndexNo(position, 3, (PlayerCardBean) pcb.clone());
        } else {
            log.error("isExist is null");
        }
        return pcb;
    }

    /**
     * Counts the seat's category 3 records, logging each card key as it goes. A null lookup result
     * counts as zero.
     */
    public int totalCardInHand(int position) {
        int total = 0;
        List<PlayerCardBean> pcb = PlayerCardService.findPlayerCard(position, 3);
        if (pcb != null) {
            total = pcb.size();
            for(PlayerCardBean b : pcb){
                log.info("card in hand key: " + b.getCardKey());
            }
        }
        log.info("card in hand position: " + position + " total: " + total);
        return total;
    }

    /**
     * Position 1 gets an interactive view, followed by updateHandCard on the layout. Any other
     * position only stores the record at arrayPosition and refreshes its counter, so isAnimation
     * matters for position 1 alone.
     */
    public void setHandCard(PlayerCardBean pcb, int position, int arrayPosition, boolean isAnimation) {
        switch (position){
            case 1:
                addHandCardPlayer1(pcb, arrayPosition, isAnimation);
                Constant.gameLayout.updateHandCard();
                break;
            default:
                //update hand number for other players
                addHandCardOtherPlayer(pcb, position, arrayPosition);
        }
    }

    /**
     * Runs after a move. isEnd selects the branch, and dialogs appear only when position is 1. For
     * any other position the method only clears the in-progress flag. Code 1 ends the local move:
     * it either starts the 30 second management timer while option 113 is pending, or enforces the
     * seven-card limit. Codes 2, 4, 5 and -1 show warning dialogs.
     */
    public void checkHandCards(int isEnd, int position, boolean isIdle) {
        log.info("isEnd: "+isEnd+ " position "+position);
        //game over
        if(Constant.monopolyTableScreen.getWhoWin() > 0){
            Constant.gameMethod.cancelTimer();
        } else {
            //check for hand cards
            SaveSharedPreference.setPrefInProgress(activity.getApplicationContext(), false);
            if(isEnd == 1 && position == 1){
                // While option 113 is present, a countdown is started only if none is running. A
                // second call during the 30 seconds therefore neither restarts the timer nor
                // reopens the info dialog.
                if(Constant.gameMethod.getActionOption(113) != null){
                    if(Constant.monopolyTableScreen.getCountDownTimer() == null){
                        Constant.gameMethod.cancelTimer();
                        Constant.monopolyTableScreen.setDialogTitle("Info");
                        Constant.monopolyTableScreen.setDialogMessage("You have 30s to manage your properties or press pass button to finish!");
                        Constant.gameMethod.onCreateDialog(activity, 3, null);
                        // Runs for 30000 ms with a tick every 1000 ms. onTick shows whole seconds
                        // left, so 29600 ms remaining displays "29s".
                        Constant.monopolyTableScreen.setCountDownTimer(new CountDownTimer(30000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Constant.monopolyTableScreen.getTvTimer().setText(millisUntilFinished / 1000 + "s");
                            }

                            // On expiry, option 113 is deleted and the timer, label and dialog are
                            // all cleared. The method then calls checkHandCards again with
                            // checkEndAction's result. With 113 gone, an isEnd of 1 now reaches
                            // the hand-size check instead of starting another timer.
                            public void onFinish() {
                                //delete ActionOption
                                Constant.gameMethod.deleteActionOption(113);
                                Constant.monopolyTableScreen.setCountDownTimer(null);
                                Constant.monopolyTableScreen.getTvTimer().setText("");
                                Constant.monopolyTableScreen.setDialogTitle(null);
                                Constant.monopolyTableScreen.setDialogMessage(null);
                                Constant.gameMethod.dismissAlertDialog();
                                HandRules handRules = new HandRules(activity);
                                handRules.checkHandCards(Constant.gameMethod.checkEndAction(), 1, false);
                            }
                        }.start());
                    }
                } else {
                    // Without option 113, any running countdown is cancelled and dropped, so its
                    // onFinish cannot fire later and re-enter this method.
                    if(Constant.monopolyTableScreen.getCountDownTimer() != null){
                        Constant.monopolyTableScreen.getCountDownTimer().cancel();
                        Constant.monopolyTableScreen.setCountDownTimer(null);
                        Constant.monopolyTableScreen.getTvTimer().setText("");
                    }
                    HandRules handRules = new HandRules(activity);
                    int totalHand = handRules.totalCardInHand(position);
                    log.info("MonopolyTableScreen.handPlayer1.length: "+ totalHand);
                    log.info("MonopolyTableScreen.handPlayer1.length - 7: "+ (totalHand - 7));
                    // The limit is seven. With 9 cards, turn action 104 records 9 - 7 = 2 excess
                    // cards and IS_DISCARD_PILE is set. An idle player gets command "105" run
                    // automatically; otherwise a warning dialog asks for the discards.
                    if(totalHand > 7){
                        //discard pile
                        Constant.IS_DISCARD_PILE = true;
                        // While this action's key is above zero, the swipe-top handler in
                        // addHandCardPlayer1 routes each swipe to the discard command, passing -1
                        // for every card discarded.
                        Constant.gameMethod.setTurnAction(104, Constant.gameMethod.getTurnAction(104), (totalHand - 7));
                        if(isIdle){
                            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                            runner.execute(String.valueOf(105));
                        } else {
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            Constant.monopolyTableScreen.setDialogMessage("You cannot have more than 7 cards in your hand, please discard the excess cards into the discard pile in the middle!");
                            Constant.gameMethod.onCreateDialog(activity, 2, null);
                        }
                    } else {
                        // Within the limit, the discard flag is cleared and the timer cancelled.
                        // The calling thread then blocks for one second before waitCompleteSync.
                        // An interruption is only printed, and the sync still runs.
                        Constant.IS_DISCARD_PILE = false;
                        Constant.gameMethod.cancelTimer();
                        try {
                            TimeUnit.MILLISECONDS.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Constant.gameMethod.waitCompleteSync();
                    }
                }
            } else if(isEnd == 2 && position == 1){
                // Code 2: it is not the local player's turn. When option 100 exists, its action
                // value is looked up as a player. An unknown player leaves the placeholder "not
                // your", which gives "It's <b>not your</b> turn now". The <b> tags rely on the
                // dialog rendering HTML.
                Constant.whoPass=null;
                String name = null;
                String message = null;
                ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
                if(turnBean != null){
                    name = "not your";
                    Player player = PlayerService.findPlayer(turnBean.getActionValue());
                    if(player != null){
                        name = player.get_name();
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("Please wait until your turn. It's ");
                    sb.append("<b>").append(name).append("</b>").append(" turn now");
                    message = sb.toString();
                    sb.delete(0, sb.length());
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Please wait until your turn.");
                    message = sb.toString();
                    sb.delete(0, sb.length());
                }
                log.info(message);
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage(message);
                Constant.gameMethod.onCreateDialog(activity, 2, null);
            } else if(isEnd == 4 && position == 1){
                Constant.whoPass=null;
                String name = null;
                StringBuilder sb = new StringBuilder();
                Object object = Constant.gameMethod.getActionOption(106);
                if(object != null){
                    name = "?";
                    int[] arrayIndex = (int[]) object;
                    if(arrayIndex != null && arrayIndex.length > 0){
                        for (int i = 0; i < arrayIndex.length; i++) {
                            if(i > 0){
                                sb.append(",  ");
                            }
                            name = "?";
                            Player player = PlayerService.findActivePlayerByPointView(arrayIndex[i]);
                            if(player != null){
                                name = player.get_name();
                            }
                            sb.append(name);
                        }
                    }
                }
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Waiting payment from ").append("<b>").append(sb.toString()).append("</b>");
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage(sb2.toString());
                Constant.gameMethod.onCreateDialog(activity, 2, null);
                sb2.delete(0, sb2.length());
                sb.delete(0, sb.length());
            } else if(isEnd == 5 && position == 1){
                Constant.whoPass=null;
                String name = null;
                int selectedPlayer = 0;
                Object slyDealSelectedObject = Constant.gameMethod.getActionOption(126);
                Object forcedDealOtherSelectedObject = Constant.gameMethod.getActionOption(145);
                Object dealBreakerSelectedObject = Constant.gameMethod.getActionOption(152);
                if(slyDealSelectedObject != null){
                    selectedPlayer = (int) slyDealSelectedObject;
                } else if(forcedDealOtherSelectedObject != null){
                    selectedPlayer = (int) forcedDealOtherSelectedObject;
                } else if(dealBreakerSelectedObject != null){
                    selectedPlayer = (int) dealBreakerSelectedObject;
                }
                name = "?";
                Player player = PlayerService.findActivePlayerByPointView(selectedPlayer);
                if(player != null){
                    name = player.get_name();
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Waiting approval from ").append(name);
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                Constant.gameMethod.onCreateDialog(activity, 2, null);
                sb.delete(0, sb.length());
            } else if(isEnd == -1 && position == 1){
                StringBuilder sb = new StringBuilder();
                sb.append("Error turnBean is null");
                Constant.monopolyTableScreen.setDialogTitle("Warning");
                Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                Constant.gameMethod.onCreateDialog(activity, 2, null);
                sb.delete(0, sb.length());
            }
        }
    }

    /**
     * Sends one action card from the local hand through command "103", using the same
     * list-of-[cardKey, number] JSON the swipe-top handler sends, for example "[[57,2]]". Before
     * the runner starts, option 132 is dropped only when option 138 is absent. The listed options
     * are deleted, option 133 is set to the local address, option 134 is set to "YES", and the
     * timer is cancelled.
     */
    void removeActionCardFromHand(PlayerCardBean b) {
        List<int[]> listKey = new ArrayList<>();
        int[] cardKey = {b.getCardKey(), b.getNumber()};
        listKey.add(cardKey);

        if(Constant.gameMethod.getActionOption(138) == null && Constant.gameMethod.getActionOption(132) != null){
            //delete ActionOption
            Constant.gameMethod.deleteActionOption(132);
        }
        //delete all
        Constant.gameMethod.deleteActionOption(154);
        Constant.gameMethod.deleteActionOption(152);
        Constant.gameMethod.deleteActionOption(153);
        Constant.gameMethod.deleteActionOption(144);
        Constant.gameMethod.deleteActionOption(145);
        Constant.gameMethod.deleteActionOption(143);
        Constant.gameMethod.deleteActionOption(147);
        Constant.gameMethod.deleteActionOption(155);
        Constant.gameMethod.deleteActionOption(126);
        Constant.gameMethod.deleteActionOption(130);
        ActionOptionBean actionOptionBean = new ActionOptionBean(133, Constant.gameMethod.getLocalAddress(), 0);
        Constant.gameMethod.setActionOption(actionOptionBean.clone());
        ActionOptionBean actionOptionBean1 = new ActionOptionBean(134, "YES", 0);
        Constant.gameMethod.setActionOption(actionOptionBean1.clone());
        Constant.gameMethod.cancelTimer();
        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
        runner.execute(String.valueOf(103), Constant.monopolyTableScreen.getGson().toJson(listKey));
    }

    /**
     * Builds the enlarged card image for the tap popup and adds it to ly. The same record is
     * returned. Work runs under a lock on the application context, which the rotate callback below
     * also takes, so a rotation cannot interleave with building a view.
     */
    private PlayerCardBean getImageViewHand(PlayerCardBean pcb, LinearLayout ly, boolean rotate, int playerPosition) {
        synchronized  (activity.getApplicationContext()){
            Constant.gameMethod.startPlayingMediaPlayer(R.raw.tiny_button_click, false);
            int degree = 0;
            final CardBean cardBean = CardService.findCard(pcb.getCardKey());
            // Only cards with key below 105 and type 5 can be drawn turned. They show at 0 degrees
            // when the chosen key equals the card type's default key, and at 180 degrees
            // otherwise. Every other card stays at 0.
            if(pcb.getCardKey() < 105 && pcb.getCardType() == 5){
                log.info("SelectedKey " + pcb.getCardSelectedKey() + " DefaultKey " + cardBean.getCardTypeBean().getDefaultKey());
                if(pcb.getCardSelectedKey() == cardBean.getCardTypeBean().getDefaultKey()){
                    degree = 0;
                } else {
                    degree = 180;
                }
            }
            log.info("degree "+degree);
            ImageView iv = new ImageView(activity.getApplicationContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setAdjustViewBounds(true);
            final int finalDegree = degree;
            Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), finalDegree, 1);
            // Rotation is attached only when the caller asks for it and the card is type 5, the
            // type the tap popup calls a property wild card.
            if(rotate){
                if(pcb.getCardType() == 5){
                    log.info("CARD_TYPE_PROPERTY_WILDCARD ");
                    iv.setOnTouchListener(new RotationListener() {
                        public void onRotateView() {
                            synchronized  (activity.getApplicationContext()){
                                //dismiss tapTarget
                                if(Constant.gameMethod.getShowcaseView() != null){
                                    if(Constant.gameMethod.getShowcaseView().isShowing()){
                                        Constant.gameMethod.getShowcaseView().hide();
                                        Constant.gameMethod.getShowcaseView().destroyDrawingCache();
                                        Constant.gameMethod.setShowcaseView(null);
                                    }
                                }
                                boolean isTrue = false;
                                // Only a two-finger turn beyond 35 degrees either way counts. For
                                // example, 20 is ignored and -40 is accepted.
                                if(mAngle() < -35 || mAngle() > 35){
                                    synchronized(this){
                                        isTrue = true;
                                    }
                                }
                                if(isTrue){
                                    // finalDegree is fixed when the popup is built. A card shown
                                    // at 180 degrees takes entry 1 of the map, and one shown at 0
                                    // takes entry 2. If the map is null, the chosen key stays as
                                    // it was, but the record is still saved and the popup closed.
                                    HashMap<Integer, Integer> list = cardBean.getCardTypeBean().getRentWildcardTypeBeanList();
                                    if(list != null){
                                        if(finalDegree != 0){
                                            log.info("degree " + finalDegree + " list.get(1) " + String.valueOf(list.get(1)));
                                            pcb.setCardSelectedKey(list.get(1));
                                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                                        } else {
                                            log.info("else degree " + finalDegree + " list.get(1) " + String.valueOf(list.get(2)));
                                            pcb.setCardSelectedKey(list.get(2));
                                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                                        }
                                    }
                                    log.info("finalDegree "+finalDegree);
                                    // The clone is stored back under the card's number before the
                                    // hand view at that number is redrawn. The popup is then
                                    // closed, so the next tap rebuilds it with the new angle.
                                    Constant.gameMethod.updatePlayerCardBean(playerPosition, 3, pcb.getNumber(), (PlayerCardBean) pcb.clone());
                                    Constant.gameLayout.updateHandCardRotate(pcb.getNumber());
                                    Constant.gameMethod.dismissPopupWindow();
                                }
                            }
                        }
                    });
                }
            }
            // Popup card size follows the property layout's height, rounded up. A height of 100 px
            // gives 150 x 250; a height of 0 gives a 0 x 0 view.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 1.5), (int)Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 2.5));
            lp.gravity = Gravity.CENTER;
            ly.addView(iv, lp);
            iv.destroyDrawingCache();
            return pcb;
        }
    }

    /**
     * Stores the record at index count, then builds the local player's card view. It attaches the
     * gesture handlers, adds the view to the hand layout, and optionally animates it in. Last, it
     * records and may show the one-time hint for the first wild property card drawn.
     */
    private void addHandCardPlayer1(final PlayerCardBean pcb, final int count, final boolean isAnimation){
        log.info("<<=== addHandCard key " + pcb.getCardKey() + " index no " + count + " ===>>");
        Constant.gameMethod.updatePlayerCardBean(1, 3, count, pcb);
        ImageView iv = new ImageView(activity.getApplicationContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAdjustViewBounds(true);
        Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), 0, 2);
        iv.setTag(count);
        iv.invalidate();
        // Gestures are attached only when the local address maps to a player. Otherwise the card
        // is shown but does nothing when touched.
        Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());
        final int position;
        if(player != null){
            position = player.getIndexPosition();
            iv.setOnTouchListener(new OnSwipeTouchListener(activity.getApplicationContext()) {
                // Shared by the three callbacks of this view. Each callback re-fetches the record
                // by card key, so it acts on the stored state, such as a colour chosen by
                // rotating, rather than the record captured when the view was made.
                PlayerCardBean pCard = null;
                @Override
                public void onSwipeTop() {
                    // Every check must pass, in this order: the record exists,
                    // checkValidForNextAction accepts it, no play is in progress, it is the local
                    // player's turn, and the connection is up. If any check fails, the swipe does
                    // nothing, except that a lost connection shows a toast.
                    synchronized  (this){
                        pCard = PlayerCardService.findPlayerCard(pcb.getCardKey(), position, 3);
                        if (pCard != null) {
                            log.info("onSwipeTop key " + pcb.getCardKey());
                            if(Constant.gameMethod.checkValidForNextAction((PlayerCardBean) pCard.clone())){
                                log.info("SaveSharedPreference.getPrefInProgress(context) " + SaveSharedPreference.getPrefInProgress(activity.getApplicationContext()));
                                if(!SaveSharedPreference.getPrefInProgress(activity.getApplicationContext())){
                                    if(Constant.gameMethod.checkGameTurn()){
                                        if(!Constant.gameMethod.isConnected()){
                                            Constant.gameMethod.customToast(null, null, null, "Lost Connection. Try again!!!", false);
                                        } else {
                                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                                            log.info("key " + pCard.getCardKey());
                                            List<int[]> listKey = new ArrayList<>();
                                            // While excess cards are pending, a swipe up discards
                                            // this card. The in-progress flag is set first, so
                                            // further swipes are refused until checkHandCards
                                            // clears it. The pending count is adjusted by -1 and
                                            // command "103" is sent with [[cardKey, number]].
                                            if(Constant.gameMethod.getTurnAction(104).getActionKey() > 0){
                                                SaveSharedPreference.setPrefInProgress(activity.getApplicationContext(), true);
                                                //discard pile
                                                Constant.gameMethod.setTurnAction(104, Constant.gameMethod.getTurnAction(104), -1);
                                                int[] cardKey = {pCard.getCardKey(), pCard.getNumber()};
                                                listKey.add(cardKey);
                                                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                runner.execute(String.valueOf(103), Constant.monopolyTableScreen.getGson().toJson(listKey));
                                            } else {
                                                // Types 2 and 3, shown in the popup as action and
                                                // rent cards, must pass validity check 1000. They go
                                                // through command "103" after the old screenshot is
                                                // deleted, the flag is set and turn action 100 is
                                                // adjusted by -1. Option 174 is then set to "false".
                                                if(pCard.getCardType() == 2 || pCard.getCardType() == 3){
                                                    if(!Constant.gameMethod.checkValidity((PlayerCardBean) pCard.clone(), 1000)){
                                                        return;
                                                    }
                                                    //delete old screen capture
                                                    Constant.gameMethod.deleteScreenShotFile();
                                                    SaveSharedPreference.setPrefInProgress(activity.getApplicationContext(), true);
                                                    Constant.gameMethod.setTurnAction(100, Constant.gameMethod.getTurnAction(100), -1);
                                                    int[] cardKey = {pCard.getCardKey(), pCard.getNumber()};
                                                    listKey.add(cardKey);
                                                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                    runner.execute(String.valueOf(103), Constant.monopolyTableScreen.getGson().toJson(listKey));
                                                    ActionOptionBean actionOptionBean = new ActionOptionBean(174, "false", 0);
                                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                } else if(pCard.getCardType() == 4 || pCard.getCardType() == 5){
                                                    //check hand card
                                                    HandRules handRules = new HandRules(activity);
                                                    int totalHand = handRules.totalCardInHand(1);
                                                    log.info("fling before handPlayer1 " + totalHand);
                                                    if(Constant.gameMethod.checkValidity((PlayerCardBean) pCard.clone(), 1001)){
                                                        //delete old screen capture
                                                        Constant.gameMethod.deleteScreenShotFile();
                                                        SaveSharedPreference.setPrefInProgress(activity.getApplicationContext(), true);
                                                        Constant.gameMethod.setTurnAction(100, Constant.gameMethod.getTurnAction(100), -1);
                                                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                        runner.execute(String.valueOf(102), Constant.monopolyTableScreen.getGson().toJson(pCard), Constant.gameMethod.getLocalAddress(), String.valueOf(true));
                                                        ActionOptionBean actionOptionBean = new ActionOptionBean(174, "false", 0);
                                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                    }
                                                } else {
                                                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                                                    Constant.monopolyTableScreen.setDialogMessage("Swipe left to put your money to bank");
                                                    Constant.gameMethod.onCreateDialog(activity, 2, null);
                                                }
                                                pCard.clear();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            log.error("Card for key: " + pcb.getCardKey() + " not found");
                        }
                    }
                }

                @Override
                public void onSwipeLeft() {
                    // Same gate as the upward swipe, except that pending discards show the
                    // seven-card warning. The connection is checked only after validity check
                    // 1002. After the flag is set, type 1 goes straight to command "104" with
                    // confirmation code 0. Any other type opens confirmation dialog 19 with code 6
                    // and leaves the flag set.
                    synchronized  (this){
                        pCard = PlayerCardService.findPlayerCard(pcb.getCardKey(), position, 3);
                        if (pCard != null) {
                            if(Constant.gameMethod.checkValidForNextAction((PlayerCardBean) pCard.clone())){
                                if(!SaveSharedPreference.getPrefInProgress(activity.getApplicationContext())){
                                    if(Constant.gameMethod.checkGameTurn()){
                                        if(Constant.gameMethod.getTurnAction(104).getActionKey() > 0){
                                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                                            Constant.monopolyTableScreen.setDialogMessage("You cannot have more than 7 cards in your hand, please discard the excess cards into the discard pile in the middle!");
                                            Constant.gameMethod.onCreateDialog(activity, 2, null);
                                        } else {
                                            log.info("onSwipeLeft");
                                            //check validity
                                            if(Constant.gameMethod.checkValidity((PlayerCardBean) pCard.clone(), 1002)){
                                                if(!Constant.gameMethod.isConnected()){
                                                    Constant.gameMethod.customToast(null, null, null, "Lost Connection. Try again!!!", false);
                                                } else {
                                                    SaveSharedPreference.setPrefInProgress(activity.getApplicationContext(), true);
                                                    Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                                                    if(pCard.getCardType() != 1){
                                                        //dialog
                                                        Constant.monopolyTableScreen.setConfirmationCode(6);
                                                        Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                                                    } else {
                                                        Constant.monopolyTableScreen.setConfirmationCode(0);
                                                        Constant.gameMethod.setTurnAction(100, Constant.gameMethod.getTurnAction(100), -1);
                                                        AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                        runner.execute(String.valueOf(104), Constant.monopolyTableScreen.getGson().toJson(pCard.clone()), String.valueOf(true));
                                                        ActionOptionBean actionOptionBean = new ActionOptionBean(174, "false", 0);
                                                        Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                                    }
                                                    pCard.clear();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            log.error("Card for key: " + pcb.getCardKey() + " not found");
                        }
                    }
                }

                @Override
                public void onSingleTap(){
                    synchronized  (this){
                        log.info("single tap " + pcb.getCardKey());
                        Constant.gameMethod.dismissPopupWindow();
                        //dismiss tapTarget
                        if(Constant.gameMethod.getShowcaseView() != null){
                            if(Constant.gameMethod.getShowcaseView().isShowing()){
                                Constant.gameMethod.getShowcaseView().hide();
                                Constant.gameMethod.getShowcaseView().destroyDrawingCache();
                                Constant.gameMethod.setShowcaseView(null);
                            }
                        }

                        pCard = PlayerCardService.findPlayerCard(pcb.getCardKey(), position, 3);
                        if (pCard != null) {
                            LinearLayout ly = new LinearLayout(activity);
                            getImageViewHand((PlayerCardBean) pCard.clone(), ly, true, 1);

                            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // A non-null root means the layout is inflated into ly, and ly itself
                            // is returned. The popup view therefore holds both the card image and
                            // the inflated content.
                            View popupView = layoutInflater.inflate(R.layout.popup_image, ly);
                            Constant.monopolyTableScreen.setPopupView(popupView);
                            Constant.monopolyTableScreen.setPopupWindow(new PopupWindow(Constant.monopolyTableScreen.getPopupView(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            Constant.monopolyTableScreen.getPopupView().setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    //dismiss tapTarget
                                    if(Constant.gameMethod.getShowcaseView() != null){
                                        if(Constant.gameMethod.getShowcaseView().isShowing()){
                                            Constant.gameMethod.getShowcaseView().hide();
                                            Constant.gameMethod.getShowcaseView().destroyDrawingCache();
                                            Constant.gameMethod.setShowcaseView(null);
                                        }
                                    }
                                    Constant.gameMethod.dismissPopupWindow();
                                }
                            });

                            // Centred on the player frame, offset by an eighth of its width and
                            // half its height. An 800 x 400 frame gives an offset of (100, 200).
                            Constant.monopolyTableScreen.getPopupWindow().showAtLocation(Constant.monopolyTableScreen.getP1Frame(), Gravity.CENTER, Constant.monopolyTableScreen.getP1Frame().getWidth() / 8, Constant.monopolyTableScreen.getP1Frame().getHeight() / 2);
                            //dialog
                            String title = "";
                            StringBuilder sb = new StringBuilder();
                            switch (pCard.getCardType()) {
                                case 1:
                                    title = "MONEY";
                                    sb.append("<b>").append("Swipe left to put into bank!").append("</b>");
                                    break;
                                case 4:
                                    title = "PROPERTY";
                                    sb.append("Swipe top to put on your property desk!");
                                    break;
                                case 5:
                                    switch (pCard.getCardTypeKey()) {
                                        case 8:
                                            title = "PROPERTY MULTI WILD CARD";
                                            sb.append("This card can be used as part of any property set.").append("<br>");
                                            sb.append("This card has no monetary value.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on your property desk!").append("</b>");
                                            break;
                                        default:
                                            title = "PROPERTY WILD CARD";
                                            sb.append("Swing two fingers up and down to rotate.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on your property desk or swipe left to put into bank.").append("</b>");
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (pCard.getCardTypeKey()) {
                                        case 6:
                                            title = "HOUSE ACTION CARD";
                                            sb.append("Add onto any full set you own to add 3M to the rent value.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 9:
                                            title = "HOUSE ACTION CARD";
                                            sb.append("Add onto any full set you own to add 4M to the rent value.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 5:
                                            title = "DEBT COLLECTOR ACTION CARD";
                                            sb.append("Force any player to pay you 5M.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 8:
                                            title = "JUST SAY NO ACTION CARD";
                                            sb.append("Use any time when an action card is played against you.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 3:
                                            title = "BIRTHDAY ACTION CARD";
                                            sb.append("All players give you 2M as a gift.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 4:
                                            title = "SLY DEAL ACTION CARD";
                                            sb.append("Steal a property from a player of your choice.").append("<br>");
                                            sb.append("(cannot be part of a full set)").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 7:
                                            title = "FORCED DEAL ACTION CARD";
                                            sb.append("Swap any property with another player.").append("<br>");
                                            sb.append("(cannot be part of a full set)").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 10:
                                            title = "DEAL BREAKER ACTION CARD";
                                            sb.append("Steal complete set of properties from any player.").append("<br>");
                                            sb.append("(includes any buildings)").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 1:
                                            title = "PASS TO GO ACTION CARD";
                                            sb.append("Draw 2 extra cards.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                        case 2:
                                            title = "DOUBLE THE RENT ACTION CARD";
                                            sb.append("Needs to be played with a rent card.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (pCard.getCardTypeKey()) {
                                        case 6:
                                            title = "RENT MULTI COLORS";
                                            sb.append("Force one player to pay you rent for properties you own in one of those colors.").append("<br>");
                                            sb.append("This card has no monetary value.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck!").append("</b>");
                                            break;
                                        default:
                                            title = "RENT ACTION CARD";
                                            sb.append("All players pay you rent for properties you own in one of these colors.").append("<br>");
                                            sb.append("<b>").append("Swipe top to put on deck or swipe left to put into bank.").append("</b>");
                                            break;
                                    }
                                    break;
                            }
                            // Built without a target and closed by a touch outside it. It is
                            // stored so the popup click, the rotate callback and the next tap can
                            // hide it.
                            Constant.gameMethod.setShowcaseView(new ShowcaseView.Builder(activity)
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setContentTitle(title)
                                    .setContentText(Html.fromHtml(sb.toString()))
                                    .setContentTextPaint(paint)
                                    .hideOnTouchOutside()
                                    .build());
                        }
                    }
                }
            });
        }
        // Hand card views are as tall as the hand layout and two thirds as wide, rounded up. A
        // height of 120 px gives 80 x 120.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.ceil(Constant.monopolyTableScreen.getP1HandLayout().getHeight() / 1.5), Constant.monopolyTableScreen.getP1HandLayout().getHeight());
        lp.gravity = Gravity.CENTER;
        Constant.monopolyTableScreen.addViewP1HandLayout(iv, lp);
        if(isAnimation){
            // Slides along x from the view's current x to 0 over 2 s while fading in over 1.5 s.
            // Both animators start together.
            ObjectAnimator mover = ObjectAnimator.ofFloat(iv,
                    "translationX",
                    iv.getX(), 0);
            mover.setDuration(2000);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(iv, "alpha", 0f, 1f);
            fadeIn.setDuration(1500);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(mover).with(fadeIn);
            animatorSet.start();
        }
        iv.destroyDrawingCache();
        // Runs only while the first-time flag is set and no hint is stored. The first type 5 card
        // whose type key is not 8 (the popup calls 8 the multi wild card) is saved as JSON
        // ["cardKey","index"]. The flag is then cleared, so later cards are not recorded.
        if(SaveSharedPreference.getIsFirstWildPropHand(activity.getApplicationContext()) && SaveSharedPreference.getWildPropHand(activity.getApplicationContext()) == null){
            if(pcb.getCardType() == 5 && pcb.getCardTypeKey() != 8){
                log.info("<<=== pcb.getCardType() " + pcb.getCardType() + " ===>>");
                log.info("<<=== pcb.getCardTypeKey() " + pcb.getCardTypeKey() + " ===>>");
                log.info("<<=== ACTION_ROTATE_WILDPROP_HAND " + count + " ===>>");
                String[] s = new String[2];
                s[0] = String.valueOf(pcb.getCardKey());
                s[1] = String.valueOf(count);
                String mySet = Constant.monopolyTableScreen.getGson().toJson(s);
                SaveSharedPreference.setWildPropHand(activity.getApplicationContext(), mySet);
                SaveSharedPreference.setFirstWildPropHand(activity.getApplicationContext(), false);
            }
        }
        log.info("<<=== ACTION_ROTATE_WILDPROP_HAND " + SaveSharedPreference.getWildPropHand(activity.getApplicationContext()) + " ===>>");
        // The stored hint is shown only on the local player's turn and only if the card is still
        // in position 1's hand with the same kind. The stored index is used directly as the child
        // position in the hand layout. The hint is cleared whenever the card still qualifies, even
        // if no view sits at that index. If the card no longer qualifies, the hint stays stored.
        if(Constant.monopolyTableScreen.isYourTurn()){
            if(SaveSharedPreference.getWildPropHand(activity.getApplicationContext()) != null){
                log.info("<<=== getChildCount " + Constant.monopolyTableScreen.getP1HandLayout().getChildCount() + " ===>>");
                String mySet = SaveSharedPreference.getWildPropHand(activity.getApplicationContext());
                Type listType = new TypeToken<String[]>() {}.getType();
                String[] s = Constant.monopolyTableScreen.getGson().fromJson(mySet, listType);
                log.info("<<=== key " + Integer.valueOf(s[0]) + " ===>>");
                log.info("<<=== index " + Integer.valueOf(s[1]) + " ===>>");

                PlayerCardBean b = PlayerCardService.findPlayerCard(Integer.valueOf(s[0]), 1, 3);
                if(b != null){
                    if(b.getCardType() == 5 && b.getCardTypeKey() != 8){
                        View view = Constant.monopolyTableScreen.getP1HandLayout().getChildAt(Integer.valueOf(s[1]));
                        if(view != null){
                            log.info("<<=== view " + view +" ===>>");
                            Constant.setAlpha(1, view);
                            new ShowcaseView.Builder(activity)
                                    .setTarget(new ViewTarget(view))
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setContentTitle("Choose the colour of Wild Card Property")
                                    .setContentText("Tap wild card property and swing two fingers up and down to rotate")
                                    .setContentTextPaint(paint)
                                    .hideOnTouchOutside()
                                    .build();
                        }
                        SaveSharedPreference.setWildPropHand(activity.getApplicationContext(), null);
                    }
                }
            }
        }
        log.info("addHandCard End");
    }

    /**
     * Other seats have no card views. The record is stored at index count and the seat's counter
     * is refreshed.
     */
    private void addHandCardOtherPlayer(PlayerCardBean pcb, int position, int count){
        log.info("<<=== position: "+position+" addHandCard key " + pcb.getCardKey() + " index no " + count + " ===>>");
        Constant.gameMethod.updatePlayerCardBean(position, 3, count, pcb);
        Constant.gameMethod.updateOtherHandValue(position);
        log.info("addHandCard End");
    }

    /**
     * Draws cards at the start of a turn, only when option 100 exists and its action key is 3. An
     * empty local hand draws 5 cards, otherwise 2. checkIdle runs at the end in every case,
     * including when no card is drawn.
     */
    public void autoDealOutCard(){
        ActionOptionBean beanTurn = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
        if(beanTurn != null && beanTurn.getActionKey() == 3){
            //deal out card if number of hand player is zero
            final HandRules handRules = new HandRules(activity);
            if (handRules.totalCardInHand(1) == 0) {
                List<PlayerCardBean> list = new ArrayList<>();
                int deck = Constant.monopolyTableScreen.getTopDeck1();
                log.info("topDeck1 " + deck);
                // Category 2 holds the pile that resetDeck2ToDeck1 moves back onto the deck. The
                // result is dereferenced without a null check, so the lookup must return a list,
                // possibly empty.
                List<PlayerCardBean> deck2List = PlayerCardService.findPlayerCard(2);
                log.info("deck2List.size() " + deck2List.size());
                // If the deck holds fewer cards than needed and category 2 is not empty, the pile
                // is moved back and nothing is drawn in this call. When category 2 is empty, the
                // draw goes ahead with whatever the deck has.
                if (deck < 5 && deck2List.size() > 0) {
                    DeckRules deckRules = new DeckRules(activity);
                    deckRules.resetDeck2ToDeck1(deck2List);
                } else {
                    //deal out card
                    for (int i = 0; i < 5; i++) {
                        // Cards are taken from number topDeck1 - 1 downward, and negative numbers
                        // are skipped. With topDeck1 3 and five needed, numbers 2, 1 and 0 are
                        // drawn, so only three cards reach startTimer.
                        deck = deck - 1;
                        log.info("topDeck1 " + deck);
                        if (deck > -1) {
                            // Category 1 records are looked up by number. A missing record is
                            // logged and skipped, so the list can be shorter than the count
                            // requested.
                            PlayerCardBean b = PlayerCardService.findPlayerCardByNumberAndType(deck, 1);
                            if (b != null) {
                                list.add((PlayerCardBean) b.clone());
                            } else {
                                log.error("b is null");
                            }
                        }
                    }
                    Constant.gameMethod.startTimer(list, true);
                }
            } else {
                //extra card only
                List<PlayerCardBean> list = new ArrayList<>();
                int deck = Constant.monopolyTableScreen.getTopDeck1();
                log.info("topDeck1 " + deck);
                List<PlayerCardBean> deck2List = PlayerCardService.findPlayerCard(2);
                log.info("deck2List.size() " + deck2List.size());
                // Same rule for the two extra cards. With topDeck1 1 and a non-empty category 2,
                // the pile is reset and nothing is drawn.
                if (deck < 2 && deck2List.size() > 0) {
                    DeckRules deckRules = new DeckRules(activity);
                    deckRules.resetDeck2ToDeck1(deck2List);
                } else {
                    //deal out card
                    for (int i = 0; i < 2; i++) {
                        deck = deck - 1;
                        log.info("topDeck1 " + deck);
                        if (deck > -1) {
                            PlayerCardBean b = PlayerCardService.findPlayerCardByNumberAndType(deck, 1);
                            if (b != null) {
                                list.add((PlayerCardBean) b.clone());
                            } else {
                                log.error("b is null");
                            }
                        }
                    }
                    Constant.gameMethod.startTimer(list, true);
                }
            }
        }
        //check Idle
        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
    }
}
