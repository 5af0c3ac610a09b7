/*
 * Runs the card table screen of a multiplayer card game on Android. It binds the table's views and
 * keeps shared game state on the instance held in Constant.monopolyTableScreen. startGameView
 * clears the previous game, binds every view and listener, then calls init (the host shuffles and
 * broadcasts a deck), initChat and initSetPlayers, and calls startOrResumeGame once mLayout1 has
 * been laid out. startTimer drives two 100 ms step loops that post their work to handler: one lays
 * the deck out card by card and stores it as player cards, the other deals five cards per player
 * from the top of that deck. Player addresses gathered in shared action option lists decide when a
 * network message goes out through AsyncTaskRunner. Incoming voice chat chunks are buffered by key
 * and played back from a cache file once complete.
 */
package com.zalvotra.modealcards.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.games.Games;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.CustomAlertDialog;
import com.zalvotra.modealcards.util.CustomChatDialog;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.adapter.ChatAdapter;
import com.zalvotra.modealcards.util.adapter.PopupDeckHistoryAdapter;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.card.CardView;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import com.zalvotra.modealcards.util.voiceChat.PlaybackListener;
import com.zalvotra.modealcards.util.voiceChat.PlaybackThread;
import com.zalvotra.modealcards.util.voiceChat.RecordingThread;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.droidsonroids.gif.GifImageButton;

public class MonopolyTableScreen {

    private static Logger log = LoggerFactory.getLogger(MonopolyTableScreen.class);

    /**
     * This is the timer variable for the main object (cards)
     */
    private Timer timer;
    /**
     * The task that startTimer schedules. initializeTimerTaskForDeck1 or
     * initializeTimerTaskForDealOut replaces it before each schedule, because a
     * java.util.TimerTask can be scheduled only once.
     */
    private TimerTask timerTask;

    /**
     * The idle-check timer and its task are only stored and returned through accessors here;
     * nothing in this class schedules or cancels them.
     */
    private Timer checkIdleTimer;
    private TimerTask checkIdleTimerTask;

    /**
     * Bound to the looper of the thread that constructs this object. Each timer step is posted
     * here, so the view and sound work of the deck and deal tasks runs on that thread and not on
     * the Timer thread.
     */
    private Handler handler = new Handler();
    private Handler checkIdleHandler = new Handler();

    /**
     * This is the width of each stacked cards when a user views the deck or
     * discard pile.
     */
    private int mVerticalPadding;

    /**
     * Read from the R.integer.horizontal_card_magin resource in startGameView, next to
     * mVerticalPadding, and only exposed through its getter afterwards.
     */
    private int mHorizontalPadding;

    /**
     * Deck frames inside the drawer header. The first global layout pass of mLayout1 starts the
     * game, and a tap on mLayout2 opens or closes the deck history dialog.
     */
    private RelativeLayout mLayout1, mLayout2;

    private RelativeLayout progressBarScreen;

    private ProgressBar progressBar;

    /**
     * Bound in startGameView from the activity layout or from the drawer header. Their setters are
     * private, so only that method rebinds them, and they stay null until it has run once.
     */
    private TextView tvTimer,
            tvProgressBar,
            tvWhoseTurn,
            tvPlayer1,
            tvPlayer2,
            tvPlayer3,
            tvPlayer4,
            tvPlayer5,
            tvMoneyPlayer1,
            tvMoneyPlayer2,
            tvMoneyPlayer3,
            tvMoneyPlayer4,
            tvMoneyPlayer5,
            tvHandPlayer2,
            tvHandPlayer3,
            tvHandPlayer4,
            tvHandPlayer5,
            tvPlayer1CountAction,
            tvTotalDeck1,
            tvTotalDeck2,
            tvTotalRound;

    /**
     * Built in startGameView around popupView at wrap-content size. A new window and view are made
     * on every call.
     */
    private PopupWindow popupWindow;

    private View popupView;

    /**
     * Only player 1's money and hand layouts have add helpers, and every property layout has a
     * clear helper. lyProperty is set only from outside through setLyProperty.
     */
    private LinearLayout p1Frame,
            p2Frame,
            p3Frame,
            p4Frame,
            p5Frame,
            p1MoneyLayout,
            p1HandLayout,
            lyProperty,
            p1PropertyLayout,
            p2PropertyLayout,
            p3PropertyLayout,
            p4PropertyLayout,
            p5PropertyLayout;

    // Recording
    private PlaybackThread mPlaybackThread;
    /**
     * listenVoiceChat sets mPlaybackThread when it starts a playback, and the completion callback
     * sets it back to null. mRecordingThread is only stored and returned here.
     */
    private RecordingThread mRecordingThread;

    /**
     * Holds the card objects used in the game
     */
    private SparseArray<CardBean> cardList;

    /**
     * context is the application context taken in the constructor and is used for toasts,
     * preferences and resources. activity is used for view lookups, dialogs and the rules objects.
     */
    private AppCompatActivity activity;
    private Context context;
    /**
     * Built in init with lenient parsing, pretty printing, no HTML escaping and a fixed date
     * pattern. It stays null until init runs.
     */
    private Gson gson;

    /**
     * onTouch sets chatDialog back to null after dismissing it. popupDialog holds the deck history
     * dialog, so a second tap on the pile finds it showing and dismisses it.
     */
    private Dialog chatDialog,
            alertDialog,
            alertResponseDialog,
            popupDialog;

    private String dialogTitle,
            dialogMessage;

    private DrawerLayout Drawer;

    private ActionBarDrawerToggle mDrawerToggle;

    private NavigationView navigationView;
    private View drawerView;
    /**
     * Used to hold a stack of cards, so the user can view them
     */
    private SparseArray<CardView> mStackCardsDeck1,
            mStackCardsDeck2;

    /**
     * Total players in the game
     */
    private int TOTAL_PLAYERS, roundCounter;

    /**
     * Zero means no winner. startGameView checks for a value above zero to clear the previous
     * game's sequence records, then resets it to zero.
     */
    private int whoWin;

    /**
     * The number of steps the deck task runs before it stops. init sets it to the deck length, and
     * startGameView never resets it.
     */
    private int STARTING_NUMBER_CARDS = 0;

    /**
     * Card keys in shuffled order. init fills it on the host from CardService. The deck task reads
     * one key per step, and the deal task starts at its last index.
     */
    private int[] cardDeck;

    /**
     * Fixed in the constructor to playback.pcm in the app's cache directory. listenVoiceChat
     * writes to this file and deletes it when playback completes.
     */
    private String playbackFilePath;

    private ListView mDrawerList;
    /**
     * Maps a player's old address to a new one. startGameView sets it to null, so
     * getResumePlayerAddress returns null and addResumePlayerAddress cannot add until a map is
     * set.
     */
    private ConcurrentHashMap<String, String> resumePlayerAddress;
    /**
     * Voice chat chunks grouped by chat audio key, kept in arrival order. addChatBeanList creates
     * the map on first use, and clearChatBeanList sets it back to null.
     */
    private SparseArray<List<ChatBean>> chatBeanList;
    /**
     * Set in initSetPlayers to the local player's point of view times ten.
     */
    private int chatKey;

    /**
     * After the deck task it holds the number of cards placed. During the deal it holds the number
     * of the card being dealt, one lower for each card.
     */
    private int topDeck1;

    /**
     * Only stored and returned here. startGameView resets it to zero at the start of each game.
     */
    private int confirmationCode;

    /**
     * Cleared by init. The deck task reads it after the last step to choose between dealing out
     * locally and asking the turn player to do it.
     */
    private boolean isYourTurn = false;

    private LinearLayout layout;

    private CountDownTimer countDownTimer;

    /**
     * Card and layout sizes set and read only through the public accessors below.
     */
    private int otherCardWidth,
            otherCardHeight,
            p1CardWidth,
            p1CardHeight,
            mWidthP1Ly1,
            mWidthP2Ly,
            mWidthP3Ly,
            mWidthP4Ly,
            mWidthP5Ly;

    /**
     * Payment messages queued as JSON arrays. startGameView replaces it with an empty list. Before
     * that the field is null, so the add and remove helpers need startGameView to have run first.
     */
    private List<JSONArray> queuePaymentList;

    /**
     * One GIF image button per player frame, bound in startGameView.
     */
    private GifImageButton btnSign1,
            btnSign2,
            btnSign3,
            btnSign4,
            btnSign5;

    /**
     * Tooltip text keyed by position, with at most one message for each position.
     */
    private SparseArray<String> toolTipMessage;

    /**
     * Adapter for the chat list in the drawer header. It starts empty on each startGameView.
     */
    private ChatAdapter drawerChatAdapter;

    /**
     * The pending timer and its task are only stored and returned here.
     */
    private Timer pendingTimer;
    private TimerTask pendingTimerTask;

    /**
     * Bound in startGameView. setVibration repaints it to match the vibration preference.
     */
    private Button vibration;

    private View rootView;

    /**
     * Only stored and returned here.
     */
    private CustomAlertDialog noInternetDialog;

    /**
     * Stores the activity and its application context and fixes the voice playback file path. No
     * views are bound until startGameView runs.
     */
    public MonopolyTableScreen(AppCompatActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        setPlaybackFilePath(new File(context.getCacheDir(), "playback.pcm").getAbsolutePath());
    }

    /**
     * Puts a new Timer on the shared Constant.monopolyTableScreen instance and builds the task for
     * the given step. Task 1 loads the deck, and task 2 deals the opening hands. The task first
     * runs after 1 ms and then every 100 ms, so 40 steps take about four seconds. Only the values
     * 1 and 2 build a new task, and the schedule call always uses whatever getTimerTask returns.
     */
    public void startTimer(int task, boolean distribute) {

        log.info("startTimer: " + task + " distribute " + distribute);

        //set a new Timer
        Constant.monopolyTableScreen.setTimer(new Timer());

        //initialize the TimerTask's job
        switch (task) {
            // With distribute set to true, the deck task goes straight on to the deal task when it
            // finishes.
            case 1:
                initializeTimerTaskForDeck1(distribute);
                break;
            case 2:
                initializeTimerTaskForDealOut();
                break;
        }

        //setup interval timer
        Constant.monopolyTableScreen.getTimer().schedule(getTimerTask(), 1, 100);
    }

