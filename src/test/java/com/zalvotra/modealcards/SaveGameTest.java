package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.SaveRecordService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game saves itself when it is left, and the same players starting again are offered to
 * resume it. The app hosts; the other devices are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {

    private static final String HOST_ID = GoogleApiClient.DEFAULT_PLAYER_ID;

    private MainActivity activity;

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    /** A new game dealt by the app for the given devices, once the app holds the first turn with 7 cards. */
    private void dealtGame(InternetRemote... remotes) throws Exception {
        for (InternetRemote remote : remotes) {
            remote.device.await("play", 20000);
        }
        assertTrue(AppTestSupport.waitFor(() -> PlayerCardService.findPlayerCard(1, 3).size() == 7
                && Constant.monopolyTableScreen.isYourTurn(), 60000));
        remotes[0].device.await("106", 20000);
    }

    /** The signed-in app invites Bob and deals a new game with him. */
    private InternetRemote gameWithBob() throws Exception {
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        TableSupport.invite(bob);
        dealtGame(bob);
        return bob;
    }

    /** Every card on the app's tables: key, position, type and number. */
    private static List<String> tables() {
        List<String> cards = new ArrayList<>();
        for (PlayerCardBean c : PlayerCardService.findAllCards()) {
            cards.add(c.getCardKey() + ":" + c.getPlayerPosition() + ":" + c.getPlayerType() + ":" + c.getNumber());
        }
        Collections.sort(cards);
        return cards;
    }

    /** The save key the host gave in the seats message of the given start (0 = first). */
    private static String saveKey(InternetRemote remote, int start) throws Exception {
        return RemoteDevice.value(remote.device.messages("120").get(start), "sync_nsr");
    }

    /**
     * The given device leaves the running game; the app leaves the room and saves the game, the
     * device keeps its own record of it under the same key. The app is back on its Internet screen.
     */
    private void leave(InternetRemote remote) throws Exception {
        String key = saveKey(remote, remote.device.messages("120").size() - 1);
        remote.leave();
        assertTrue(AppTestSupport.waitFor(() -> SaveRecordService.findSaveRecordByKey(key) != null && !Constant.mPlaying, 20000));
        remote.device.saveKeys.add(key + ";" + remote.device.pointView);
        activity.findViewById(R.id.internet).performClick();
        AppTestSupport.idle();
    }

    /**
     * Waits for a message under the key unlike the device's first one (a late resend of the first
     * start's message is the same as it) and returns it.
     */
    private static JSONArray awaitNext(InternetRemote remote, String key) throws Exception {
        String first = remote.device.messages(key).get(0).toString();
        JSONArray[] next = new JSONArray[1];
        assertTrue(AppTestSupport.waitFor(() -> {
            for (JSONArray m : remote.device.messages(key)) {
                if (!m.toString().equals(first)) {
                    next[0] = m;
                    return true;
                }
            }
            return false;
        }, 20000));
        return next[0];
    }

    private static Dialog resumeDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) d.findViewById(R.id.textTitle);
            if (d.isShowing() && title != null && "Resume Game".equals(title.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void leavingAGameSavesItsRecordAndZip() throws Exception {
        InternetRemote bob = gameWithBob();
        String saveKey = saveKey(bob, 0);
        assertTrue(saveKey, saveKey.matches(HOST_ID + "_\\d\\d-\\d\\d-\\d{4}_\\d\\d:\\d\\d_001"));
        List<String> before = tables();

        // Back, then Exit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.idle();

        SaveRecordBean record = SaveRecordService.findSaveRecordByKey(saveKey);
        assertNotNull(record);
        assertEquals(1, record.getSavePointView());
        assertEquals(2, record.getSaveTotalActivePlayer());
        File zip = new File(activity.getFilesDir(), saveKey + ".zip");
        assertTrue(zip.exists());
        assertFalse(new File(activity.getFilesDir(), saveKey + ".txt").exists());
        // The zip holds the game as JSON; its cards section is the table the app left.
        String json;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertEquals(saveKey + ".txt", in.getNextEntry().getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            json = out.toString("UTF-8");
        }
        JSONArray cards = new JSONArray(new JSONArray(json).getJSONObject(0).getString("1"));
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            saved.add(c.getInt("cardKey") + ":" + c.getInt("playerPosition") + ":" + c.getInt("playerType") + ":" + c.getInt("number"));
        }
        Collections.sort(saved);
        assertEquals(before, saved);
    }

    @Test
    public void resumeBringsBackTheSameCardsAndTurn() throws Exception {
        InternetRemote bob = gameWithBob();
        String saveKey = saveKey(bob, 0);
        List<String> before = tables();
        String oldApp = bob.device.appAddress;
        String oldBob = bob.device.address;
        int moves = Constant.gameMethod.getTurnAction(100).getActionKey();
        int deckTop = Constant.monopolyTableScreen.getTopDeck1();
        assertEquals(oldApp, AppTestSupport.turnHolder());
        leave(bob);

        // The same players meet in a new room, where both have new participant ids.
        TableSupport.invite(bob);
        assertNotEquals(oldApp, bob.device.appAddress);
        assertNotEquals(oldBob, bob.device.address);
        assertTrue(AppTestSupport.waitFor(() -> resumeDialog() != null, 20000));
        resumeDialog().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.idle();

        // Bob is told to resume that game, in his old seat.
        JSONArray seats = awaitNext(bob, "120");
        assertEquals("true", RemoteDevice.value(seats, "sync_resume"));
        assertEquals(saveKey, RemoteDevice.value(seats, "sync_sr"));
        assertEquals(2, new JSONObject(RemoteDevice.value(seats, "sync_players")).getInt(bob.device.address));
        assertEquals("", awaitNext(bob, "play").getJSONObject(0).getString("play"));

        // The app's tables are those it left, and the turn is its own again at its new address.
        assertTrue(AppTestSupport.waitFor(() -> Constant.monopolyTableScreen.isYourTurn(), 30000));
        assertEquals(before, tables());
        assertEquals(deckTop, Constant.monopolyTableScreen.getTopDeck1());
        assertEquals(bob.device.appAddress, AppTestSupport.turnHolder());
        assertEquals(moves, Constant.gameMethod.getTurnAction(100).getActionKey());

        // The game goes on: a pass hands the turn to Bob.
        activity.findViewById(R.id.pass_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> {
            for (JSONArray turn : bob.device.messages("100")) {
                if ("2".equals(RemoteDevice.value(turn, "sync_turn"))) {
                    return true;
                }
            }
            return false;
        }, 20000));
    }

    @Test
    public void newGameDealsAfreshAndDropsTheRecord() throws Exception {
        InternetRemote bob = gameWithBob();
        String saveKey = saveKey(bob, 0);
        leave(bob);
        assertTrue(new File(activity.getFilesDir(), saveKey + ".zip").exists());

        TableSupport.invite(bob);
        assertTrue(AppTestSupport.waitFor(() -> resumeDialog() != null, 20000));
        resumeDialog().findViewById(R.id.negativeButton).performClick();
        AppTestSupport.idle();

        // The old game is gone on the app, and Bob is told to drop his copy.
        JSONArray seats = awaitNext(bob, "120");
        assertEquals("false", RemoteDevice.value(seats, "sync_resume"));
        assertEquals(saveKey, RemoteDevice.value(seats, "sync_sr"));
        assertNull(SaveRecordService.findSaveRecordByKey(saveKey));
        assertFalse(new File(activity.getFilesDir(), saveKey + ".zip").exists());

        // A new deck is dealt: the app's hand is what that deck gives the host.
        JSONArray deck = new JSONArray(awaitNext(bob, "play").getJSONObject(0).getString("play"));
        assertEquals(106, deck.length());
        dealtGame(bob);
        List<Integer> expected = new ArrayList<>();
        for (int position : TableSupport.HOST_CARDS) {
            expected.add(deck.getInt(position));
        }
        Collections.sort(expected);
        List<Integer> hand = TableSupport.keys(1, 3);
        Collections.sort(hand);
        assertEquals(expected, hand);
    }

    @Test
    public void aRecordOfOtherPlayersOffersNoResume() throws Exception {
        // A three-player game: one device drops out (the game is saved with three players), then
        // the other leaves.
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        InternetRemote carol = new InternetRemote("g20000000003", "Carol");
        AppTestSupport.idle();
        TableSupport.invite(bob, carol);
        dealtGame(bob, carol);
        String saveKey = saveKey(bob, 0);
        InternetRemote second = bob.device.pointView == 2 ? bob : carol;
        InternetRemote third = second == bob ? carol : bob;
        third.leave();
        assertTrue(AppTestSupport.waitFor(() -> SaveRecordService.findSaveRecordByKey(saveKey) != null, 20000));
        leave(second);
        assertEquals(3, SaveRecordService.findSaveRecordByKey(saveKey).getSaveTotalActivePlayer());

        // Only the second-seat player comes back: he holds the record, but it was a game of three.
        TableSupport.invite(second);
        JSONArray seats = awaitNext(second, "120");
        assertNull(resumeDialog());
        assertEquals("false", RemoteDevice.value(seats, "sync_resume"));
        assertNull(RemoteDevice.value(seats, "sync_sr"));
        assertEquals(106, new JSONArray(awaitNext(second, "play").getJSONObject(0).getString("play")).length());
        dealtGame(second);
        assertNotNull(SaveRecordService.findSaveRecordByKey(saveKey));
    }
}
