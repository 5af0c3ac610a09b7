/*
 * Holds the game's shared static state and the numeric and string codes that the rest of the
 * program reads and writes, plus small helpers for bitmaps, int arrays, card sorting and view
 * teardown. The mutable fields hold the live session: multiplayer room and API client, Bluetooth
 * service, host and mode flags, dialogs, sound players and screen references. They are plain
 * static fields with no locking, so a value set by one caller is seen by every later reader.
 * isHost combines the active player from PlayerService with bluetoothChatService or
 * isInternetHost. decodeSampledBitmapFromResource depends on calculateInSampleSize, and
 * removeElement depends on toIntArray.
 */
package com.zalvotra.modealcards.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.comm.bluetooth.BluetoothChatService;
import com.zalvotra.modealcards.ui.MonopolyTableScreen;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Never instantiated in the code shown; every member is static and is reached as Constant.X.
 */
public class Constant {

    /**
     * Used only by removeElement to log each key it is asked to drop and each match it skips.
     */
    private static Logger log = LoggerFactory.getLogger(Constant.class);

    /**
     * Starts as null, which stands for no real-time room yet.
     */
    public static Room mRoom = null;

    public static GoogleApiClient mGoogleApiClient;

    /**
     * Starts as null until an id is assigned.
     */
    public static String mMyId = null;

    public static String mIncomingInvitationId = null;

    /**
     * Starts at -1 before any screen index is stored.
     */
    public static int mCurScreen = -1;

    /**
     * Read by isHost only when the active player plays via the internet. Because it defaults to
     * true, this device counts as host until something sets it to false.
     */
    public static boolean isInternetHost = true;

    public static boolean isWaiting = false;

    /**
     * isHost calls isHost() on this service whenever the active player plays via Bluetooth, so it
     * must be assigned before that call or the lookup fails.
     */
    @SuppressLint("StaticFieldLeak")
    public static BluetoothChatService bluetoothChatService = null;

    public static boolean isInternet = false;

    public static boolean isBluetooth = false;

    public static boolean isHowPlay = false;

    public static boolean isWin = false;

    /**
     * Starts from true and can only be turned to false. With no active player, or a player using
     * another mode, the result stays true. A Bluetooth player gives false when the chat service
     * says it is not host. An internet player gives false when isInternetHost is false.
     */
    public static boolean isHost() {
        boolean isHost = true;
        // The lookup is passed PLAY_VIA_BLUETOOTH, yet both branches test getPlayVia() again, so a
        // returned player of either mode is routed to the matching host check.
        Player player = PlayerService.findActivePlayer(Constant.PLAY_VIA_BLUETOOTH);
        if (player != null && player.getPlayVia() == Constant.PLAY_VIA_BLUETOOTH) {
            if (!bluetoothChatService.isHost()) isHost = false;
        } else if (player != null && player.getPlayVia() == Constant.PLAY_VIA_INTERNET) {
            if (!Constant.isInternetHost) isHost = false;
        }
        return isHost;
    }

    static final int MIN_PLAYERS = 2;

    static final int ZERO = 0, ONE = 1, TWO = 2, THREE = 3, FOUR = 4, FIVE = 5;

    static final int MAX_PING = 15;

    /**
     * From here to ACTION_WAIT_SAVE_RECORD, the ACTION_ codes other than ACTION_CHOOSE_PLAYER_ and
     * ACTION_CONF_ are distinct values between 100 and 176. They also overlap the ASYNC_ codes
     * numerically, so a bare value does not tell which family it came from.
     */
    public static final int ACTION_MULTI_WILDCARD = 101;

    public static final int ACTION_MULTI_WILDCARD_PROP = 102;

    public static final int ACTION_TURN = 100;

    public static final int ACTION_DISCARD_PILE = 104;

    public static final int ACTION_WAITING_PAYMENT = 106;

    public static final int ACTION_ASK_PAYMENT = 105;

    public static final int ACTION_TOTAL_PAYMENT = 108;

    public static final int ACTION_PROCESS_PAYMENT = 109;

    public static final int ACTION_PASS_TO_GO = 107;

    public static final int ACTION_EVENT = 110;

    public static final int ACTION_WHO_PAY = 111;

    public static final int ACTION_SWIPE_PROP_PAYMENT = 112;

    public static final int ACTION_WILDPROP = 113;

    public static final int ACTION_RENT_MULTI_AUTO = 118;

    public static final int ACTION_MULTI_WILDCARD_AUTO = 122;

    public static final int ACTION_CARD_PAYMENT = 123;

    public static final int ACTION_HOUSE_OR_HOTEL = 119;