    /**
     * Cancelling stops future ticks, but runnables already posted to handler still run, so every
     * step checks its own state before acting. Setting the field to null lets startGameView see
     * that no timer is left.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (Constant.monopolyTableScreen.getTimer() != null) {
            Constant.monopolyTableScreen.getTimer().cancel();
            Constant.monopolyTableScreen.setTimer(null);
        }
    }

    /**
     * Builds the task that places the deck one card per step. After the last card it stores every
     * placed card as a player card of type 1. It then either starts the deal at once or works out
     * who deals, based on the turn and on the addresses gathered so far.
     */
    private void initializeTimerTaskForDeck1(final boolean distribute) {
        try {

            // Starts empty. At the last step, every entry it then holds is stored as a player
            // card, and the list is cleared.
            Constant.monopolyTableScreen.setCardList(new SparseArray<CardBean>());

            if (Constant.monopolyTableScreen.getCardList() == null) {
                log.info("Constant.monopolyTableScreen.getCardList() == null");
            } else {
                log.info("Constant.monopolyTableScreen.getCardList() != null");
            }

            log.info("getSTARTING_NUMBER_CARDS(): " + Constant.monopolyTableScreen.getSTARTING_NUMBER_CARDS());

            // Opens the start drawer, which contains the deck frames refreshed by each step. The
            // shuffling sound below plays until the last step.
            Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);

            // Play Shuffling card
            Constant.gameMethod.startPlayingMediaPlayer(R.raw.shuffling_cards, true);
            Constant.monopolyTableScreen.setTimerTask(new TimerTask() {
                // The index of the next key in cardDeck. It is a field of the task so that it
                // persists between ticks.
                private int c = 0;

                @Override
                public void run() {

                    //run each step on the main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A step runs only while the card list exists and c is inside the
                            // deck. Once clearCardList has set the list to null, any step still
                            // queued falls to the error log instead.
                            if (Constant.monopolyTableScreen.getCardList() != null
                                    && Constant.monopolyTableScreen.getCardDeck() != null
                                    && c < Constant.monopolyTableScreen.getCardDeck().length) {

                                log.info("count: " + (c + 1) + " CardDeck " + Constant.monopolyTableScreen.getCardDeck().length);
                                DeckRules deckRules = new DeckRules(activity);
                                // Each step adds card cardDeck[c] at position c. A deck of 50 keys
                                // therefore takes 50 steps, about five seconds at the 100 ms
                                // period.
                                deckRules.addNewCard(Constant.monopolyTableScreen.getCardDeck()[c], c);
                                c++;

                                Constant.gameLayout.updateDeck1();

                                // STARTING_NUMBER_CARDS equals the deck length when init found a
                                // deck, so this branch runs on the step that places the last card.
                                if (c == Constant.monopolyTableScreen.getSTARTING_NUMBER_CARDS()) {

                                    // Stop Sound
                                    Constant.gameMethod.stopPlayingMediaPlayer(R.raw.shuffling_cards);

                                    Constant.monopolyTableScreen.stoptimertask();

                                    // topDeck1 becomes the count of placed cards, for example 50
                                    // for a 50-card deck. The reset path below counts down from
                                    // this value.
                                    Constant.monopolyTableScreen.setTopDeck1(c);

                                    List<PlayerCardBean> pList = new ArrayList<PlayerCardBean>();

                                    // Each entry becomes a player card of type 1, numbered by its
                                    // list key. The deal task and the reset path later look cards
                                    // up by that number with findPlayerCardByNumberAndType(number,
                                    // 1).
                                    for (int i = 0; i < Constant.monopolyTableScreen.getCardList().size(); i++) {
                                        PlayerCardBean pcb = new PlayerCardBean();
                                        pcb.setNumber(getCardList().keyAt(i));
                                        pcb.setPlayerType(1);
                                        pcb.setCardKey(Constant.monopolyTableScreen.getCardList().valueAt(i).getKey());
                                        pcb.setCardType(Constant.monopolyTableScreen.getCardList().valueAt(i).getType());
                                        pcb.setCardTypeKey(Constant.monopolyTableScreen.getCardList().valueAt(i).getTypeCardKey());

                                        // A card of type 5 takes its card type bean's default key
                                        // as the selected key, and type 4 takes the bean's key.
                                        // All other types leave the selected key unset.
                                        if (Constant.monopolyTableScreen.getCardList().valueAt(i).getType() == 5) {
                                            pcb.setCardSelectedKey(Constant.monopolyTableScreen.getCardList().valueAt(i).getCardTypeBean().getDefaultKey());
                                        } else if (Constant.monopolyTableScreen.getCardList().valueAt(i).getType() == 4) {
                                            pcb.setCardSelectedKey(Constant.monopolyTableScreen.getCardList().valueAt(i).getCardTypeBean().getKey());
                                        }

                                        pList.add((PlayerCardBean) pcb.clone());
                                    }

                                    // All cards are stored in one call, and then the list is
                                    // cleared. clearCardList also sets cardList to null, so
                                    // setCardList must run before any card is added again.
                                    PlayerCardService.insertPlayerCard(pList);
                                    Constant.monopolyTableScreen.clearCardList();
                                    pList.clear();


                                    // With distribute set, the deal task starts on a new Timer.
                                    // stoptimertask above has already cancelled this one and set
                                    // it to null.
                                    if (distribute) {
                                        Constant.monopolyTableScreen.startTimer(2, false);
                                    } else {

                                        if (Constant.monopolyTableScreen.isYourTurn()) {

                                            //your turn. auto deal out once every player has reset the deck
                                            List<String> list = null;
                                            // The list stored under action option 161 collects
                                            // player addresses. A missing option yields a new
                                            // empty list.
                                            Object object = Constant.gameMethod.getActionOption(161);
                                            if (object != null) {
                                                list = (List<String>) object;
                                            }

                                            if (list == null) {
                                                list = new ArrayList<String>();
                                            }

                                            // The local address is appended without a duplicate
                                            // check. The option is then rewritten as one bean per
                                            // address, so the size compares entries rather than
                                            // distinct players.
                                            list.add(Constant.gameMethod.getLocalAddress());

                                            Constant.gameMethod.deleteActionOption(161);
                                            for (String s : list) {
                                                ActionOptionBean actionOptionBean = new ActionOptionBean(161, s, 0);
                                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                            }

                                            List<Player> aPlayers = PlayerService.findAllActivePlayers();
                                            log.info("WaitResetDeck TOTAL_PLAYERS " + aPlayers.size() + " list.size() " + list.size());
                                            // Example: with three active players, the third entry
                                            // makes the sizes equal and ends the wait. With fewer
                                            // entries, the list just stays stored for the next
                                            // report.
                                            if (list.size() == aPlayers.size()) {
                                                Constant.gameMethod.deleteActionOption(161);

                                                // If option 107 is set, up to two player cards just
                                                // below topDeck1 go to gameMethod.startTimer.
                                                // Otherwise the turn player deals out automatically
                                                // through HandRules.
                                                if (Constant.gameMethod.getActionOption(107) != null) {

                                                    List<PlayerCardBean> listDeck = new ArrayList<PlayerCardBean>();
                                                    int deck = Constant.monopolyTableScreen.getTopDeck1();
                                                    // deck counts down from topDeck1. From 50 it looks
                                                    // up cards 49 and 48, from 1 only card 0, and from 0
                                                    // nothing, which leaves listDeck empty.
                                                    for (int p = 0; p < 2; p++) {
                                                        deck--;
                                                        log.info("topDeck1 " + deck);
                                                        if (deck > -1) {

                                                            listDeck.add((PlayerCardBean) PlayerCardService.findPlayerCardByNumberAndType(deck, 1).clone());
                                                        }
                                                    }

                                                    Constant.gameMethod.startTimer(listDeck, true);

                                                } else {

                                                    if (Constant.monopolyTableScreen.isYourTurn()) {
                                                        HandRules handRules = new HandRules(activity);
                                                        handRules.autoDealOutCard();
                                                    }
                                                }
                                            }

                                        } else {

                                            //not your turn. request auto deal out from the current turn player
                                            ActionOptionBean turnBean = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
                                            // Sends message 118 through AsyncTaskRunner, with the
                                            // turn bean's action value as the second argument.
                                            // Without a turn bean, nothing is sent and only an
                                            // error is logged.
                                            if (turnBean != null) {

                                                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                runner.execute(String.valueOf(118), turnBean.getActionValue());

                                            } else {
                                                log.error("turnBean != null");
                                            }

                                        }
                                    }
                                }
                            } else {
                                log.error("Constant.monopolyTableScreen.getCardList() is null");
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            // Any exception while building the task is logged and swallowed, so the previously
            // stored task stays in place.
            log.error("Exception ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the task that deals from the top of the loaded deck, one card per 100 ms step, to the
     * seats in point-of-view order. It runs until each player counted at build time could get five
     * cards. After the last card, the host or a guest reports that the deal is done.
     */
    private void initializeTimerTaskForDealOut() {

        try {


            // The slide sound plays for the whole deal and stops on the step that deals the last
            // card.
            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, true);
            Constant.monopolyTableScreen.setTimerTask(new TimerTask() {
                // Fixed when the task is built: five cards for each player counted then, for
                // example 15 for three players.
                private int TOTAL_DISTRIBUTE_TO = (Constant.monopolyTableScreen.getTOTAL_PLAYERS() * 5);
                private int pointOfView = 1;
                private int handSlot = 0;

                // The number of the top card, which is the deck length minus one. If cardDeck is
                // null, this initializer throws, and the catch below logs it without storing a new
                // task.
                private int CHILD_COUNT = Constant.monopolyTableScreen.getCardDeck().length - 1;
                private int count = CHILD_COUNT;
                // Each tick uses the current pointOfView, then moves to the next one.
                // handSlot goes up by one each time the point of view wraps past TOTAL_PLAYERS.
                // With 3 players, ticks 1 to 3 fill slot 0 and ticks 4 to 6 fill slot 1.
                private int c = 1;

                @Override
                public void run() {

                    //run each step on the main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once c has passed TOTAL_DISTRIBUTE_TO, the step does nothing. This
                            // also covers runnables still queued after the timer is cancelled.
                            if (c <= TOTAL_DISTRIBUTE_TO) {

                                // topDeck1 follows count, so the lookup below finds the card being
                                // dealt. With a 60-card deck and three players, the 15 dealt cards
                                // are numbers 59 down to 45.
                                Constant.monopolyTableScreen.setTopDeck1(count);

                                log.info("count: " + count + " total list: " + CHILD_COUNT);


                                // The wrap check is skipped only on the first deal, when
                                // pointOfView is still 1 anyway.
                                if (CHILD_COUNT == count) {

                                    log.info("DONE count: " + count + " total list: " + CHILD_COUNT);

                                } else {

                                    // TOTAL_PLAYERS is read live here, while TOTAL_DISTRIBUTE_TO
                                    // was fixed when the task was built.
                                    if (pointOfView > Constant.monopolyTableScreen.getTOTAL_PLAYERS()) {
                                        pointOfView = 1;
                                        handSlot = handSlot + 1;
                                    }
                                }

                                log.info("c: " + c + " TOTAL_DISTRIBUTE_TO: " + TOTAL_DISTRIBUTE_TO);

                                log.info("pointOfView: " + pointOfView + " handSlot " + handSlot);
                                log.info("topDeck1: " + Constant.monopolyTableScreen.getTopDeck1());

                                int position;

                                Player p = PlayerService.findActivePlayerByPointView(pointOfView);
                                // If no active player has this point of view, neither count nor c
                                // advances. pointOfView still moves on, so that seat is passed
                                // over without using a card.
                                if (p != null) {

                                    // The player's index position, passed with handSlot to
                                    // setHandCard so the card lands in the matching frame and
                                    // slot.
                                    position = p.getIndexPosition();
                                    log.info("position: " + position);

                                    // The card is found by its number, the current topDeck1, and
                                    // by type 1, as stored by the deck task.
                                    PlayerCardBean pcb = PlayerCardService.findPlayerCardByNumberAndType(Constant.monopolyTableScreen.getTopDeck1(), 1);

                                    // The card leaves the deck one view before it is handed to the
                                    // player's hand at slot handSlot.
                                    Constant.gameLayout.removeDeck1Card(pcb.getCardKey());
                                    HandRules handRules = new HandRules(activity);
                                    handRules.setHandCard((PlayerCardBean) pcb.clone(), position, handSlot, true);

                                    // Runs on the step that deals the last card. count and c still
                                    // advance below, so any later step stops at the c check.
                                    if (c == TOTAL_DISTRIBUTE_TO) {

                                        Constant.gameMethod.stopPlayingMediaPlayer(R.raw.slide_click);

                                        log.info("stoptimertask");
                                        Constant.monopolyTableScreen.stoptimertask();

                                        // The host gathers addresses under option 158 in the same
                                        // way the deck task uses 161. When the entries match the
                                        // active players, it sends message 100 with the arguments
                                        // 1 and true.
                                        if (Constant.isHost()) {

                                            List<String> list = null;
                                            Object object = Constant.gameMethod.getActionOption(158);
                                            if (object != null) {
                                                list = (List<String>) object;
                                            }

                                            if (list == null) {
                                                list = new ArrayList<String>();
                                            }

                                            list.add(Constant.gameMethod.getLocalAddress());

                                            Constant.gameMethod.deleteActionOption(158);
                                            for (String a : list) {
                                                ActionOptionBean actionOptionBean = new ActionOptionBean(158, a, 0);
                                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                            }


                                            List<Player> aPlayers = PlayerService.findAllActivePlayers();
                                            log.info("WaitDealOut TOTAL_PLAYERS " + aPlayers.size() + " list.size() " + list.size());
                                            // Example: with three active players, the host's own
                                            // address plus two entries already in the list make
                                            // three entries and trigger the send.
                                            if (list.size() == aPlayers.size()) {
                                                Constant.gameMethod.deleteActionOption(158);

                                                log.info("ASYNC_SWITCH_PLAYER");

                                                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                runner.execute(String.valueOf(100), String.valueOf(1), String.valueOf(true));

                                            }

                                        } else {

                                            // A guest sends message 116 to the address of the
                                            // active player at point of view 1. If there is no
                                            // such player, only an error is logged.
                                            Player host = PlayerService.findActivePlayerByPointView(1);

                                            if (host != null) {
                                                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                                runner.execute(String.valueOf(116), host.get_address());

                                            } else {
                                                log.error("host != null");
                                            }
                                        }

                                    }


                                    count--;
                                    c++;

                                }


                                pointOfView++;
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            // As in the deck task, a failure while building is logged and the earlier task stays
            // stored.
            log.error("Exception ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resets the shared outgoing text buffer and builds a new chat dialog whose Send button only
     * dismisses it. The dialog is stored here but not shown.
     */
    private void initChat() {
        Constant.mOutStringBuffer = new StringBuffer();
        CustomChatDialog.Builder customBuilder = new CustomChatDialog.Builder(activity);

        // The button closes the dialog and nothing more. Any sending must happen in code that
        // reacts to the dialog elsewhere.
        customBuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Constant.monopolyTableScreen.setChatDialog(customBuilder.create());

    }

    /**
     * Resets the turn, win and action-option state and sets up Gson. On the host it also builds,
     * serializes and broadcasts a shuffled deck. It runs before the deck task, which reads the
     * cardDeck and STARTING_NUMBER_CARDS values it leaves behind.
     */
    private void init() {

        Constant.monopolyTableScreen.setYourTurn(false);

        // Stores option 174 with the text false and the value 0.
        ActionOptionBean bean = new ActionOptionBean(174, String.valueOf(false), 0);
        Constant.gameMethod.setActionOption(bean.clone());

        // The same Gson instance is later shared through getGson.
        GsonBuilder gbuilder = new GsonBuilder().setLenient();
        gbuilder.setPrettyPrinting().disableHtmlEscaping();
        gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
        gson = gbuilder.create();
        Constant.monopolyTableScreen.setWhoWin(0);
        Constant.gameMethod.deleteAllActionOption();

        // Reset to 1 so that onTouch dismisses the popup window instead of asking for a wildcard
        // property.
        Constant.PROCEED_WILDCARD = 1;

        // Only the host builds and sends a deck. A guest goes straight to the deck length check at
        // the end.
        if (Constant.isHost()) {

            log.info("Hei! this host deck");

            //host save all card key...
            String json = "";
            // Only a game without a resume save key gets a new deck. With a key, json stays empty
            // and cardDeck keeps its earlier value.
            if (SaveSharedPreference.getPrefResumeSaveKey(context) == null) {
                Constant.monopolyTableScreen.setCardList(CardService.findAllCards());
                List<Integer> keyList = new ArrayList<Integer>();
                // Keys are copied in the SparseArray's ascending key order, then ShuffleArray
                // reorders the resulting int array.
                for (int i = 0; i < Constant.monopolyTableScreen.getCardList().size(); i++) {
                    keyList.add(Constant.monopolyTableScreen.getCardList().keyAt(i));
                }

                Constant.monopolyTableScreen.setCardDeck(Constant.convertIntegers(keyList));
                Constant.monopolyTableScreen.setCardDeck(Constant.ShuffleArray(Constant.monopolyTableScreen.getCardDeck()));
                Constant.monopolyTableScreen.clearCardList();
                keyList.clear();

                // Serialized as a plain JSON int array, for example [12,3,40], and sent under the
                // key play.
                json = gson.toJson(Constant.monopolyTableScreen.getCardDeck(), int[].class);

                log.info("**** cardDeck total **** " + Constant.monopolyTableScreen.getCardDeck().length);
            }

            JSONArray jsonArray = new JSONArray();

            try {

                // play is the first entry, and it still holds the empty string when the game is
                // being resumed.
                jsonArray.put(new JSONObject().put("play", json));

                // On a replay, sync_ply_agn carries the flag, and sync_nsr carries a new save
                // record key built from the host's id.
                if (Constant.IS_PLAY_AGAIN) {

                    jsonArray.put(new JSONObject().put("sync_ply_agn", Constant.IS_PLAY_AGAIN));

                    Player p = Constant.gameMethod.getLocalPlayer();
                    if (p != null) {
                        String hostID = null;
                        // When getPlayVia returns 2, the id comes from Games.Players for the
                        // connected client. Otherwise it is the local Bluetooth adapter address.
                        if (p.getPlayVia() == 2) {
                            hostID = Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient);
                        } else {
                            hostID = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();
                        }

                        //host only send new resume key
                        String newKey = Constant.gameMethod.generateSaveRecordKey(hostID);
                        jsonArray.put(new JSONObject().put("sync_nsr", newKey));

                        // The key sent under sync_nsr is also stored locally as the new save key.
                        SaveSharedPreference.setPrefNewSaveKey(context, newKey);

                    }
                }

            } catch (JSONException ex) {
                // A JSONException stops adding entries, but the array built so far is still sent
                // below.
                ex.printStackTrace();
                log.error(ex.getMessage());
            }

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("HH:mm:ss");
            String localTime = date.format(currentLocalTime);

            StringBuilder sb = new StringBuilder();
            // The message tag is PLAY_ plus the local time, for example PLAY_14:05:09.
            sb.append("PLAY").append("_").append(localTime);

            Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
            sb.delete(0, sb.length());

        }

        // With no deck set yet, STARTING_NUMBER_CARDS keeps its previous value, which starts at 0
        // and is not reset between games.
        if (Constant.monopolyTableScreen.getCardDeck() != null) {
            log.info("cardDeck " + Constant.monopolyTableScreen.getCardDeck().length);
            Constant.monopolyTableScreen.setSTARTING_NUMBER_CARDS(Constant.monopolyTableScreen.getCardDeck().length);
        }
    }

    /**
     * Counts the active players, sorts them by point of view, and finds the local player's point
     * of view. It hands both to gameMethod to place the seats and refresh player info, then
     * derives the chat key.
     */
    private void initSetPlayers() {

        List<Player> aPlayers = PlayerService.findAllActivePlayers();
        Constant.monopolyTableScreen.setTOTAL_PLAYERS(aPlayers.size());

        //This will order all the ArrayList by its player point view
        Collections.sort(aPlayers, new Comparator<Player>() {
            @Override
            public int compare(Player s1, Player s2) {
                // Ascending by point of view, so point views 3, 1, 2 become 1, 2, 3.
                return s1.getPlayerPointView() - s2.getPlayerPointView();
            }
        });


        //Get the index to that player (Current User)
        int pointView = -1;
        // The local player is matched by address. If no active player matches, pointView stays -1.
        for (int i = 0; i < aPlayers.size(); i++) {
            if (aPlayers.get(i).get_address().equals(Constant.gameMethod.getLocalAddress())) {
                pointView = aPlayers.get(i).getPlayerPointView();
                break;
            }
        }

        Constant.gameMethod.setPlayerIndexPositions(pointView, aPlayers, false);
        Constant.gameMethod.refreshPlayerInfo();

        // Point of view 2 gives chat key 20. A missing local player gives -10.
        Constant.monopolyTableScreen.setChatKey(pointView * 10);
    }

    /**
     * Clears what is left of the previous game, binds every view and listener of the table, then
     * runs init, initChat and initSetPlayers. The game itself starts only after mLayout1's first
     * layout pass. The whole body holds the application context's monitor, so two calls in the
     * same app run one after the other.
     */
    @SuppressLint("InflateParams")
    public void startGameView() {

        synchronized (activity.getApplicationContext()) {

            // Empties the debug log file at the start of each game. If the file cannot be opened,
            // for example because its folder is missing, the IOException is only printed.
            File pathLog = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/com.scandiumsc.cardsdeal/logs/" +"debug.txt");

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(pathLog.getAbsolutePath(), "rw");
                raf.setLength(0);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Hide Help Tutorial
            if (Constant.gameMethod.getShowcaseView() != null && Constant.gameMethod.getShowcaseView().isShowing()) {
                log.info("showcaseView.isShowing() " + Constant.gameMethod.getShowcaseView().isShowing());
                Constant.gameMethod.getShowcaseView().hide();
            }

            // The old address mappings are dropped. getResumePlayerAddress returns null until a
            // new map is set.
            Constant.monopolyTableScreen.setResumePlayerAddress(null);

            Constant.gameMethod.dismissAlertDialog();
            Constant.gameMethod.dismissPopUpDialog();
            Constant.gameMethod.dismissAlertResponseDialog();
            Constant.gameMethod.dismisChatDialog();

            Constant.gameMethod.stopPlayingMediaPlayer(0);

            // Stops any deck or deal timer left over from the previous game.
            if (Constant.monopolyTableScreen.getTimer() != null) {
                Constant.monopolyTableScreen.stoptimertask();
            }

            // Play statistics. An existing record gets one more play and the current time as last
            // played. A new record starts with one play.
            SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);

            if (savedNameBean != null) {
                savedNameBean.setNoOfPlay(savedNameBean.getNoOfPlay() + 1);
                savedNameBean.setLastPlayed(new Date().getTime());
                SavedNameService.updatePlayer(savedNameBean);
            } else {
                Date date = new Date();
                SavedNameService.insertPlayer(new SavedNameBean(Constant.IMEI, "", 0, 1, date.getTime()));
            }

            // Marks the game as playing before the game screen is shown.
            Constant.mPlaying = true;

            Constant.gameMethod.switchToScreen(R.id.screen_game);

            //clear all layout
            Constant.gameLayout.resetLayout();

            //player cards clear all
            PlayerCardService.deleteAllPlayerCard();

            log.info("Constant.monopolyTableScreen.getWhoWin() " + Constant.monopolyTableScreen.getWhoWin());


            //A previous game has a winner: clear the sequences and restart the pending timer
            if (Constant.monopolyTableScreen.getWhoWin() > 0) {

                SequenceCodeService.deleteAllSequences();
                PendingSequenceCodeService.deleteAllPendingSequences();
                Constant.gameMethod.startPendingTimer();

            }


            // Per-game counters go back to zero. initSetPlayers sets TOTAL_PLAYERS again, and the
            // deck task sets topDeck1 again.
            Constant.monopolyTableScreen.setRoundCounter(0);
            Constant.monopolyTableScreen.setTOTAL_PLAYERS(0);
            Constant.monopolyTableScreen.setTopDeck1(0);
            Constant.monopolyTableScreen.setWhoWin(0);
            Constant.monopolyTableScreen.setCardList(null);
            Constant.monopolyTableScreen.setConfirmationCode(0);


            Constant.isWaiting = false;
            // Clears the announcement text of the view bound by the previous call, before it is
            // rebound below. On the first game that view is still null, so this step is skipped.
            if (Constant.monopolyTableScreen.getTvWhoseTurn() != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Constant.monopolyTableScreen.getTvWhoseTurn().setText("");
                    }
                });
            }
            // The payment queue exists only from this point on, and its add and remove helpers
            // depend on it.
            Constant.monopolyTableScreen.setQueuePaymentList(new ArrayList<JSONArray>());

            // Records that no game is in progress in the preferences while the new game is set up.
            SaveSharedPreference.setPrefInProgress(context, false);

            Constant.gameMethod.showHideToolBar(false);

            // The progress screen starts hidden.
            Constant.monopolyTableScreen.setProgressBarScreen((RelativeLayout) activity.findViewById(R.id.progress_screen));
            Constant.monopolyTableScreen.getProgressBarScreen().setVisibility(View.GONE);

            Constant.monopolyTableScreen.setProgressBar((ProgressBar) activity.findViewById(R.id.progressBar));
            Constant.monopolyTableScreen.setTvProgressBar((TextView) activity.findViewById(R.id.textView));

            Constant.monopolyTableScreen.setTvWhoseTurn((TextView) activity.findViewById(R.id.announcement_value));

            Constant.monopolyTableScreen.setP1Frame((LinearLayout) activity.findViewById(R.id.ll2));
            Constant.monopolyTableScreen.setP2Frame((LinearLayout) activity.findViewById(R.id.layout_player2));
            Constant.monopolyTableScreen.setP3Frame((LinearLayout) activity.findViewById(R.id.layout_player3));
            Constant.monopolyTableScreen.setP4Frame((LinearLayout) activity.findViewById(R.id.layout_player4));
            Constant.monopolyTableScreen.setP5Frame((LinearLayout) activity.findViewById(R.id.layout_player5));

            Constant.monopolyTableScreen.setP1MoneyLayout((LinearLayout) activity.findViewById(R.id.player1_money));
            Constant.monopolyTableScreen.setP1HandLayout((LinearLayout) activity.findViewById(R.id.player1_hand_frame));
            Constant.monopolyTableScreen.setP1PropertyLayout((LinearLayout) activity.findViewById(R.id.player1_prop_frame));
            // Gives player 1's property frame a 5 px left padding.
            Constant.monopolyTableScreen.setPaddingP1PropertyLayout(5, 0, 0, 0);
            Constant.monopolyTableScreen.setP2PropertyLayout((LinearLayout) activity.findViewById(R.id.player2_prop_frame));
            Constant.monopolyTableScreen.setP3PropertyLayout((LinearLayout) activity.findViewById(R.id.player3_prop_frame));
            Constant.monopolyTableScreen.setP4PropertyLayout((LinearLayout) activity.findViewById(R.id.player4_prop_frame));
            Constant.monopolyTableScreen.setP5PropertyLayout((LinearLayout) activity.findViewById(R.id.player5_prop_frame));

            // Initiate popupWindow
            LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, which the InflateParams suppression on this method covers.
            // The popup window sizes itself to its content.
            Constant.monopolyTableScreen.setPopupView(layoutInflater.inflate(R.layout.popup_image, null));
            Constant.monopolyTableScreen.setPopupWindow(new PopupWindow(Constant.monopolyTableScreen.getPopupView(),
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Constant.monopolyTableScreen.setTvTimer((TextView) activity.findViewById(R.id.tvCounter));
            Constant.monopolyTableScreen.setTvPlayer1((TextView) activity.findViewById(R.id.player1_name_value));
            Constant.monopolyTableScreen.setTvPlayer2((TextView) activity.findViewById(R.id.player2_name_value));
            Constant.monopolyTableScreen.setTvPlayer3((TextView) activity.findViewById(R.id.player3_name_value));
            Constant.monopolyTableScreen.setTvPlayer4((TextView) activity.findViewById(R.id.player4_name_value));
            Constant.monopolyTableScreen.setTvPlayer5((TextView) activity.findViewById(R.id.player5_name_value));

            Constant.monopolyTableScreen.setTvMoneyPlayer1((TextView) activity.findViewById(R.id.player1_money_value));
            Constant.monopolyTableScreen.setTvMoneyPlayer2((TextView) activity.findViewById(R.id.player2_money_value));
            Constant.monopolyTableScreen.setTvMoneyPlayer3((TextView) activity.findViewById(R.id.player3_money_value));
            Constant.monopolyTableScreen.setTvMoneyPlayer4((TextView) activity.findViewById(R.id.player4_money_value));
            Constant.monopolyTableScreen.setTvMoneyPlayer5((TextView) activity.findViewById(R.id.player5_money_value));

            Constant.monopolyTableScreen.setTvHandPlayer2((TextView) activity.findViewById(R.id.player2_hand_value));
            Constant.monopolyTableScreen.setTvHandPlayer3((TextView) activity.findViewById(R.id.player3_hand_value));
            Constant.monopolyTableScreen.setTvHandPlayer4((TextView) activity.findViewById(R.id.player4_hand_value));
            Constant.monopolyTableScreen.setTvHandPlayer5((TextView) activity.findViewById(R.id.player5_hand_value));

            Constant.monopolyTableScreen.setBtnSign1((GifImageButton) activity.findViewById(R.id.player1_btn_sign));
            Constant.monopolyTableScreen.setBtnSign2((GifImageButton) activity.findViewById(R.id.player2_btn_sign));
            Constant.monopolyTableScreen.setBtnSign3((GifImageButton) activity.findViewById(R.id.player3_btn_sign));
            Constant.monopolyTableScreen.setBtnSign4((GifImageButton) activity.findViewById(R.id.player4_btn_sign));
            Constant.monopolyTableScreen.setBtnSign5((GifImageButton) activity.findViewById(R.id.player5_btn_sign));

            // Tooltips start empty for each game.
            Constant.monopolyTableScreen.setToolTipMessage(new SparseArray<String>());

            // The move counter text starts at Move: 0.
            StringBuilder sb = new StringBuilder();
            sb.append("Move: ").append(0);
            Constant.monopolyTableScreen.setTvPlayer1CountAction((TextView) activity.findViewById(R.id.action_value));
            Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
            sb.delete(0, sb.length());

            Constant.monopolyTableScreen.setNavigationView((NavigationView) activity.findViewById(R.id.navList));
            // The drawer header is inflated on its own and added to the NavigationView below. The
            // chat list, deck counters and deck frames are looked up inside it.
            Constant.monopolyTableScreen.setDrawerView(layoutInflater.inflate(R.layout.drawer_header, null, false));
            List<ChatBean> messages = new ArrayList<ChatBean>();
            Constant.monopolyTableScreen.setmDrawerList((ListView) Constant.monopolyTableScreen.getDrawerView().findViewById(R.id.chatList));
            // The adapter starts with an empty message list.
            Constant.monopolyTableScreen.setDrawerChatAdapter(new ChatAdapter((ArrayList<ChatBean>) messages, context));
            Constant.monopolyTableScreen.getmDrawerList().setAdapter(Constant.monopolyTableScreen.getDrawerChatAdapter());
            Constant.monopolyTableScreen.getmDrawerList().setOnItemClickListener(chatItemListener);

            Constant.monopolyTableScreen.setTvTotalDeck1((TextView) Constant.monopolyTableScreen.getDrawerView().findViewById(R.id.total_deck1));
            Constant.monopolyTableScreen.setTvTotalDeck2((TextView) Constant.monopolyTableScreen.getDrawerView().findViewById(R.id.total_deck2));
            Constant.monopolyTableScreen.setTvTotalRound((TextView) Constant.monopolyTableScreen.getDrawerView().findViewById(R.id.total_round));
            // New empty stacks for both decks on each game.
            Constant.monopolyTableScreen.setmStackCardsDeck1(new SparseArray<CardView>());
            Constant.monopolyTableScreen.setmStackCardsDeck2(new SparseArray<CardView>());
            Constant.monopolyTableScreen.setmVerticalPadding(activity.getResources().getInteger(R.integer.vertical_card_magin));
            Constant.monopolyTableScreen.setmHorizontalPadding(activity.getResources().getInteger(R.integer.horizontal_card_magin));
            Constant.monopolyTableScreen.setmLayout1((RelativeLayout) Constant.monopolyTableScreen.getDrawerView().findViewById(R.id.drawer_deck_frame1));
            Constant.monopolyTableScreen.setmLayout2((RelativeLayout) Constant.monopolyTableScreen.getDrawerView().findViewById(R.id.drawer_deck_frame2));
            // A tap on the second deck frame goes to deck2lListener.
            Constant.monopolyTableScreen.getmLayout2().setOnClickListener(deck2lListener);

            // When scrolling stops, the chat list is brought to the front and the drawer is laid
            // out again.
            Constant.monopolyTableScreen.getmDrawerList().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        Constant.monopolyTableScreen.getmDrawerList().bringToFront();
                        Constant.monopolyTableScreen.getDrawer().requestLayout();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // The header can only be reached through the drawer after this add.
            Constant.monopolyTableScreen.getNavigationView().addView(Constant.monopolyTableScreen.getDrawerView());
            Constant.monopolyTableScreen.setDrawer((DrawerLayout) activity.findViewById(R.id.DrawerLayout));

            // The toggle links the drawer to its open and close strings and reacts to drawer open
            // and close events.
            Constant.monopolyTableScreen.setmDrawerToggle(new ActionBarDrawerToggle(activity,
                    Constant.monopolyTableScreen.getDrawer(), R.string.openDrawer, R.string.closeDrawer) {
                // Holds the tutorial shown on drawer open so that onDrawerClosed can hide it.
                ShowcaseView showCaseView = null;
                // On open, the drawer is brought to the front. A one-time tutorial then points at
                // the first card view in mLayout2, but only while the first-deck-history flag is
                // set, it is not the local player's turn, and mLayout2 has at least one child.
                @Override
                @SuppressLint("PrivateResource")
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    //send to back scrollview...
                    drawerView.bringToFront();
                    // Requests a new layout after bringing the drawer to the front.
                    drawerView.requestLayout();


                    // Help Tutorial ***
                    if (SaveSharedPreference.getIsFirstDeckHistory(activity) && !Constant.monopolyTableScreen.isYourTurn()
                            && Constant.monopolyTableScreen.getmLayout2().getChildCount() > 0) {

                        log.info("SaveSharedPreference.getIsFirstDeckHistory(activity) " + SaveSharedPreference.getIsFirstDeckHistory(activity));

                        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                        paint.setTextSize(activity.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                        paint.setColor(activity.getApplicationContext().getResources().getColor(R.color.white));

                        showCaseView = new ShowcaseView.Builder(activity)
                                .setTarget(new ViewTarget(Constant.monopolyTableScreen.getmLayout2().getChildAt(0)))
                                .setStyle(R.style.CustomShowcaseTheme)
                                .setContentTitle("Pile of Cards")
                                .setContentText("Tap the card to see pile of cards!")
                                .setContentTextPaint(paint)
                                .hideOnTouchOutside()
                                .build();

                        // Clearing the flag keeps the tutorial from showing on later openings
                        // until the preference is set again.
                        SaveSharedPreference.setFirstDeckHistory(activity, false);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                    // Hides the tutorial if it is still up and drops the reference, so the next
                    // opening starts fresh.
                    if (showCaseView != null && showCaseView.isShowing()) {
                        showCaseView.hide();
                        showCaseView = null;
                    }
                }
            });

            // Registers the toggle for drawer events, and syncState aligns its indicator with the
            // drawer's current state.
            Constant.monopolyTableScreen.getDrawer().setDrawerListener(Constant.monopolyTableScreen.getmDrawerToggle());
            Constant.monopolyTableScreen.getDrawer().requestDisallowInterceptTouchEvent(true);
            Constant.monopolyTableScreen.getmDrawerToggle().syncState(); // Calling Sync State is Important

            // The order matters. init prepares the deck and STARTING_NUMBER_CARDS, and
            // initSetPlayers sets TOTAL_PLAYERS, both of which the deck and deal tasks read. All
            // three run before startOrResumeGame is reached after layout.
            init();
            initChat();
            initSetPlayers();

            ViewTreeObserver observer = Constant.monopolyTableScreen.getmLayout1().getViewTreeObserver();
            // The listener fires after mLayout1 has been laid out and then calls
            // startOrResumeGame.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // On Jelly Bean and later, the listener removes itself before starting the
                    // game.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Constant.monopolyTableScreen.getmLayout1().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    Constant.gameMethod.startOrResumeGame();
                }
            });

            Button chat = (Button) activity.findViewById(R.id.chat_button);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The chat button toggles the dialog. Closing it also hides the soft keyboard.
                    if (Constant.monopolyTableScreen.getChatDialog() != null
                            && Constant.monopolyTableScreen.getChatDialog().isShowing()) {
                        // Closing the chat also hides the soft keyboard from whatever view has
                        // focus.
                        Constant.monopolyTableScreen.getChatDialog().dismiss();

                        View v = activity.getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                    } else {

                        // With no dialog showing, gameMethod.onCreateDialog is called with id 5
                        // and no extra data.
                        Constant.gameMethod.onCreateDialog(activity, 5, null);

                    }
                }
            });


            // Pass records the local address in Constant.whoPass, then has HandRules check the
            // hand against gameMethod.endAction(), with the arguments 1 and false.
            Button pass = (Button) activity.findViewById(R.id.pass_button);
            pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here this is the click listener, so the lock is held on the listener object
                    // itself.
                    synchronized (this) {
                        Constant.whoPass = Constant.gameMethod.getLocalAddress();
                        HandRules handRules = new HandRules(activity);
                        handRules.checkHandCards(Constant.gameMethod.endAction(), 1, false);
                    }
                }
            });

            // The button toggles the vibration preference through setVibration(true).
            vibration = (Button) activity.findViewById(R.id.vibration_button);
            vibration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    synchronized (this) {
                        setVibration(true);
                    }
                }
            });
            // Called once with false to paint the button for the stored preference without
            // changing it.
            setVibration(false);
        }
    }

    /**
     * With isClick set to true, it flips the vibration preference, shows a toast with the new
     * state and repaints the button. With false, it only repaints. On uses the announcement
     * background and off uses the red disabled one. Example: with the preference on and isClick
     * true, the toast reads Vibration is OFF and the button turns red.
     */
    private void setVibration(boolean isClick) {
        if (SaveSharedPreference.getPrefTurnVibrator(context)) {
            if (isClick) {
                Toast.makeText(context, "Vibration is OFF", Toast.LENGTH_LONG).show();
                //turn off
                SaveSharedPreference.setPrefTurnVibrator(context, false);
                vibration.setBackground(context.getResources().getDrawable(R.drawable.button_red_disabled));
            } else {
                vibration.setBackground(context.getResources().getDrawable(R.drawable.button_announcement));
            }
        } else {
            if (isClick) {
                Toast.makeText(context, "Vibration is ON", Toast.LENGTH_LONG).show();
                //turn on
                SaveSharedPreference.setPrefTurnVibrator(context, true);
                vibration.setBackground(context.getResources().getDrawable(R.drawable.button_announcement));
            } else {
                vibration.setBackground(context.getResources().getDrawable(R.drawable.button_red_disabled));
            }
        }
    }

    /**
     * Reacts to a touch on the table. It either dismisses the popup window or asks the player to
     * confirm a wildcard property. It then closes any open chat dialog and the keyboard, and
     * passes the idle check on to gameMethod.
     */
    void onTouch() {
        // PROCEED_WILDCARD is 1 after init. Any other value brings up the wildcard confirmation
        // instead of dismissing the popup.
        if (Constant.PROCEED_WILDCARD == 1) {
            Constant.gameMethod.dismissPopupWindow();
        } else {
            //show dialog prompt player select wildcard property
            CustomAlertDialog alert = new CustomAlertDialog();
            // The dialog, shown with id 10, is kept in Constant.alertChooseWildCard. It cannot be
            // cancelled, so the player has to press Yes or No.
            Constant.alertChooseWildCard = alert.showDialog(activity, "Choose Wildcard Property",
                    "Are you sure want to choose this colour property?",
                    10, null);
            alert.dialog.setCancelable(false);
            alert.yesButton.setText(context.getResources().getString(R.string.yes));
            alert.noButton.setText(context.getResources().getString(R.string.no));
            alert.noButton.setVisibility(View.VISIBLE);
        }

        if (Constant.monopolyTableScreen.getChatDialog() != null
                && Constant.monopolyTableScreen.getChatDialog().isShowing()) {
            Constant.monopolyTableScreen.getChatDialog().dismiss();
            // The reference is dropped after dismissing, so the next tap on the chat button goes
            // to onCreateDialog.
            Constant.monopolyTableScreen.setChatDialog(null);

            View v = activity.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        // Passes this instance's alertDialog field together with a null first argument.
        Constant.gameMethod.checkIdle(null, alertDialog);
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public RelativeLayout getmLayout1() {
        return mLayout1;
    }

    /**
     * mLayout1 must already be bound by startGameView. Invalidating makes the frame redraw with
     * the new card.
     */
    public void addmLayout1(View v, RelativeLayout.LayoutParams param) {
        mLayout1.addView(v, param);
        mLayout1.invalidate();
    }

    public void removeViewmLayout1(View v) {
        mLayout1.removeView(v);
        mLayout1.invalidate();
    }

    /**
     * Clears the frame through Constant.unbindDrawables. Before the frame is bound, it does
     * nothing.
     */
    public void removeAllmLayout1() {
        if (mLayout1 != null) {
            Constant.unbindDrawables(mLayout1);
        }
    }

    public RelativeLayout getmLayout2() {
        return mLayout2;
    }

    public void addmLayout2(View v, RelativeLayout.LayoutParams param) {
        mLayout2.addView(v, param);
        mLayout2.invalidate();
    }

    public void removeAllmLayout2() {
        if (mLayout2 != null) {
            Constant.unbindDrawables(mLayout2);
        }
    }

    public LinearLayout getP1Frame() {
        return p1Frame;
    }

    public LinearLayout getP2Frame() {
        return p2Frame;
    }

    public LinearLayout getP3Frame() {
        return p3Frame;
    }

    public LinearLayout getP4Frame() {
        return p4Frame;
    }

    public LinearLayout getP5Frame() {
        return p5Frame;
    }

    public TextView getTvPlayer1() {
        return tvPlayer1;
    }

    public TextView getTvPlayer2() {
        return tvPlayer2;
    }

    public TextView getTvPlayer3() {
        return tvPlayer3;
    }

    public TextView getTvPlayer4() {
        return tvPlayer4;
    }

    public TextView getTvPlayer5() {
        return tvPlayer5;
    }

    public TextView getTvMoneyPlayer1() {
        return tvMoneyPlayer1;
    }

    public TextView getTvMoneyPlayer2() {
        return tvMoneyPlayer2;
    }

    public TextView getTvMoneyPlayer3() {
        return tvMoneyPlayer3;
    }

    public TextView getTvMoneyPlayer4() {
        return tvMoneyPlayer4;
    }

    public TextView getTvMoneyPlayer5() {
        return tvMoneyPlayer5;
    }

    public TextView getTvPlayer1CountAction() {
        return tvPlayer1CountAction;
    }

    public TextView getTvWhoseTurn() {
        return tvWhoseTurn;
    }

    public LinearLayout getP1MoneyLayout() {
        return p1MoneyLayout;
    }

    public void addViewP1MoneyLayout(View v, LinearLayout.LayoutParams params) {
        p1MoneyLayout.addView(v, params);
        p1MoneyLayout.invalidate();
    }

    public void removeAllP1MoneyLayout() {
        if (p1MoneyLayout != null) {
            Constant.unbindDrawables(p1MoneyLayout);
        }
    }

    public LinearLayout getP1HandLayout() {
        return p1HandLayout;
    }

    public void addViewP1HandLayout(View v, LinearLayout.LayoutParams params) {
        p1HandLayout.addView(v, params);
        p1HandLayout.invalidate();
    }

    /**
     * Removes the child at index i only if it exists, shifting later cards down one index.
     * Removing index 1 from cards A, B, C leaves A, C, with C now at index 1.
     */
    public void removeP1HandLayout(int i) {
        if (p1HandLayout.getChildAt(i) != null) {
           p1HandLayout.removeViewAt(i);
        }
        p1HandLayout.invalidate();
    }


    public void removeAllP1HandLayout() {
        if (p1HandLayout != null) {
            Constant.unbindDrawables(p1HandLayout);
        }
    }

    public LinearLayout getLyProperty() {
        return lyProperty;
    }

    public LinearLayout getP1PropertyLayout() {
        return p1PropertyLayout;
    }

    /**
     * Called only by startGameView, right after player 1's property frame is bound.
     */
    private void setPaddingP1PropertyLayout(int left, int top, int right, int bottom) {
        p1PropertyLayout.setPadding(left, top, right, bottom);
        p1PropertyLayout.invalidate();
    }

    public void removeAllP1PropertyLayout() {
        if (p1PropertyLayout != null) {
            Constant.unbindDrawables(p1PropertyLayout);
        }
    }

    public LinearLayout getP2PropertyLayout() {
        return p2PropertyLayout;
    }

    public void removeAllP2PropertyLayout() {
        if (p2PropertyLayout != null) {
            Constant.unbindDrawables(p2PropertyLayout);
        }
    }

    public LinearLayout getP3PropertyLayout() {
        return p3PropertyLayout;
    }

    public void removeAllP3PropertyLayout() {
        if (p3PropertyLayout != null) {
            Constant.unbindDrawables(p3PropertyLayout);
        }
    }

    public LinearLayout getP4PropertyLayout() {
        return p4PropertyLayout;
    }

    public void removeAllP4PropertyLayout() {
        if (p4PropertyLayout != null) {
            Constant.unbindDrawables(p4PropertyLayout);
        }
    }

    public LinearLayout getP5PropertyLayout() {
        return p5PropertyLayout;
    }

    public void removeAllP5PropertyLayout() {
        if (p5PropertyLayout != null) {
            Constant.unbindDrawables(p5PropertyLayout);
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public View getPopupView() {
        return popupView;
    }

    public void setLayout(LinearLayout layout) {
        this.layout = layout;
    }

    private void setmLayout1(RelativeLayout mLayout1) {
        this.mLayout1 = mLayout1;
    }

    private void setmLayout2(RelativeLayout mLayout2) {
        this.mLayout2 = mLayout2;
    }

    private void setP1Frame(LinearLayout p1Frame) {
        this.p1Frame = p1Frame;
    }

    private void setP2Frame(LinearLayout p2Frame) {
        this.p2Frame = p2Frame;
    }

    private void setP3Frame(LinearLayout p3Frame) {
        this.p3Frame = p3Frame;
    }

    private void setP4Frame(LinearLayout p4Frame) {
        this.p4Frame = p4Frame;
    }

    private void setP5Frame(LinearLayout p5Frame) {
        this.p5Frame = p5Frame;
    }

    private void setTvPlayer1(TextView tvPlayer1) {
        this.tvPlayer1 = tvPlayer1;
    }

    private void setTvPlayer2(TextView tvPlayer2) {
        this.tvPlayer2 = tvPlayer2;
    }

    private void setTvPlayer3(TextView tvPlayer3) {
        this.tvPlayer3 = tvPlayer3;
    }

    private void setTvPlayer4(TextView tvPlayer4) {
        this.tvPlayer4 = tvPlayer4;
    }

    private void setTvPlayer5(TextView tvPlayer5) {
        this.tvPlayer5 = tvPlayer5;
    }

    private void setTvMoneyPlayer1(TextView tvMoneyPlayer1) {
        this.tvMoneyPlayer1 = tvMoneyPlayer1;
    }

    private void setTvMoneyPlayer2(TextView tvMoneyPlayer2) {
        this.tvMoneyPlayer2 = tvMoneyPlayer2;
    }

    private void setTvMoneyPlayer3(TextView tvMoneyPlayer3) {
        this.tvMoneyPlayer3 = tvMoneyPlayer3;
    }

    private void setTvMoneyPlayer4(TextView tvMoneyPlayer4) {
        this.tvMoneyPlayer4 = tvMoneyPlayer4;
    }

    private void setTvMoneyPlayer5(TextView tvMoneyPlayer5) {
        this.tvMoneyPlayer5 = tvMoneyPlayer5;
    }

    private void setTvPlayer1CountAction(TextView tvPlayer1CountAction) {
        this.tvPlayer1CountAction = tvPlayer1CountAction;
    }

    private void setP1MoneyLayout(LinearLayout p1MoneyLayout) {
        this.p1MoneyLayout = p1MoneyLayout;
    }

    private void setP1HandLayout(LinearLayout p1HandLayout) {
        this.p1HandLayout = p1HandLayout;
    }

    public void setLyProperty(LinearLayout lyProperty) {
        this.lyProperty = lyProperty;
    }

    private void setP1PropertyLayout(LinearLayout p1PropertyLayout) {
        this.p1PropertyLayout = p1PropertyLayout;
    }

    private void setP2PropertyLayout(LinearLayout p2PropertyLayout) {
        this.p2PropertyLayout = p2PropertyLayout;
    }

    private void setP3PropertyLayout(LinearLayout p3PropertyLayout) {
        this.p3PropertyLayout = p3PropertyLayout;
    }

    private void setP4PropertyLayout(LinearLayout p4PropertyLayout) {
        this.p4PropertyLayout = p4PropertyLayout;
    }

    private void setP5PropertyLayout(LinearLayout p5PropertyLayout) {
        this.p5PropertyLayout = p5PropertyLayout;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public void setPopupView(View popupView) {
        this.popupView = popupView;
    }

    private void setTvWhoseTurn(TextView tvWhoseTurn) {
        this.tvWhoseTurn = tvWhoseTurn;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public TimerTask getTimerTask() {
        return timerTask;
    }

    public void setTimerTask(TimerTask timerTask) {
        this.timerTask = timerTask;
    }

    public Timer getCheckIdleTimer() {
        return checkIdleTimer;
    }

    public void setCheckIdleTimer(Timer checkIdleTimer) {
        this.checkIdleTimer = checkIdleTimer;
    }

    public void setCheckIdleTimerTask(TimerTask checkIdleTimerTask) {
        this.checkIdleTimerTask = checkIdleTimerTask;
    }

    public TimerTask getCheckIdleTimerTask() {
        return checkIdleTimerTask;
    }

    public Handler getHandler() {
        return handler;
    }

    public Handler getCheckIdleHandler() {
        return checkIdleHandler;
    }

    public SparseArray<CardView> getmStackCardsDeck1() {
        return mStackCardsDeck1;
    }

    /**
     * Returns null when no card view is stored under the key.
     */
    public CardView getmStackCardsDeck1(int key) {
        return mStackCardsDeck1.get(key);
    }

    public void removeAllmStackCardsDeck1() {
        mStackCardsDeck1.clear();
    }

    /**
     * Removes the card view under the key only when it is present.
     */
    public void removemStackCardsDeck1(int key) {
        if (mStackCardsDeck1.get(key) != null) {
            mStackCardsDeck1.remove(key);
        }
    }

    private void setmStackCardsDeck1(SparseArray<CardView> mStackCardsDeck1) {
        this.mStackCardsDeck1 = mStackCardsDeck1;
    }

    public void addmStackCardsDeck1(int key, CardView cv) {
        mStackCardsDeck1.put(key, cv);
    }

    public SparseArray<CardView> getmStackCardsDeck2() {
        return mStackCardsDeck2;
    }

    public void removeAllmStackCardsDeck2() {
        mStackCardsDeck2.clear();
    }

    private void setmStackCardsDeck2(SparseArray<CardView> mStackCardsDeck2) {
        this.mStackCardsDeck2 = mStackCardsDeck2;
    }

    public void addmStackCardsDeck2(int key, CardView cv) {
        mStackCardsDeck2.put(key, cv);
    }

    /**
     * Private, because only the deck task reads it.
     */
    private int getSTARTING_NUMBER_CARDS() {
        return STARTING_NUMBER_CARDS;
    }

    public void setSTARTING_NUMBER_CARDS(int STARTING_NUMBER_CARDS) {
        this.STARTING_NUMBER_CARDS = STARTING_NUMBER_CARDS;
    }

    public int getmVerticalPadding() {
        return mVerticalPadding;
    }

    private void setmVerticalPadding(int mVerticalPadding) {
        this.mVerticalPadding = mVerticalPadding;
    }

    public int getmHorizontalPadding() {
        return mHorizontalPadding;
    }

    private void setmHorizontalPadding(int mHorizontalPadding) {
        this.mHorizontalPadding = mHorizontalPadding;
    }

    public Dialog getChatDialog() {
        return chatDialog;
    }

    public void setChatDialog(Dialog chatDialog) {
        this.chatDialog = chatDialog;
    }

    public Dialog getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(Dialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    public SparseArray<CardBean> getCardList() {
        return cardList;
    }

    /**
     * Replaces the list reference. The old list is dropped without being cleared.
     */
    public void setCardList(SparseArray<CardBean> cardList) {
        if (this.cardList != null) {
            this.cardList = null;
        }
        this.cardList = cardList;
    }

    /**
     * Stores a clone under index, replacing any card already there. A null card is ignored.
     * cardList must be set first, because clearCardList leaves it null.
     */
    public void addCardList(int index, CardBean card) {

        if (card != null) {
            cardList.put(index, (CardBean) card.clone());
        }
    }

    /**
     * Empties the list and sets it to null, so getCardList then returns null and the deck task's
     * null check skips its steps.
     */
    public void clearCardList() {
        if (cardList != null) {
            cardList.clear();
            cardList = null;
        }
    }

    public Gson getGson() {
        return gson;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    public int getTOTAL_PLAYERS() {
        return TOTAL_PLAYERS;
    }

    public void setTOTAL_PLAYERS(int TOTAL_PLAYERS) {
        this.TOTAL_PLAYERS = TOTAL_PLAYERS;
    }

    public int getTopDeck1() {
        return topDeck1;
    }

    public void setTopDeck1(int topDeck1) {
        this.topDeck1 = topDeck1;
    }

    public int getWhoWin() {
        return whoWin;
    }

    public void setWhoWin(int whoWin) {
        this.whoWin = whoWin;
    }

    public int[] getCardDeck() {
        return cardDeck;
    }

    public void setCardDeck(int[] cardDeck) {
        this.cardDeck = cardDeck;
    }

    public boolean isYourTurn() {
        return isYourTurn;
    }

    public void setYourTurn(boolean yourTurn) {
        isYourTurn = yourTurn;
    }

    public List<JSONArray> getQueuePaymentList() {
        return queuePaymentList;
    }

    private void setQueuePaymentList(List<JSONArray> queuePaymentList) {
        this.queuePaymentList = queuePaymentList;
    }

    /**
     * Removes and returns the entry at index. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public JSONArray removeQueuePaymentList(int index) {
        return queuePaymentList.remove(index);
    }

    /**
     * Entries are kept in the order they were added.
     */
    public void addQueuePaymentList(JSONArray queuePayment) {
        queuePaymentList.add(queuePayment);
    }

    public int getP1CardWidth() {
        return p1CardWidth;
    }

    public void setP1CardWidth(int p1CardWidth) {
        this.p1CardWidth = p1CardWidth;
    }

    public int getP1CardHeight() {
        return p1CardHeight;
    }

    public void setP1CardHeight(int p1CardHeight) {
        this.p1CardHeight = p1CardHeight;
    }

    public int getOtherCardWidth() {
        return otherCardWidth;
    }

    public void setOtherCardWidth(int otherCardWidth) {
        this.otherCardWidth = otherCardWidth;
    }

    public int getOtherCardHeight() {
        return otherCardHeight;
    }

    public void setOtherCardHeight(int otherCardHeight) {
        this.otherCardHeight = otherCardHeight;
    }

    public int getmWidthP1Ly1() {
        return mWidthP1Ly1;
    }

    public void setmWidthP1Ly1(int mWidthP1Ly1) {
        this.mWidthP1Ly1 = mWidthP1Ly1;
    }

    public int getmWidthP2Ly() {
        return mWidthP2Ly;
    }

    public void setmWidthP2Ly(int mWidthP2Ly) {
        this.mWidthP2Ly = mWidthP2Ly;
    }

    public int getmWidthP3Ly() {
        return mWidthP3Ly;
    }

    public void setmWidthP3Ly(int mWidthP3Ly) {
        this.mWidthP3Ly = mWidthP3Ly;
    }

    public int getmWidthP4Ly() {
        return mWidthP4Ly;
    }

    public void setmWidthP4Ly(int mWidthP4Ly) {
        this.mWidthP4Ly = mWidthP4Ly;
    }

    public int getmWidthP5Ly() {
        return mWidthP5Ly;
    }

    public void setmWidthP5Ly(int mWidthP5Ly) {
        this.mWidthP5Ly = mWidthP5Ly;
    }

    public GifImageButton getBtnSign1() {
        return btnSign1;
    }

    private void setBtnSign1(GifImageButton btnSign1) {
        this.btnSign1 = btnSign1;
    }

    public GifImageButton getBtnSign2() {
        return btnSign2;
    }

    private void setBtnSign2(GifImageButton btnSign2) {
        this.btnSign2 = btnSign2;
    }

    public GifImageButton getBtnSign3() {
        return btnSign3;
    }

    private void setBtnSign3(GifImageButton btnSign3) {
        this.btnSign3 = btnSign3;
    }

    public GifImageButton getBtnSign4() {
        return btnSign4;
    }

    private void setBtnSign4(GifImageButton btnSign4) {
        this.btnSign4 = btnSign4;
    }

    public GifImageButton getBtnSign5() {
        return btnSign5;
    }

    private void setBtnSign5(GifImageButton btnSign5) {
        this.btnSign5 = btnSign5;
    }

    public SparseArray<String> getToolTipMessage() {
        return toolTipMessage;
    }

    private void setToolTipMessage(SparseArray<String> toolTipMessage) {
        this.toolTipMessage = toolTipMessage;
    }

    /**
     * Keeps at most one message per position. A new message for position 3 replaces the old one
     * there.
     */
    public void addToolTipMessage(int position, String msg) {

        if (toolTipMessage.get(position) != null) {
            toolTipMessage.remove(position);
        }

        toolTipMessage.put(position, msg);
    }

    public Dialog getAlertResponseDialog() {
        return alertResponseDialog;
    }

    public void setAlertResponseDialog(Dialog alertResponseDialog) {
        this.alertResponseDialog = alertResponseDialog;
    }

    public int getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(int confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public Dialog getPopupDialog() {
        return popupDialog;
    }

    public void setPopupDialog(Dialog popupDialog) {
        this.popupDialog = popupDialog;
    }

    public Timer getPendingTimer() {
        return pendingTimer;
    }

    public void setPendingTimer(Timer pendingTimer) {
        this.pendingTimer = pendingTimer;
    }

    public TimerTask getPendingTimerTask() {
        return pendingTimerTask;
    }

    public void setPendingTimerTask(TimerTask pendingTimerTask) {
        this.pendingTimerTask = pendingTimerTask;
    }

    public TextView getTvTimer() {
        return tvTimer;
    }

    private void setTvTimer(TextView tvTimer) {
        this.tvTimer = tvTimer;
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public void setCountDownTimer(CountDownTimer countDownTimer) {
        this.countDownTimer = countDownTimer;
    }

    private ListView getmDrawerList() {
        return mDrawerList;
    }

    private void setmDrawerList(ListView mDrawerList) {
        this.mDrawerList = mDrawerList;
    }

    public DrawerLayout getDrawer() {
        return Drawer;
    }

    private void setDrawer(DrawerLayout drawer) {
        Drawer = drawer;
    }

    private ActionBarDrawerToggle getmDrawerToggle() {
        return mDrawerToggle;
    }

    private void setmDrawerToggle(ActionBarDrawerToggle mDrawerToggle) {
        this.mDrawerToggle = mDrawerToggle;
    }

    private NavigationView getNavigationView() {
        return navigationView;
    }

    private void setNavigationView(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    private View getDrawerView() {
        return drawerView;
    }

    private void setDrawerView(View drawerView) {
        this.drawerView = drawerView;
    }

    public TextView getTvTotalDeck1() {
        return tvTotalDeck1;
    }

    private void setTvTotalDeck1(TextView tvTotalDeck1) {
        this.tvTotalDeck1 = tvTotalDeck1;
    }

    public TextView getTvTotalDeck2() {
        return tvTotalDeck2;
    }

    private void setTvTotalDeck2(TextView tvTotalDeck2) {
        this.tvTotalDeck2 = tvTotalDeck2;
    }

    public TextView getTvHandPlayer2() {
        return tvHandPlayer2;
    }

    private void setTvHandPlayer2(TextView tvHandPlayer2) {
        this.tvHandPlayer2 = tvHandPlayer2;
    }

    public TextView getTvHandPlayer3() {
        return tvHandPlayer3;
    }

    private void setTvHandPlayer3(TextView tvHandPlayer3) {
        this.tvHandPlayer3 = tvHandPlayer3;
    }

    public TextView getTvHandPlayer4() {
        return tvHandPlayer4;
    }

    private void setTvHandPlayer4(TextView tvHandPlayer4) {
        this.tvHandPlayer4 = tvHandPlayer4;
    }

    public TextView getTvHandPlayer5() {
        return tvHandPlayer5;
    }

    private void setTvHandPlayer5(TextView tvHandPlayer5) {
        this.tvHandPlayer5 = tvHandPlayer5;
    }

    public RelativeLayout getProgressBarScreen() {
        return progressBarScreen;
    }

    private void setProgressBarScreen(RelativeLayout progressBarScreen) {
        this.progressBarScreen = progressBarScreen;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    private void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public TextView getTvProgressBar() {
        return tvProgressBar;
    }

    private void setTvProgressBar(TextView tvProgressBar) {
        this.tvProgressBar = tvProgressBar;
    }

    public int getRoundCounter() {
        return roundCounter;
    }

    public void setRoundCounter(int roundCounter) {
        this.roundCounter = roundCounter;
    }

    public TextView getTvTotalRound() {
        return tvTotalRound;
    }

    private void setTvTotalRound(TextView tvTotalRound) {
        this.tvTotalRound = tvTotalRound;
    }

    public ChatAdapter getDrawerChatAdapter() {
        return drawerChatAdapter;
    }

    private void setDrawerChatAdapter(ChatAdapter drawerChatAdapter) {
        this.drawerChatAdapter = drawerChatAdapter;
    }

    public RecordingThread getmRecordingThread() {
        return mRecordingThread;
    }

    public void setmRecordingThread(RecordingThread mRecordingThread) {
        this.mRecordingThread = mRecordingThread;
    }

    public PlaybackThread getmPlaybackThread() {
        return mPlaybackThread;
    }

    public void setmPlaybackThread(PlaybackThread mPlaybackThread) {
        this.mPlaybackThread = mPlaybackThread;
    }

    public String getPlaybackFilePath() {
        return playbackFilePath;
    }

    private void setPlaybackFilePath(String playbackFilePath) {
        this.playbackFilePath = playbackFilePath;
    }

    /**
     * Returns null when no map is set or when the old address has no mapping.
     */
    public String getResumePlayerAddress(String oldAddress) {
        String result = null;

        if (resumePlayerAddress != null) {
            result = resumePlayerAddress.get(oldAddress);
        }

        return result;
    }

    /**
     * Needs a map set through setResumePlayerAddress first. ConcurrentHashMap also rejects null
     * keys and null values.
     */
    public void addResumePlayerAddress(String oldAddress, String newAddress) {
        resumePlayerAddress.put(oldAddress, newAddress);
    }

    public void setResumePlayerAddress(ConcurrentHashMap<String, String> resumePlayerAddress) {
        this.resumePlayerAddress = resumePlayerAddress;
    }

    /**
     * Returns null both when no chat has arrived yet and when the key has no chunks.
     */
    private List<ChatBean> getChatBeanList(int key) {
        List<ChatBean> list = null;

        if (chatBeanList != null) {
            list = chatBeanList.get(key);
        }

        return list;
    }

    /**
     * Appends a clone of the chunk to the list for its chat audio key, creating the map and the
     * list on first use. A null chunk is ignored. Chunks stay in arrival order, and
     * listenVoiceChat writes them out in that order.
     */
    public void addChatBeanList(ChatBean chatBean) {
        if (chatBean != null) {
            if (chatBeanList == null) {
                chatBeanList = new SparseArray<List<ChatBean>>();
            }

            List<ChatBean> list;
            if (getChatBeanList(chatBean.getChatAudioKey()) == null) {
                list = new ArrayList<ChatBean>();
            } else {
                list = getChatBeanList(chatBean.getChatAudioKey());
            }

            list.add((ChatBean) chatBean.clone());
            chatBeanList.put(chatBean.getChatAudioKey(), list);
        }
    }

    /**
     * Sums the sample counts of the stored chunks in order and returns true once a running sum
     * equals that chunk's total. Example: chunks of 400, 400 and 200 with a total of 1000 give
     * sums of 400, 800 and 1000, so the result is true at the third chunk. An unknown key gives
     * false.
     */
    public boolean isReadyToListen(int key) {
        boolean v = false;

        List<ChatBean> list = getChatBeanList(key);
        if (list != null) {
            long totalOfShot = 0;
            for (ChatBean cb : list) {

                totalOfShot = totalOfShot + cb.getNumberOfShort();

                if (totalOfShot == cb.getTotalOfShort()) {
                    v = true;
                }
            }
        }

        return v;
    }

    /**
     * Walks the chunks the same way as isReadyToListen. On a match it writes the samples of every
     * chunk in the list to the playback file, starts a PlaybackThread, and returns true. Example:
     * chunks of 400 and 600 samples with a total of 1000 write 1000 shorts, which is 2000 bytes.
     */
    public boolean listenVoiceChat(int key) {
        boolean v = false;
        List<ChatBean> list = getChatBeanList(key);

        if (list != null) {
            long totalOfShot = 0;
            for (ChatBean cb : list) {

                totalOfShot = totalOfShot + cb.getNumberOfShort();
                log.info("cb.getChatAudioKey(): " + cb.getChatAudioKey() + " totalOfShot: " + totalOfShot + " cb.getTotalOfShort(): " + cb.getTotalOfShort());

                if (totalOfShot == cb.getTotalOfShort()) {

                    try {
                        log.info("listen...");

                            // DataOutputStream writes each sample as a big-endian 16-bit value,
                            // and any existing file at the path is overwritten.
                            DataOutputStream dos = new DataOutputStream(
                                    new BufferedOutputStream(new FileOutputStream(new File(getPlaybackFilePath()))));

                        for (ChatBean b : list) {
                            // Only the first getNumberOfShort values of each chunk's audio array
                            // are written.
                            for (int i = 0; i < b.getNumberOfShort(); i++) {
                                dos.writeShort(b.getChatAudio()[i]);
                            }
                        }

                        dos.close();

                        Constant.monopolyTableScreen.setmPlaybackThread(new PlaybackThread(null, new PlaybackListener() {
                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onCompletion() {
                                // On completion, the thread is stopped, the shared reference is
                                // cleared and the file is deleted. A failed delete is only logged.
                                Constant.monopolyTableScreen.getmPlaybackThread().stopPlayback();
                                Constant.monopolyTableScreen.setmPlaybackThread(null);
                                File file = new File(getPlaybackFilePath());
                                boolean delete = file.delete();
                                if (!delete) {
                                    log.error("Delete Audio File Failed");
                                }
                            }
                        }));

                        Constant.monopolyTableScreen.getmPlaybackThread().startPlayback();

                    } catch (Throwable e) {

                        // Any failure, including an I/O error, is logged, and the method still
                        // reports true for this key.
                        log.error("Prepare Audio Failed", "Prepare Audio Failed");
                    }

                    v = true;
                }
            }
        }

        return v;
    }

    /**
     * Removes the chunks for one key only when some are stored.
     */
    public void removeChatBeanList(int key) {

        if (chatBeanList != null && getChatBeanList(key) != null) {
            chatBeanList.remove(key);
        }
    }

    /**
     * Sets the map to null after clearing it. addChatBeanList creates it again on the next chunk.
     */
    public void clearChatBeanList() {
        if (chatBeanList != null) {
            chatBeanList.clear();
        }
        chatBeanList = null;
    }

    public int getChatKey() {
        return chatKey;
    }

    public void setChatKey(int chatKey) {
        this.chatKey = chatKey;
    }

    public View getRootView() {
        return rootView;
    }

    void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Toggles the deck history popup. A tap while the popup is showing closes the drawer and
     * dismisses the popup. Otherwise a grid dialog of stored card keys is built and shown, as long
     * as there are any.
     */
    private View.OnClickListener deck2lListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (Constant.monopolyTableScreen.getPopupDialog() != null
                    && Constant.monopolyTableScreen.getPopupDialog().isShowing()) {

                Constant.monopolyTableScreen.getDrawer().closeDrawer(Gravity.START);
                Constant.gameMethod.dismissPopUpDialog();

            } else {

            // Card keys come from findKeyOfPlayerCard(0, 2). A null or empty result shows nothing.
            List<Integer> listDeck = PlayerCardService.findKeyOfPlayerCard(0, 2);

                if (listDeck != null && listDeck.size() > 0) {
                // custom dialog
                LayoutInflater layoutInflater
                        = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = layoutInflater.inflate(R.layout.popup_deck_history,
                        (ViewGroup) activity.findViewById(R.id.layout_root));

                    TextView title = (TextView) layout.findViewById(R.id.text1);
                    title.setText(activity.getResources().getString(R.string.deckhistory));

                GridView gridview = (GridView) layout.findViewById(R.id.gridview);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(layout);
                Dialog dialog = builder.create();

                // Stored before showing, so the next tap finds it showing and dismisses it.
                Constant.monopolyTableScreen.setPopupDialog(dialog);

                    gridview.setAdapter(new PopupDeckHistoryAdapter(activity, listDeck));

                Constant.monopolyTableScreen.getPopupDialog().setCancelable(true);
                Constant.monopolyTableScreen.getPopupDialog().show();
            }
        }
        }
    };

    public CustomAlertDialog getNoInternetDialog() {
        return noInternetDialog;
    }

    public void setNoInternetDialog(CustomAlertDialog noInternetDialog) {
        this.noInternetDialog = noInternetDialog;
    }

    /**
     * Shows a toast with the tapped position and the adapter's item at that position, then closes
     * the drawer.
     */
    private AdapterView.OnItemClickListener chatItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Toast.makeText(context, "onItemClick position " + position + " : " + Constant.monopolyTableScreen.getDrawerChatAdapter().getItem(position), Toast.LENGTH_LONG).show();

            Constant.monopolyTableScreen.getDrawer().closeDrawer(Gravity.START);
        }
    };


}
