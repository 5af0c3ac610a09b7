package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.comm.bluetooth.DeviceListActivity;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.BluetoothRemote;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerInfoService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SavedNameService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Games over Bluetooth from MainActivity, the other players being devices played by the test at
 * the other end of the app's sockets (BluetoothRemote), speaking the app's messages. A game start
 * takes some 30 s of real time (the table deals on timer ticks).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {

    private static final String APP = "00:11:22:33:44:55";
    private static final String BOB = "00:11:22:AA:BB:CC";
    private static final String CAROL = "00:11:22:DD:EE:FF";

    /**
     * How long a step may take. The table animates on timer ticks in real time, several times
     * slower when the machine is busy; a step that is done returns at once.
     */
    private static final long WAIT = 180000;

    private MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(APP);
        BluetoothAdapter.getDefaultAdapter().setName("alice phone");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    /**
     * Play on the host: a guest holding a save record of this host's last game makes the host
     * offer Resume or New Game; New Game sends the seats, the deck and the deal, each hand gets 5
     * cards and the host plays first.
     */
    @Test
    public void playOffersTheSavedGameThenDealsANewOne() throws Exception {
        enterLobby();
        // the last game with Bob, saved on both devices
        String saveKey = APP + "_" + Constant.dateformat2.format(new Date()) + "_001";
        SaveRecordService.insertSaveRecord(new SaveRecordBean(saveKey, 1, 2));
        BluetoothRemote bob = invite(BOB, "bob phone");

        bob.device.guest = false;
        activity.findViewById(R.id.button_play).performClick();
        JSONArray check = bob.device.await("sync_csr", WAIT);
        assertEquals(APP, RemoteDevice.value(check, "sync_host"));
        bob.device.guest = true;
        bob.device.send(RemoteDevice.message("sync_csr", "sync_who", BOB,
                "sync_sk", new JSONArray().put(saveKey + ";2").toString()), 0, "SAVE_RECORD_" + BOB);

        assertTrue(AppTestSupport.waitFor(() -> title(ShadowDialog.getLatestDialog()).equals("Resume Game"), WAIT));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(message(offer).startsWith("There is uncompleted game on "));
        assertEquals("Resume game", ((TextView) offer.findViewById(R.id.positiveButton)).getText().toString());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.negativeButton).getVisibility());
        offer.findViewById(R.id.negativeButton).performClick();

        JSONArray seats = bob.device.await("120", WAIT);
        assertEquals(2, new JSONObject(RemoteDevice.value(seats, "sync_players")).getInt(BOB));
        assertEquals("false", RemoteDevice.value(seats, "sync_resume"));
        assertEquals(saveKey, RemoteDevice.value(seats, "sync_sr"));
        assertNull(SaveRecordService.findSaveRecordByKey(saveKey));
        bob.device.await("play", WAIT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_game).getVisibility());

        // dealt: Bob's five cards are the deck's 2nd, 4th ... from the top; then the host's turn
        JSONArray turn = bob.device.await("100", WAIT);
        assertEquals("1", RemoteDevice.value(turn, "sync_turn"));
        int[] deck = bob.device.deck;
        assertEquals(sorted(deck[104], deck[102], deck[100], deck[98], deck[96]),
                sorted(TableSupport.keys(PlayerService.findPlayer(BOB).getIndexPosition(), 3)));
        // the host draws two on its turn
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(1, 3).size() == 7, WAIT));
        assertEquals(sorted(deck[105], deck[103], deck[101], deck[99], deck[97], deck[95], deck[94]),
                sorted(TableSupport.keys(1, 3)));
        assertTrue(Constant.monopolyTableScreen.isYourTurn());
    }

    /**
     * Turns, with the test hosting: the player whose turn it is draws two (five with an empty
     * hand); three moves make a turn; with no move left, or on Pass, the turn passes once every
     * device has acknowledged (119, then 100). When the deck runs out the discard pile is shuffled
     * back (114) and the draw waits for every device to have rebuilt its deck (118).
     */
    @Test
    public void turnsPassAndTheDiscardPileRefillsTheDeck() throws Exception {
        // the app is dealt and draws money only: 5 dealt, then two on each of five turns
        int[] appCards = {104, 102, 100, 98, 96, 93, 92, 89, 88, 85, 84, 81, 80, 77, 76};
        int[] money = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        BluetoothRemote bob = joinBobsGame(RemoteDevice.deckWith(106, appCards, money));
        int[] deck = bob.device.deck;
        bob.device.draw(95, 94);
        bob.device.passTo(2);

        // the app's first turn: it draws the next two cards of the deck and tells Bob
        awaitAppTurn(7);
        assertEquals("[[6,93],[7,92]]", pairs(bob.device.await("106", WAIT)));
        assertEquals("Move: 3", ((TextView) activity.findViewById(R.id.action_value)).getText().toString());

        // five turns of three moves each (banking money) empty the hand; each passes by itself
        int bobTop = 91;
        for (int turn = 1; turn <= 5; turn++) {
            List<Integer> hand = TableSupport.keys(1, 3);
            for (int move = 0; move < 3; move++) {
                int banked = TableSupport.keys(1, 4).size();
                TableSupport.swipeLeft(TableSupport.handCard(hand.get(move)));
                assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(1, 4).size() == banked + 1
                        && !SaveSharedPreference.getPrefInProgress(activity), WAIT));
            }
            int passes = turn;
            assertTrue(AppTestSupport.waitFor(() -> sent(bob, "100").size() == passes, WAIT));
            List<JSONArray> waits = sent(bob, "119");
            assertEquals(passes, waits.size());
            assertEquals("1", RemoteDevice.value(sent(bob, "100").get(passes - 1), "sync_turn"));
            assertEquals(BOB, AppTestSupport.turnHolder());
            assertEquals(3 * turn, TableSupport.keys(1, 4).size());
            if (turn < 5) {
                bob.device.draw(bobTop, bobTop - 1);
                bob.device.passTo(2);
                bobTop -= 4;
                awaitAppTurn(7 - turn);
            }
        }
        assertTrue(TableSupport.keys(1, 3).isEmpty());

        // Bob draws the deck down to its last three cards (eight at a time, a quick way to its
        // end), discarding as he goes and down to seven at the end, then passes
        for (int top = 75; top >= 3; top -= 8) {
            List<Integer> batch = new ArrayList<>();
            for (int number = top; number > top - 8 && number >= 3; number--) {
                batch.add(number);
            }
            bob.device.draw(batch.stream().mapToInt(Integer::intValue).toArray());
            discard(bob, deck, batch);
        }
        discard(bob, deck, Arrays.asList(105, 103, 101, 99, 97, 95, 94, 91));
        bob.device.passTo(2);

        // the app's turn with an empty hand and three cards in the deck: the discard pile is
        // shuffled into the deck and sent (114); once Bob has rebuilt his deck (118) it draws five
        JSONArray reset = bob.device.await("114", WAIT);
        JSONArray newDeck = new JSONArray(RemoteDevice.value(reset, "rst_d2"));
        assertEquals(84, newDeck.length());
        bob.device.send(RemoteDevice.message("118", "sync_who", BOB), 0, "RESET_DECK_10:30:00_1");
        awaitAppTurn(5);
        JSONArray draw = sent(bob, "106").get(sent(bob, "106").size() - 1);
        assertEquals("[[" + newDeck.getInt(83) + ",83],[" + newDeck.getInt(82) + ",82],[" + newDeck.getInt(81) + ",81],["
                + newDeck.getInt(80) + ",80],[" + newDeck.getInt(79) + ",79]]", pairs(draw));
        assertTrue(PlayerCardService.findPlayerCard(2).isEmpty());
        assertEquals(79, PlayerCardService.findPlayerCard(1).size());

        // Pass sends the wait (119) and, once Bob has acknowledged it, the turn (100)
        activity.findViewById(R.id.pass_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> sent(bob, "100").size() == 6, WAIT));
        List<String> frames = bob.device.rawMessages();
        int waitAt = -1;
        int turnOn = -1;
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).contains("\\\"119\\\"")) {
                waitAt = i;
            }
            if (frames.get(i).contains("\\\"100\\\":100")) {
                turnOn = i;
            }
        }
        assertTrue(waitAt >= 0 && waitAt < turnOn);
        JSONArray pass = sent(bob, "100").get(5);
        assertEquals("1", RemoteDevice.value(pass, "sync_turn"));
        assertEquals(APP, RemoteDevice.value(pass, "sync_who"));
        assertEquals(6, sent(bob, "119").size());
        assertEquals(BOB, AppTestSupport.turnHolder());
        assertEquals(5, TableSupport.keys(1, 3).size());
    }

    /**
     * Above seven cards at the end of a turn (two Pass Go played, nine cards): a warning, then each
     * swipe up discards one card to the pile (103) until seven are left, and the turn passes.
     */
    @Test
    public void aHandAboveSevenIsDiscardedDownToSeven() throws Exception {
        // dealt two Pass Go and money; the turn's draw and both Pass Go draws bring money
        int[] appCards = {104, 102, 100, 98, 96, 93, 92, 91, 90, 89, 88};
        int[] keys = {21, 22, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        BluetoothRemote bob = joinBobsGame(RemoteDevice.deckWith(106, appCards, keys));
        bobDrawsAndPasses(bob, 95, 7);
        TableSupport.swipeUp(TableSupport.handCard(21));
        awaitAppTurn(8);
        TableSupport.swipeUp(TableSupport.handCard(22));
        awaitAppTurn(9);
        assertEquals(Arrays.asList(21, 22), TableSupport.keys(0, 2));

        activity.findViewById(R.id.pass_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> title(ShadowDialog.getLatestDialog()).equals("Warning"), WAIT));
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("You cannot have more than 7 cards in your hand"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(2, Constant.gameMethod.getTurnAction(104).getActionKey());

        int discards = sent(bob, "103").size();
        TableSupport.swipeUp(TableSupport.handCard(8));
        assertTrue(AppTestSupport.waitFor(() -> sent(bob, "103").size() == discards + 1, WAIT));
        awaitAppTurn(8);
        TableSupport.swipeUp(TableSupport.handCard(9));
        assertTrue(AppTestSupport.waitFor(() -> sent(bob, "103").size() == discards + 2, WAIT));
        assertEquals(8, new JSONArray(RemoteDevice.value(sent(bob, "103").get(discards), "sync_deck2")).getJSONArray(0).getInt(0));
        assertEquals(9, new JSONArray(RemoteDevice.value(sent(bob, "103").get(discards + 1), "sync_deck2")).getJSONArray(0).getInt(0));
        assertEquals(Arrays.asList(21, 22, 8, 9), TableSupport.keys(0, 2));

        // down to seven, the turn passes
        assertTrue(AppTestSupport.waitFor(() -> sent(bob, "100").size() == 1, WAIT));
        assertEquals(APP, RemoteDevice.value(sent(bob, "100").get(0), "sync_who"));
        assertEquals(BOB, AppTestSupport.turnHolder());
        assertEquals(7, TableSupport.keys(1, 3).size());
    }

    /**
     * A device lost mid-game on its turn (its socket ends): the host saves the game, puts the
     * player's cards on the discard pile, tells the others (121) and hands the turn on.
     */
    @Test
    public void aDeviceLostOnItsTurnIsDroppedAndTheTurnMovesOn() throws Exception {
        enterLobby();
        BluetoothRemote bob = invite(BOB, "bob phone");
        BluetoothRemote carol = invite(CAROL, "carol phone");
        activity.findViewById(R.id.button_play).performClick();
        assertEquals("1", RemoteDevice.value(bob.device.await("100", WAIT), "sync_turn"));
        assertEquals("1", RemoteDevice.value(carol.device.await("100", WAIT), "sync_turn"));
        awaitAppTurn(7);
        activity.findViewById(R.id.pass_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> BOB.equals(AppTestSupport.turnHolder()), WAIT));
        assertTrue(AppTestSupport.waitFor(() -> sent(carol, "100").size() == 2, WAIT));
        assertEquals("2", RemoteDevice.value(sent(carol, "100").get(1), "sync_turn"));

        Player lost = PlayerService.findPlayer(BOB);
        List<Integer> bobsHand = TableSupport.keys(lost.getIndexPosition(), 3);
        assertEquals(5, bobsHand.size());
        String saveKey = SaveSharedPreference.getPrefNewSaveKey(activity);
        assertNotNull(saveKey);
        assertNull(SaveRecordService.findSaveRecordByKey(saveKey));

        bob.close();

        assertTrue(AppTestSupport.waitFor(() -> PlayerService.findPlayer(BOB).getPlayActive() == 0, WAIT));
        assertNotNull(SaveRecordService.findSaveRecordByKey(saveKey));
        assertTrue(TableSupport.keys(lost.getIndexPosition(), 3).isEmpty());
        assertTrue(TableSupport.keys(0, 2).containsAll(bobsHand));
        JSONArray recycle = carol.device.await("121", WAIT);
        assertTrue(new JSONObject(recycle.getJSONObject(0).getString("121")).has(BOB));
        // Carol's turn now, on both devices
        assertTrue(AppTestSupport.waitFor(() -> CAROL.equals(AppTestSupport.turnHolder()), WAIT));
        assertTrue(AppTestSupport.waitFor(() -> sent(carol, "100").size() == 3, WAIT));
        assertEquals("3", RemoteDevice.value(sent(carol, "100").get(2), "sync_turn"));
        assertTrue(Constant.mPlaying);
        assertEquals(1, Constant.bluetoothChatService.getmChatService().countConnectedDevices());
    }

    /**
     * Sequenced messages arrive whole and in order: a message that skips a number makes the app
     * ask for the missing one (req_seq), which it applies before the one that showed the gap
     * (resent, as the sender's pending timer does); a message the remote device never
     * acknowledges is sent again by the app's pending timer (r_seq) until it is.
     */
    @Test
    public void aMissingSequenceIsAskedForAndAnUnacknowledgedOneIsResent() throws Exception {
        BluetoothRemote bob = joinBobsGame(RemoteDevice.deckWith(106, new int[0], new int[0]));
        int[] deck = bob.device.deck;
        int bobs = PlayerService.findPlayer(BOB).getIndexPosition();

        // Bob draws two cards one at a time; the first message is lost on the way
        RemoteDevice.Link link = bob.device.link;
        bob.device.link = (text, to) -> { };
        bob.device.draw(95);
        bob.device.link = link;
        JSONArray second = RemoteDevice.message("106", "sync_who", BOB, "sync_hand",
                new JSONArray().put(new JSONArray().put(deck[94]).put(94)).toString(), "sync_c_act", "3");
        String code = bob.device.send(second, 1, null);
        String missing = "SYNC-" + (Integer.parseInt(code.substring(5)) - 1);
        assertTrue(AppTestSupport.waitFor(() -> raw(bob, "req_seq").contains(missing), WAIT));
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(bobs, 3).contains(deck[95]), WAIT));
        assertTrue(!TableSupport.keys(bobs, 3).contains(deck[94]));
        // the message that showed the gap was not acknowledged: Bob sends it again
        bob.write(APP, new JSONArray().put(new JSONObject().put("r_seq", code))
                .put(new JSONObject().put("r_seq_cont", second.toString()))
                .put(new JSONObject().put("r_seq_type", 1))
                .put(new JSONObject().put("r_seq_to", APP))
                .put(new JSONObject().put("r_seq_frm", BOB)).toString());
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(bobs, 3).contains(deck[94]), WAIT));
        assertEquals(7, TableSupport.keys(bobs, 3).size());
        assertEquals(94, Constant.monopolyTableScreen.getTopDeck1());
        assertTrue(AppTestSupport.waitFor(() -> raw(bob, "resp_seq_id").contains(code), WAIT));

        // the app's draw on its turn reaches Bob's device, which never acknowledges it
        bob.withholdNext(text -> text.contains("\\\"106\\\""));
        bob.device.passTo(2);
        awaitAppTurn(7);
        assertTrue(AppTestSupport.waitFor(() -> !bob.withheld.isEmpty(), WAIT));
        String drawn = new JSONArray(bob.withheld.get(0)).getJSONObject(0).getString("seq");
        // the pending timer sends it again (every 3 s) until Bob acknowledges it
        JSONArray resent = bob.device.await("106", WAIT);
        assertEquals("[[" + deck[93] + ",93],[" + deck[92] + ",92]]", pairs(resent));
        assertTrue(raw(bob, "r_seq").contains(drawn));
        assertTrue(AppTestSupport.waitFor(() -> PendingSequenceCodeService.findPendingSequence(BOB).isEmpty(), WAIT));
    }

    /**
     * The idle watchdog: after the idle time a warning with a countdown, then the pending step is
     * done for the idle player: a multi-colour wildcard waiting for its set is placed, a house
     * waiting for its set is placed, and a turn left idle ends. The watchdog's 30 s and 60 s
     * delays are not waited for: its scheduled task (MyTimerTask) is run directly.
     */
    @Test
    public void theIdleWatchdogWarnsThenPlaysThePendingStep() throws Exception {
        // brown, the multi-colour wildcard, both dark blues, a house and money
        int[] appCards = {104, 102, 100, 98, 96, 93, 92, 89, 88};
        int[] keys = {68, 105, 94, 95, 42, 1, 2, 3, 4};
        BluetoothRemote bob = joinBobsGame(RemoteDevice.deckWith(106, appCards, keys));
        bobDrawsAndPasses(bob, 95, 7);

        // the wildcard's set is left unchosen
        TableSupport.swipeUp(TableSupport.handCard(68));
        awaitAppTurn(6);
        int brown = PlayerCardService.findPlayerCardByKey(68).getPropertyPosition();
        TableSupport.swipeUp(TableSupport.handCard(105));
        assertEquals("Choose Property For Property Wildcard", popupTitle());
        idle("Waiting you action to put multi wildcard!");
        assertTrue(AppTestSupport.waitFor(() -> !sent(bob, "101").isEmpty(), WAIT));
        assertEquals(Arrays.asList(68, 105), sorted(TableSupport.keys(1, 5)));
        assertEquals(brown, PlayerCardService.findPlayerCardByKey(105).getPropertyPosition());
        assertTrue(!Constant.monopolyTableScreen.getPopupDialog().isShowing());
        awaitAppTurn(5);
        TableSupport.swipeUp(TableSupport.handCard(94));
        bobDrawsAndPasses(bob, 91, 6);

        // with two full sets, the house's set is left unchosen
        TableSupport.swipeUp(TableSupport.handCard(95));
        awaitAppTurn(5);
        TableSupport.swipeUp(TableSupport.handCard(42));
        assertEquals("Choose Property For House", popupTitle());
        idle("Waiting you action to put house/hotel card!");
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(1, 5).contains(42), WAIT));
        assertTrue(!Constant.monopolyTableScreen.getPopupDialog().isShowing());
        awaitAppTurn(4);

        // the turn left idle ends
        idle("It's your turn now! All players waiting for your action");
        assertTrue(AppTestSupport.waitFor(() -> BOB.equals(AppTestSupport.turnHolder()), WAIT));
        assertTrue(AppTestSupport.waitFor(() -> sent(bob, "100").size() == 2, WAIT));
        assertEquals(2, sent(bob, "119").size());
        assertEquals(4, TableSupport.keys(1, 3).size());
    }

    /**
     * Three full sets (brown, utility, dark blue, laid over two turns) win: the celebration, then,
     * once every message is delivered, the winner dialog; the win is counted, and sent to the
     * Play Games stand-in as the app is signed in (the fifth win unlocks the first achievement).
     * Play again on the host deals a new game; the host's Exit takes the app back to the menu.
     */
    @Test
    public void threeFullSetsWinThenTheHostPlaysAgainAndExits() throws Exception {
        int[] appCards = {104, 102, 100, 98, 96, 93, 92, 89, 88};
        int[] keys = {68, 69, 83, 84, 94, 95, 1, 2, 3};
        BluetoothRemote bob = joinBobsGame(RemoteDevice.deckWith(106, appCards, keys));
        // four games won before
        String playerId = Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient);
        PlayerInfoBean info = PlayerInfoService.findPlayer(playerId);
        info.setNumberOfWin(4);
        PlayerInfoService.updatePlayer(info);
        bobDrawsAndPasses(bob, 95, 7);
        for (int key : new int[] {68, 69, 83}) {
            int hand = TableSupport.keys(1, 3).size();
            TableSupport.swipeUp(TableSupport.handCard(key));
            awaitAppTurnOr(hand - 1);
        }
        bobDrawsAndPasses(bob, 91, 6);
        TableSupport.swipeUp(TableSupport.handCard(84));
        awaitAppTurn(5);
        TableSupport.swipeUp(TableSupport.handCard(94));
        awaitAppTurn(4);
        TableSupport.swipeUp(TableSupport.handCard(95));

        // the celebration, then the winner dialog
        assertTrue(AppTestSupport.waitFor(() -> Constant.monopolyTableScreen.getWhoWin() > 0, WAIT));
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastShown("Congratulations to ALICE!!!"), WAIT));
        assertTrue(AppTestSupport.waitFor(() -> title(ShadowDialog.getLatestDialog()).equals("Congratulations"), WAIT));
        Dialog win = ShadowDialog.getLatestDialog();
        assertEquals("ALICE is a winner!!!", message(win));
        assertEquals(View.INVISIBLE, win.findViewById(R.id.positiveButton).getVisibility());
        assertEquals("Close", ((TextView) win.findViewById(R.id.negativeButton)).getText().toString());
        assertEquals(View.VISIBLE, win.findViewById(R.id.shareButton).getVisibility());
        assertEquals(3, ((GridView) win.findViewById(R.id.gridview)).getAdapter().getCount());
        // Bob saw the six properties laid
        assertTrue(AppTestSupport.waitFor(() -> sent(bob, "102").size() == 6, WAIT));
        assertEquals(1, SavedNameService.findPlayer(APP).getNoOfWin());
        assertEquals(5, PlayerInfoService.findPlayer(playerId).getNumberOfWin());
        assertTrue(Games.Achievements.getUnlocked(playerId).contains(activity.getString(R.string.achievement_cards_deal_achievement_1)));
        assertEquals(Arrays.asList(50L), Games.Leaderboards.getScores(playerId, activity.getString(R.string.leaderboard_cards_deal)));
        assertTrue(!Constant.mPlaying);
        win.findViewById(R.id.negativeButton).performClick();
        assertTrue(!win.isShowing());

        // Bob, the host, plays again: a new deck and a new deal
        bob.device.restartSequences();
        int[] deck = new int[106];
        for (int i = 0; i < deck.length; i++) {
            deck[i] = 106 - i;
        }
        bob.device.deck = deck;
        bob.device.send(new JSONArray().put(new JSONObject().put("play", new JSONArray(deck).toString()))
                .put(new JSONObject().put("sync_ply_agn", true))
                .put(new JSONObject().put("sync_nsr", BOB + "_01-01-2026_10:30_001")), 0, "PLAY_10:30:00");
        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("116").size() >= 2, WAIT));
        assertTrue(Constant.mPlaying);
        assertEquals(sorted(deck[104], deck[102], deck[100], deck[98], deck[96]), sorted(TableSupport.keys(1, 3)));
        assertTrue(TableSupport.keys(1, 5).isEmpty());
        assertEquals(0, Constant.monopolyTableScreen.getWhoWin());
        bob.device.send(new JSONArray().put(new JSONObject().put("100", 100)).put(new JSONObject().put("sync_turn", 1))
                .put(new JSONObject().put("sync_c_act", "3")), 1, null);
        assertTrue(AppTestSupport.waitFor(() -> BOB.equals(AppTestSupport.turnHolder()), WAIT));

        // Bob exits: the app's host is gone and it returns to the menu
        bob.close();
        assertTrue(AppTestSupport.waitFor(() -> !Constant.mPlaying
                && activity.findViewById(R.id.screen_game).getVisibility() != View.VISIBLE, WAIT));
        assertTrue(AppTestSupport.toastShown("Your host left the room!"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playVia_layout).getVisibility());
    }

    // ---------------------------------------------------------------- lobby

    private void enterLobby() {
        activity = AppTestSupport.startApp().get();
        TableSupport.activity = activity;
        SavedNameService.insertPlayer(new SavedNameBean(APP, "ALICE", 0, 0, 0L));
        activity.findViewById(R.id.bluetooth).performClick();
        AppTestSupport.idle();
    }

    /** The app, as host, invites the device from its device list; the guest tells its name. */
    private BluetoothRemote invite(String address, String name) throws Exception {
        int before = Constant.bluetoothChatService.getmChatService().countConnectedDevices();
        BluetoothRemote remote = BluetoothRemote.invited(address, name);
        activity.findViewById(R.id.button_invite).performClick();
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
        assertTrue(AppTestSupport.waitFor(() -> PlayerService.findPlayer(address) != null
                && Constant.bluetoothChatService.getmChatService().countConnectedDevices() == before + 1, WAIT));
        remote.device.sendName();
        assertTrue(AppTestSupport.waitFor(() -> PlayerService.findPlayer(address).getPlayFlag() == 1, WAIT));
        return remote;
    }

    /**
     * The app waits in the Bluetooth lobby; Bob's device connects to it as host, seats it second
     * and tells its name, then starts a game with the given deck and takes the first turn.
     */
    private BluetoothRemote joinBobsGame(int[] deck) throws Exception {
        enterLobby();
        Object acceptThread = ReflectionHelpers.getField(Constant.bluetoothChatService.getmChatService(), "mAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothRemote bob = BluetoothRemote.connecting(server, BOB, "bob phone");
        bob.write(APP, new JSONArray().put(new JSONObject().put("bt_players", "bt_players"))
                .put(new JSONObject().put("sync_who", BOB))
                .put(new JSONObject().put("sync_players", new JSONObject().put(BOB, 1).put(APP, 2)))
                .put(new JSONObject().put("sync_names", new JSONObject().put(BOB, "bob phone").put(APP, "alice phone")))
                .toString());
        bob.device.send(RemoteDevice.message("117", "sync_who", BOB, "sync_name", "bob", "sync_flag", 1),
                0, "NAME_" + BOB + "_" + APP, "ALL");
        TextView waiting = (TextView) activity.findViewById(R.id.waiting_bluetooth);
        assertTrue(AppTestSupport.waitFor(() -> "Waiting BOB to start the game!".equals(waiting.getText().toString()), WAIT));
        bob.device.hostNewGame(BOB, deck);
        assertTrue(AppTestSupport.waitFor(() -> BOB.equals(AppTestSupport.turnHolder()), WAIT));
        return bob;
    }

    /**
     * Runs the idle watchdog's armed task, as its timer would after the idle time: the warning
     * (dialog 6) with its countdown; then the task it arms, as after the countdown.
     */
    private static void idle(String warning) throws Exception {
        TimerTask armed = Constant.monopolyTableScreen.getCheckIdleTimerTask();
        assertNotNull("the watchdog is armed", armed);
        armed.run();
        AppTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Warning", title(dialog));
        assertEquals(warning, message(dialog));
        assertTrue(AppTestSupport.waitFor(() -> "59s".equals(Constant.monopolyTableScreen.getTvTimer().getText().toString()), WAIT));
        TimerTask countdown = Constant.monopolyTableScreen.getCheckIdleTimerTask();
        assertTrue(countdown != armed);
        countdown.run();
        AppTestSupport.idle();
        assertTrue(!dialog.isShowing());
    }

    /** As awaitAppTurn, or the turn has passed to Bob. */
    private static void awaitAppTurnOr(int handSize) throws Exception {
        assertTrue(AppTestSupport.waitFor(() -> BOB.equals(AppTestSupport.turnHolder()) || Constant.monopolyTableScreen.isYourTurn()
                && TableSupport.keys(1, 3).size() == handSize && !SaveSharedPreference.getPrefInProgress(activity()), WAIT));
        AppTestSupport.settle();
    }

    private static String popupTitle() {
        Dialog popup = Constant.monopolyTableScreen.getPopupDialog();
        assertTrue(popup != null && popup.isShowing());
        return ((TextView) popup.findViewById(R.id.text1)).getText().toString();
    }

    /** Once Bob holds the turn, he draws the deck's cards from the given number down and passes. */
    private static void bobDrawsAndPasses(BluetoothRemote bob, int top, int handSize) throws Exception {
        assertTrue(AppTestSupport.waitFor(() -> BOB.equals(AppTestSupport.turnHolder()), WAIT));
        bob.device.draw(top, top - 1);
        bob.device.passTo(2);
        awaitAppTurn(handSize);
    }

    /** Waits until the app holds the turn, has drawn and shows the given hand size. */
    private static void awaitAppTurn(int handSize) throws Exception {
        assertTrue("the app's turn with " + handSize + " cards", AppTestSupport.waitFor(() -> Constant.monopolyTableScreen.isYourTurn()
                && TableSupport.keys(1, 3).size() == handSize && !SaveSharedPreference.getPrefInProgress(activity()), WAIT));
        AppTestSupport.settle();
    }

    private static MainActivity activity() {
        return TableSupport.activity;
    }

    // ---------------------------------------------------------------- helpers

    private static String title(Dialog dialog) {
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.textTitle) == null) {
            return "";
        }
        return ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString();
    }

    /** The remote device discards the given deck cards from its hand (103). */
    private static void discard(BluetoothRemote remote, int[] deck, List<Integer> numbers) {
        JSONArray cards = new JSONArray();
        for (int number : numbers) {
            cards.put(new JSONArray().put(deck[number]).put(number));
        }
        remote.device.send(RemoteDevice.message("103", "sync_who", remote.device.address,
                "sync_deck2", cards.toString(), "sync_c_act", "3"), 1, null);
    }

    /** The [key, number] pairs of a draw (106), compact. */
    private static String pairs(JSONArray draw) throws Exception {
        return new JSONArray(RemoteDevice.value(draw, "sync_hand")).toString();
    }

    /**
     * The messages of a kind (by their first key) the app sent to the remote device, each once:
     * one the pending timer sent again before its acknowledgement came is not counted twice.
     */
    private static List<JSONArray> sent(BluetoothRemote remote, String key) {
        Map<String, JSONArray> byCode = new LinkedHashMap<>();
        try {
            for (String text : remote.device.rawMessages()) {
                JSONArray frame = new JSONArray(text);
                JSONObject first = frame.getJSONObject(0);
                boolean resent = first.has("r_seq");
                if (first.has("seq") || resent) {
                    String code = first.getString(resent ? "r_seq" : "seq");
                    JSONArray content = new JSONArray(frame.getJSONObject(1).getString(resent ? "r_seq_cont" : "seq_cont"));
                    if (content.getJSONObject(0).has(key) && !byCode.containsKey(code)) {
                        byCode.put(code, content);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(byCode.values());
    }

    /** The frames of a kind (by their first key) the app wrote to the remote device, as text. */
    private static String raw(BluetoothRemote remote, String key) {
        StringBuilder sb = new StringBuilder();
        for (String text : remote.device.rawMessages()) {
            if (text.startsWith("[{\"" + key + "\"")) {
                sb.append(text).append('\n');
            }
        }
        return sb.toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString();
    }

    private static List<Integer> sorted(int... keys) {
        List<Integer> list = new ArrayList<>();
        for (int key : keys) {
            list.add(key);
        }
        Collections.sort(list);
        return list;
    }

    private static List<Integer> sorted(List<Integer> keys) {
        List<Integer> list = new ArrayList<>(keys);
        Collections.sort(list);
        return list;
    }
}