    public static final int ACTION_HOUSE_OR_HOTEL_PROP = 120;

    public static final int ACTION_HOUSE_OR_HOTEL_AUTO = 121;

    public static final int ACTION_RENT_MULTI_PLAYER = 115;

    public static final int ACTION_RENT_MULTI_PROP = 116;

    public static final int ACTION_RENT_MULTI_CARD = 117;

    public static final int ACTION_WAIT_DEAL_OUT = 158;

    public static final int ACTION_PROPERTY_LOOP = 157;

    public static final int ACTION_WAIT_RESET_DECK = 161;

    public static final int ACTION_COUNT_PAYMENT = 156;

    public static final int ACTION_SLY_DEAL_AUTO = 131;

    public static final int ACTION_SLY_DEAL_OWN_PLAYER = 155;

    public static final int ACTION_SLY_DEAL_PROP_CARD_KEY = 130;

    public static final int ACTION_SLY_DEAL_CARD = 124;

    public static final int ACTION_SLY_DEAL_MAP = 125;

    public static final int ACTION_SLY_DEAL_SELECTED_PLAYER = 126;

    public static final int ACTION_SLY_DEAL_SELECTED_PROP = 127;

    public static final int ACTION_ASK_ACTION_CARD = 132;

    public static final int ACTION_SAY_NO_FROM = 133;

    public static final int ACTION_SAY_NO_VALUE = 134;

    public static final int ACTION_CARD_TO1 = 135;

    public static final int ACTION_CARD_TO2 = 136;

    public static final int ACTION_HAND_CARD = 137;

    public static final int ACTION_DOUBLE_RENT = 138;

    public static final int ACTION_FORCED_DEAL_CARD = 139;

    public static final int ACTION_FORCED_DEAL_OWN = 140;

    public final static int ACTION_FORCED_DEAL_MAP = 141;

    public final static int ACTION_FORCED_DEAL_OWN_SELECTED_PROP = 142;

    public final static int ACTION_FORCED_DEAL_OWN_SELECTED_CARD_KEY = 143;

    public final static int ACTION_FORCED_DEAL_OWN_SELECTED_PLAYER = 144;

    public final static int ACTION_FORCED_DEAL_OTHER_SELECTED_PLAYER = 145;

    public final static int ACTION_FORCED_DEAL_OTHER_SELECTED_PROP = 146;

    public final static int ACTION_FORCED_DEAL_OTHER_SELECTED_CARD_KEY = 147;

    public final static int ACTION_FORCED_DEAL_AUTO = 148;

    public static final int ACTION_DEAL_BREAKER_CARD = 150;

    public static final int ACTION_DEAL_BREAKER_MAP = 151;

    public static final int ACTION_DEAL_BREAKER_SELECTED_PLAYER = 152;

    public static final int ACTION_DEAL_BREAKER_SELECTED_PROP = 153;
    
    public static final int ACTION_DEAL_BREAKER_OWN_PLAYER = 154;

    public static final int ACTION_DEAL_BREAKER_AUTO = 159;
    
    public static final int ACTION_RENT_SELECTED_PROP = 160;
    
    public static final int ACTION_BTN_CONFIRMATION = 173;
    
    public static final int ACTION_IS_SWITCH_PLAYER = 174;
    
    public static final int ACTION_BTN_SIGN = 172;
    
    public static final int ACTION_WILDCARD_KEY = 175;
    
    public static final int ACTION_WILDCARD_MESSAGE = 176;
    
    /**
     * These three, like ACTION_SAVE_RECORD and ACTION_WAIT_SAVE_RECORD, are package-private, so
     * they are visible only inside this package.
     */
    final static int ACTION_SWITCH_PLAYER = 164;
    
    final static int ACTION_WAIT_SWITCH_PLAYER = 162;
    
    final static int ACTION_WAIT_SYNC_PLAYERS = 163;
    
    public final static int ACTION_TAMPUNG_PENDING_SEQ_NAME = 165;
    
    public final static int ACTION_TAMPUNG_DOUBLE_RENT = 166;
    
    public final static int ACTION_TAMPUNG_MONEY = 167;
    
    public final static int ACTION_TAMPUNG_PAYMENT = 169;
    
    /**
     * ACTION_CHOOSE_PLAYER_ values 1..5 and ACTION_CONF_ values 1..6 reuse the same small numbers.
     * Sly Deal, Forced Deal and Deal Breaker have equal values in both groups, so the two groups
     * can only be told apart by context.
     */
    public final static int ACTION_CHOOSE_PLAYER_RENT = 1;
    
    public final static int ACTION_CHOOSE_PLAYER_ACTIONCARD = 2;
    
    public final static int ACTION_CHOOSE_PLAYER_SLY_DEAL = 3;
    
    public final static int ACTION_CHOOSE_PLAYER_FORCED_DEAL = 4;
    
    public final static int ACTION_CHOOSE_PLAYER_DEAL_BREAKER = 5;
    
    final static int ACTION_CONF_RENT = 1;
    
    final static int ACTION_CONF_ACTIONCARD = 2;
    
    public final static int ACTION_CONF_SLY_DEAL = 3;
    
    public final static int ACTION_CONF_FORCED_DEAL = 4;
    
    public final static int ACTION_CONF_DEAL_BREAKER = 5;
    
    public final static int ACTION_CONF_PROP_TO_BANK = 6;
    
    final static int ACTION_SAVE_RECORD = 170;
    
    final static int ACTION_WAIT_SAVE_RECORD = 171;
    
    /**
     * The ASYNC_ codes take each value from 100 to 121 exactly once, though they are not declared
     * in numeric order.
     */
    public final static int ASYNC_SWITCH_PLAYER = 100;
    
    public final static int ASYNC_MULTI_CARD = 101;
    
    public final static int ASYNC_PROP_CARD = 102;
    
    public final static int ASYNC_DECK2_CARD = 103;
    
    public final static int ASYNC_MONEY_CARD = 104;
    
    public final static int ASYNC_IDLE_FORCE_DISCARD = 105;
    
    public final static int ASYNC_FULL_PROP = 112;
    
    public final static int ASYNC_PROP_CARD_LOOP = 113;
    
    public final static int ASYNC_FORCED_DEAL = 110;
    
    public final static int ASYNC_DEAL_BREAKER = 111;
    
    public final static int ASYNC_SLY_DEAL = 108;
    
    public final static int ASYNC_SAY_NO_RESPONSE = 109;
    
    public final static int ASYNC_WAIT_DEAL_OUT = 116;
    
    public final static int ASYNC_RESET_DECK2 = 114;
    
    public final static int ASYNC_PAYMENT = 107;
    
    final static int ASYNC_PLAYER_NAME = 117;
    
    static final int ASYNC_DEAL_DECK1_TO_HAND = 106;
    
    static final int ASYNC_RECYCLE_PLAYER = 121;

    static final int ASYNC_WAIT_SWITCH_PLAYER = 119;
    
    static final int ASYNC_CHANGE_PLAYER_NAME = 115;
    
    static final int ASYNC_WAIT_SYNC_PLAYER = 120;
    
    public final static int ASYNC_WAIT_RESET_DECK = 118;
    
    /**
     * CONDITION_ values 1000..1002 lie outside every other int code range in this class.
     */
    public final static int CONDITION_PROPERTY = 1001;
    
    public final static int CONDITION_MONEY = 1002;
    
    public final static int CONDITION_DECK2 = 1000;
    
    /**
     * String keys for synced game values. Each SYNC_ key is a distinct short string, so two keys
     * never collide when used side by side.
     */
    public final static String PLAY = "play";

    public final static String RESET_DECK2 = "rst_d2";
    
    public final static String SYNC_CARD_KEY = "sync_key";

    public final static String SYNC_CARD_TO1 = "sync_c_to1";
    
    public final static String SYNC_CARD_TO2 = "sync_c_to2";

    public final static String SYNC_HAND = "sync_hand";

    public final static String SYNC_DECK2 = "sync_deck2";
    
    static final String SYNC_TURN = "sync_turn";
    
    static final String SYNC_SAVE_KEY = "sync_sk";
    
    final static String SYNC_IS_RESUME = "sync_resume";
    
    final static String SYNC_PLAY_FLAG = "sync_flag";

    static final String SYNC_CHANGE_NAME = "sync_name";

    static final String SYNC_HOST_ID = "sync_host";

    static final String SYNC_PLAYERS = "sync_players";
    
    public final static String SYNC_AMOUNT_PAY = "sync_amt";
    
    public final static String SYNC_WHO_PAY = "sync_who_pay";
    
    public final static String SYNC_PAYMENT_MONEY = "sync_pay_money";

    public final static String SYNC_PAYMENT_TO = "sync_pay_to";
    
    public static final String SYNC_WHO = "sync_who";
    
    public final static String SYNC_IS_HAND = "sync_is_hand";

    public final static String SYNC_ACTION_EVENT = "sync_act_event";

    public final static String SYNC_INDEX_NUMBER = "sync_idx";

    public final static String SYNC_PROP_LOOP = "sync_prop_loop";
    
    public final static String SYNC_PROP_POSITION = "sync_prop_pos";
    
    public final static String SYNC_SELECTED_KEY = "sync_slct_key";
    
    public final static String SYNC_COUNT_ACTION = "sync_c_act";
    
    public final static String SYNC_SAY_NO_FROM = "sync_no_from";
    
    public final static String SYNC_SAY_NO_VALUE = "sync_no_val";
    
    public final static String SYNC_NEW_SAVE_RECORD = "sync_nsr";
    
    public final static String SYNC_PLAY_AGAIN = "sync_ply_agn";
    
    /**
     * None of the SEQ_CODE_ words contains the "-" held by SEQ_CODE_SEPARATOR; underscores are
     * used inside names instead.
     */
    static final String SEQ_CODE_CHAT = "CHAT";
    
    public final static String SEQ_CODE_PLAY = "PLAY";
    
    public final static String SEQ_CODE_NAME = "NAME";
    
    static final String SEQ_CODE_DEAL_OUT = "DEAL_OUT";
    
    static final String SEQ_CODE_SYNC = "SYNC";
    
    static final String SEQ_CODE_SYNC_PLAYERS = "PLAYERS";
    
    static final String SEQ_CODE_RESET_DECK = "RESET_DECK";
    
    static final String SEQ_CODE_RECYCLE_PLAYER = "RECYCLE";
    
    static final String SEQ_CODE_PAY = "PAY";
    
    static final String SEQ_CODE_SAVE_RECORD = "SAVE_RECORD";
    
    static final String SEQ_CODE_SEPARATOR = "-";
    
    /**
     * Mutable and null until a payment sequence id is stored.
     */
    public static String SEQ_ID_PAYMENT = null;
    
    /**
     * SEQ_TYPE_ID (1) and SEQ_TYPE_NOID (0) are the only two sequence types defined here.
     */
    public static final int SEQ_TYPE_ID = 1;
    
    public static final int SEQ_TYPE_NOID = 0;
    
    /**
     * Card kinds 1..5; the property wildcard has its own kind (5), separate from a plain property
     * (4).
     */
    public final static int CARD_TYPE_MONEY = 1;
    
    public final static int CARD_TYPE_ACTION = 2;
    
    public final static int CARD_TYPE_RENT = 3;
    
    public final static int CARD_TYPE_PROPERTY = 4;
    
    public final static int CARD_TYPE_PROPERTY_WILDCARD = 5;
    
    /**
     * Places a player card can be in, numbered 1..7, from the two decks through hand, bank and
     * property to the two temporary states.
     */
    public final static int PLAYER_CARD_TYPE_DECK1 = 1;
    
    public final static int PLAYER_CARD_TYPE_DECK2 = 2;

    public final static int PLAYER_CARD_TYPE_HAND = 3;

    public final static int PLAYER_CARD_TYPE_BANK = 4;
    
    public final static int PLAYER_CARD_TYPE_PROPERTY = 5;

    public final static int PLAYER_CARD_TYPE_TEMP = 6;

    public final static int PLAYER_CARD_TYPE_PAY_PROP_TEMP = 7;

    /**
     * The POP_DIALOG_ ids are distinct values from 0 to 21, with 2 and 9 unused by them.
     */
    final static int DIALOG_KICK_OUT_OTHER = 9;
    
    public final static int POP_DIALOG_PLAYER_FORCED_DEAL = 12;

    public final static int POP_DIALOG_OWN_PROP_FORCED_DEAL = 10;

    public static final int POP_DIALOG_OWN_PROP_INDEX_FORCED_DEAL = 11;
    
    final static int POP_DIALOG_PLAYER_RENT = 1;

    public final static int POP_DIALOG_MULTI_WILDCARD = 4;

    final static int POP_DIALOG_PLAYER_ACTIONCARD = 5;

    public final static int POP_DIALOG_PLAYER_DEAL_BREAKER = 15;

    public final static int POP_DIALOG_HOUSE_OR_HOTEL = 3;
    
    public static final int POP_DIALOG_PLAYER_SLY_DEAL = 6;

    public static final int POP_DIALOG_PROP_SLY_DEAL = 7;

    public static final int POP_DIALOG_PROP_INDEX_SLY_DEAL = 8;

    public static final int POP_DIALOG_OTHER_PROP_FORCED_DEAL = 13;

    public static final int POP_DIALOG_OTHER_PROP_INDEX_FORCED_DEAL = 14;

    public static final int POP_DIALOG_PROP_DEAL_BREAKER = 16;

    public static final int POP_DIALOG_BANK_MONEY = 17;

    public static final int POP_DIALOG_DEAL_CONFIRMATION = 19;

    public static final int POP_DIALOG_PROPERTY_PAYMENT = 21;

    public static final int POP_DIALOG_PAYMENT_CONFIRMATION = 18;
    
    static final int POP_DIALOG_RENT = 0;

    static final int POP_DIALOG_DOUBLE_RENT = 20;
    
    /**
     * actionEventName maps only some of these codes to a label. Pass To Go, House, Hotel and
     * Double Rent get an empty string.
     */
    public final static int CONDITION_CODE_PASS_TO_GO = 1;  
    
    public final static int CONDITION_CODE_HOUSE = 6;
    
    public final static int CONDITION_CODE_HOTEL = 9;

    public final static int CONDITION_CODE_DOUBLE_RENT = 2;
    
    public final static int CONDITION_CODE_MY_BIRTHDAY = 3;

    public final static int CONDITION_CODE_SLY_DEAL = 4;

    public final static int CONDITION_CODE_FORCED_DEAL = 7;

    public final static int CONDITION_CODE_DEAL_BREAKER = 10;

    public final static int CONDITION_CODE_DEBT_COLLECTOR = 5;

    public final static int CONDITION_CODE_MULTI_WILDCARD = 8;
    
    /**
     * Shares the value 8 with CONDITION_CODE_MULTI_WILDCARD, so actionEventName returns "Just Say
     * No" for either code.
     */
    public final static int CONDITION_CODE_JUST_SAY_NO = 8;

    public final static int CONDITION_CODE_RENT = 11;

    public final static int CONDITION_CODE_RENT_MULTI = 12;

    public static String whoPass;

    /**
     * Both flags start false and are public, so any screen can change them.
     */
    public static boolean IS_DISCARD_PILE = false;

    public static boolean IS_PLAY_AGAIN = false;

    /**
     * Keys for request, response, ping and resent sequence messages. The "r_" prefix marks the
     * resent variants of the seq_ keys.
     */
    static final String REQUEST_SEQUENCE_CODE_FROM = "req_seq_frm";

    static final String REQUEST_SEQUENCE_CODE_TO = "req_seq_to";

    static final String PING = "ping";

    static final String PING_TO = "ping_to";

    static final String RESPONSE_PING = "resp_ping";

    static final String RESPONSE_PING_TO = "resp_ping_to";

    static final String RESPONSE_SEQUENCE_CODE_FROM = "resp_seq_frm";

    static final String RESPONSE_SEQUENCE_CODE_TO = "resp_seq_to";

    static final String SEQUENCE_CODE = "seq";

    static final String SEQUENCE_CODE_TYPE = "seq_type";

    static final String SEQUENCE_CODE_FROM = "seq_frm";

    static final String SEQUENCE_CODE_CONTENT = "seq_cont";

    static final String RESENT_SEQUENCE_CODE = "r_seq";

    static final String RESENT_SEQUENCE_CODE_TYPE = "r_seq_type";

    static final String RESENT_SEQUENCE_CODE_FROM = "r_seq_frm";

    static final String RESENT_SEQUENCE_CODE_TO = "r_seq_to";

    static final String RESENT_SEQUENCE_CODE_CONTENT = "r_seq_cont";

    static final String REQUEST_SEQUENCE_CODE = "req_seq";

    static final String RESPONSE_SEQUENCE_CODE = "resp_seq_id";

    /**
     * Request codes from 1 up to 10002 and RESULT_CLOSE_ALL (99) are all distinct, so results for
     * different requests can be told apart.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;

    public static final int REQUEST_ENABLE_BT = 2;

    public static final int RC_SIGN_IN = 9001;

    public static final int RC_SELECT_PLAYERS = 10000;

    public static final int RC_INVITATION_INBOX = 10001;

    public static final int RC_WAITING_ROOM = 10002;

    static final int RESULT_CLOSE_ALL = 99;

    /**
     * isHost compares getPlayVia() against these two values: 2 for internet, 1 for Bluetooth.
     */
    public static final int PLAY_VIA_INTERNET = 2;

    static final int PLAY_VIA_BLUETOOTH = 1;

    public static boolean mPlaying = false;

    /**
     * The only two types getImageWidth and getImageHeight recognise; any other value gives 0 from
     * both.
     */
    public static final int IMAGE_TYPE_ZOOM = 1;

    public static final int IMAGE_TYPE_MEDIUM = 2;

    static final String SYNC_CHECK_SAVE_RECORD = "sync_csr";

    static final String SYNC_SAVE_RECORD = "sync_sr";

    /**
     * Restore steps numbered 1..5 in a fixed order: cards, sequences, pending sequences, action
     * options, player.
     */
    static final int RESTORE_SAVE_CARDS = 1;

    static final int RESTORE_SAVE_SEQUENCES = 2;

    static final int RESTORE_SAVE_PENDING_SEQUENCES = 3;

    static final int RESTORE_SAVE_ACTION_OPTION = 4;

    static final int RESTORE_SAVE_PLAYER = 5;

    public static final int SAMPLE_RATE = 44100;

    final static int DIALOG_WIN = 7;

    final static int DIALOG_RESUME = 8;

    /**
     * Public mutable flag that starts false.
     */
    public static boolean bWaitRoomDismissedFromCode = false;
    
    static final String CHAT = "ch";

    final static int CHAT_LIST_MAX = 25;
    
    public static final int CARD_PILE_OFFSET = 1;
    
    public final static int DIALOG_CHOOSE_WILDCARD = 10;
    
    /**
     * Unlike the other request codes, this one and REQUEST_LEADERBOARD are not final, so they can
     * be reassigned at run time.
     */
    public static int REQUEST_ACHIEVEMENTS = 5001;
    
    public static int REQUEST_LEADERBOARD = 5002;
    
    public static Invitation invitation;

    public final static int DIALOG_ACTION_TYPE_RENT = 10;
    
    public final static int DIALOG_ACTION_TYPE_HOUSE_OR_HOTEL = 12;
    
    public final static int DIALOG_ACTION_TYPE_MULTI_WILDCARD = 11;
    
    public static final int DIALOG_ACTION_TYPE_SLY_DEAL = 13;
    
    public static final int DIALOG_ACTION_TYPE_SLY_DEAL_INDEX = 14;
    
    public static final int DIALOG_ACTION_TYPE_FORCE_DEAL_OWN_PROP = 16;
    
    public final static int DIALOG_ACTION_TYPE_FORCE_DEAL_OWN_PROP_INDEX = 17;
    
    public final static int DIALOG_ALERT = 2;
    
    public final static int DIALOG_ACTION_TYPE_FORCE_DEAL_OTHER_PROP = 18;
    
    public final static int DIALOG_ACTION_TYPE_FORCE_DEAL_OTHER_PROP_INDEX = 19;
    
    public final static int DIALOG_ACTION_TYPE_DEAL_BREAKER = 20;
    
    static Dialog alertWin;
    
    /**
     * A static reference keeps this screen reachable for as long as the field points to it; the
     * lint warning for that is suppressed here and on the other static view and service fields.
     */
    @SuppressLint("StaticFieldLeak")
    public static MonopolyTableScreen monopolyTableScreen;
    
    public static Vibrator vibrator;
    
    public static Dialog alertChooseWildCard;
    
    static Dialog changeNameDialog;

    /**
     * Mutable int that starts at 1.
     */
    public static int PROCEED_WILDCARD = 1;
    
    public final static int DIALOG_EXIT = 4;

    public final static int DIALOG_INFO = 3;

    public final static int DIALOG_CHAT = 5;

    public final static int DIALOG_IDLE = 6;
    
    @SuppressLint("StaticFieldLeak")
    public static GameLayout gameLayout;
    
    @SuppressLint("StaticFieldLeak")
    public static GameMethod gameMethod;
    
    /**
     * Package-private counter that starts at 0.
     */
    static int changePlayerCounter = 0;
    
    static MediaPlayer chatMediaPlayer;
    
    static MediaPlayer turnMediaPlayer;
    
    static MediaPlayer clickMediaPlayer;
    
    static MediaPlayer mediaPlayer;
    
    public static String IMEI;
    
    public static StringBuffer mOutStringBuffer;
    
    /**
     * Formats with slashes and a space; dateformat2 below uses the same fields but with "-" and
     * "_" as separators.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateformat2 = new SimpleDateFormat("MM-dd-yyyy_HH:mm");
    
    final static String SYNC_FINISH = "sync_finish";

    /**
     * Looks up the display label for a condition code through the switch below. For example, 4
     * gives "Sly Deal" and 12 gives "Multi Rent". Any code without a case, such as 1 or 9, falls
     * through to the empty string.
     */
    public static String actionEventName(int actionEvent) {
        String event = "";
        switch (actionEvent) {
            case Constant.CONDITION_CODE_MY_BIRTHDAY:
                event = "Birthday";
                break;
            case Constant.CONDITION_CODE_SLY_DEAL:
                event = "Sly Deal";
                break;
            case Constant.CONDITION_CODE_DEBT_COLLECTOR:
                event = "Debt Collector";
                break;
            case Constant.CONDITION_CODE_FORCED_DEAL:
                event = "Forced Deal";
                break;
            case Constant.CONDITION_CODE_JUST_SAY_NO:
                event = "Just Say No";
                break;
            case Constant.CONDITION_CODE_DEAL_BREAKER:
                event = "Deal Breaker";
                break;
            case Constant.CONDITION_CODE_RENT:
                event = "Rent";
                break;
            case Constant.CONDITION_CODE_RENT_MULTI:
                event = "Multi Rent";
                break;
        }
        return event;
    }

    /**
     * Finds the power-of-two subsample factor for BitmapFactory. Example: a 2000x1000 image with a
     * requested 400x200 gives halves of 1000x500. Factor 1 passes (1000>400 and 500>200) and
     * becomes 2. Factor 2 passes (500>400 and 250>200) and becomes 4. Factor 4 fails (125 is not
     * above 200), so 4 is returned and the decode is 500x250, still at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        // 1 means no subsampling and is returned unchanged when the image already fits both
        // limits.
        int inSampleSize = 1;

        // One dimension larger than its limit is enough to try subsampling, but the loop below
        // needs both halves to stay above their limits.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Only powers of two are produced, matching how the decoder applies inSampleSize.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: first only the image bounds, then the pixels at the reduced sample
     * size. This avoids loading the full-size bitmap.
     */
    static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                  int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this set, decodeResource reads only the image header into outWidth/outHeight and
        // allocates no pixels, so its return value is ignored.
        options.inJustDecodeBounds = true;
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Recycles the view's drawing-cache bitmap, if one exists. After recycle() that bitmap can no
     * longer be drawn, so the view must not reuse that cache. System.gc() is only a hint to the
     * runtime.
     */
    public static void recycleBitmap(View view) {
        Bitmap toRecycle = view.getDrawingCache();
        if (toRecycle != null) {
            toRecycle.recycle();
            System.gc();
        }
    }

    /**
     * Looks up a drawable by its resource name in the app's own package. Resources.getIdentifier
     * returns 0 when no such drawable exists.
     */
    public static int getResourceId(Context context, String imageFilename) {
        return context.getResources().getIdentifier(imageFilename, "drawable", context.getPackageName());
    }
    
    /**
     * Copies the list into a new int array in iteration order. An empty list gives an empty array,
     * and a null element throws NullPointerException when it is unboxed.
     */
    public static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }
    
    /**
     * Fisher-Yates shuffle done in place. The same array object is returned, so the caller's array
     * is reordered too. For length 3, slot 2 swaps with a random index 0..2, then slot 1 with
     * 0..1. At i = 0 the only choice is index 0, so the last step never changes anything.
     */
    public static int[] ShuffleArray(int[] array){
        int index, temp;
        // A new Random is created on each call; no seed is passed in.
        Random random = new Random();
        for (int i = array.length - 1; i >= 0; i--)
        {
          index = random.nextInt(i + 1);
          temp = array[index];
          array[index] = array[i];
          array[i] = temp;
        }
        return array;
    }
    
    /**
     * Same conversion as convertIntegers but with a for-each loop; used by removeElement.
     */
    private static int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e.intValue();
        return ret;
    }
    
    /**
     * Fills a new array with the result of each bean's clone(), cast back to PlayerCardBean, in
     * list order, instead of storing the list's own references.
     */
    public static PlayerCardBean[] toPlayerCardBeanArray(List<PlayerCardBean> list) {
        PlayerCardBean[] ret = new PlayerCardBean[list.size()];
        int i = 0;
        for (PlayerCardBean e : list)
            ret[i++] = (PlayerCardBean) e.clone();
        return ret;
    }
    
    /**
     * Returns a fixed-size list view over the given array with no copy. set() writes straight into
     * the array. add and remove fall back to AbstractList and throw UnsupportedOperationException.
     */
    public static List<Integer> intArrayAsList(final int[] a) {
        // Fails at once on a null array rather than on the first get or size call.
        if (a == null)
            throw new NullPointerException();
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int i) { return a[i]; }  // autobox int to Integer
            @Override
            public Integer set(int i, Integer val) {
                int old = a[i];
                a[i] = val;
                return old;  // autounbox the old value
            }
            @Override
            public int size() { return a.length; }
        };
    }
    
    /**
     * Returns a new array one slot longer with the key at the end, and leaves the original
     * untouched. Example: {3, 5} plus 7 gives {3, 5, 7}.
     */
    public static int[] addElement(int[] org, int addedKey) {
        int[] result = Arrays.copyOf(org, org.length + 1);
        result[org.length] = addedKey;
        return result;
    }
    
    /**
     * Drops every occurrence of the key, not just the first. Example: {4, 2, 4} minus 4 gives {2}.
     * A key that is absent returns a new array with the same contents.
     */
    public static int[] removeElement(int[] org1, int removeKey) {
        log.info("removeKey " + removeKey);
        List<Integer> numlist = new ArrayList<>();
        for (int anOrg : org1) {
            if (removeKey == anOrg) {
                log.info("remove array " + removeKey + " -> " + anOrg);
            } else {
                numlist.add(anOrg);
            }
        }
        return toIntArray(numlist);
    }

    /**
     * Sorts in place by property position (type 1), or by position and then number for equal
     * positions (type 2). asc chooses the operand order of each subtraction. Collections.sort is
     * stable, so beans that compare equal keep their order. Any other type makes compare return -1
     * for every pair.
     */
    public static void sortListPlayerCardBean(List<PlayerCardBean> list, final int type, final boolean asc) {
        Collections.sort(list, new Comparator<PlayerCardBean>() {
            public int compare(PlayerCardBean s1, PlayerCardBean s2) {
                int result;
                switch (type) {
                    case 1:
                        if (asc) {
                            result = s1.getPropertyPosition() - s2.getPropertyPosition();
                        } else {
                            result = s2.getPropertyPosition() - s1.getPropertyPosition();
                        }
                        break;
                    case 2:
                        if (asc) {
                            result = s1.getPropertyPosition() - s2.getPropertyPosition();
                            if (result == 0) {
                                result = s1.getNumber() - s2.getNumber();
                            }
                        } else {
                            result = s2.getPropertyPosition() - s1.getPropertyPosition();
                            if (result == 0) {
                                result = s2.getNumber() - s1.getNumber();
                            }
                        }
                        break;
                    default:
                        result = -1;
                        break;
                }
                return result;
            }
        });
    }

    /**
     * Sorts cards in place by the money value of their card type; type 1 is the only case, and asc
     * flips the subtraction order. Any other type makes compare return -1 for every pair.
     */
    public static void sortListCardBean(List<CardBean> list, final int type, final boolean asc) {
        Collections.sort(list, new Comparator<CardBean>() {
            public int compare(CardBean s1, CardBean s2) {
                int i;
                switch (type) {
                    case 1:
                        if (asc) {
                            i = s1.getCardTypeBean().getMoneyValue() - s2.getCardTypeBean().getMoneyValue();
                        } else {
                            i = s2.getCardTypeBean().getMoneyValue() - s1.getCardTypeBean().getMoneyValue();
                        }
                        break;
                    default:
                        i = -1;
                        break;
                }
                return i;
            }
        });
    }

    /**
     * Maps the screen density factor to a bucket name by checking thresholds from highest to
     * lowest. Example: 2.625 fails the 4.0 and 3.0 checks and passes 2.0, giving "xhdpi". Any
     * density below 1.0 returns null, so callers must handle null.
     */
    public static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return null;
    }

    /**
     * Width for an image type: 189 for zoom, 88 for medium, 0 otherwise. getImageHeight gives 274
     * and 131, so the sizes pair up as 189x274 and 88x131.
     */
    public static int getImageWidth(int type) {
        int i = 0;
        switch (type) {
            case Constant.IMAGE_TYPE_ZOOM:
                i = 189;
                break;
            case Constant.IMAGE_TYPE_MEDIUM:
                i = 88;
                break;
        }
        return i;
    }

    public static int getImageHeight(int type) {
        int i = 0;
        switch (type) {
            case Constant.IMAGE_TYPE_ZOOM:
                i = 274;
                break;
            case Constant.IMAGE_TYPE_MEDIUM:
                i = 131;
                break;
        }
        return i;
    }

    /**
     * View.setAlpha exists only from Honeycomb on, so on older devices the call does nothing.
     * Passing no views is also a no-op.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void setAlpha(float alpha, View... views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (View view : views) {
                view.setAlpha(alpha);
            }
        }
    }

    /**
     * Walks the view tree depth first and clears each child before its parent's children are
     * removed. Setting the background drawable's callback to null stops that drawable from keeping
     * a reference to the view.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.destroyDrawingCache();
            view.invalidate();
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView does not support removeAllViews() and throws
            // UnsupportedOperationException, so adapter-backed groups keep their children.
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
            view.destroyDrawingCache();
            view.invalidate();
        }
    }
}
