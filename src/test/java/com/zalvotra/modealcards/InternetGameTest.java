/*
 * Runs the app as host or guest of an Internet room against scripted remote clients, then checks
 * both the messages those clients receive and the app's own table state. hostGameForBob and
 * hostGame bring a game to the point where every guest has been seated and told the turn, and the
 * app's position 1 holds seven cards. Each test then goes on from there or from an incoming
 * invitation: passing the turn, joining as a guest, losing a guest who leaves, or losing one who
 * falls silent. The tests share state through static fields of Constant and through the service
 * stores, and tearDown stops the app after each test.
 */
package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.CustomAlertDialog;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Internet play through the Play Games stand-in, the other player being a second client of it.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetGameTest {

    /**
     * Set by each test or by hostGameForBob; hostGame reads it, so it must be assigned before
     * hostGame is called.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // JUnit runs this after every test, including one that failed.
        AppTestSupport.stopApp();
    }

    /** The app hosts a game for Bob, deals it and takes the first turn. */
    private InternetRemote hostGameForBob() throws Exception {
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        hostGame(bob);
        return bob;
    }

    /** The app invites the signed-in guests, deals them the game and takes the first turn. */
    private void hostGame(InternetRemote... guests) throws Exception {
        // Lets pending work finish before the invitations go out.
        AppTestSupport.idle();
        TableSupport.invite(guests);
        for (InternetRemote guest : guests) {
            // For each guest in turn, a "120" message must arrive within 20 s and its sync_players
            // value must include that guest's own address; only after that is its "play" message
            // awaited.
            JSONArray seats = guest.device.await("120", 20000);
            assertTrue(RemoteDevice.value(seats, "sync_players").contains(guest.device.address));
            guest.device.await("play", 20000);
        }
        // The game screen is checked only after every guest has received "play".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_game).getVisibility());

        // The host deals five cards to each hand, then takes the first turn and draws two.
        for (InternetRemote guest : guests) {
            // The 60 s wait covers dealing; each guest's first "100" must give sync_turn "1", the
            // same position whose hand is read on the next line.
            JSONArray turn = guest.device.await("100", 60000);
            assertEquals("1", RemoteDevice.value(turn, "sync_turn"));
        }
        // Five dealt plus two drawn gives 7 cards in position 1's hand, checked for up to 30 s.
        assertTrue(AppTestSupport.waitFor(() -> PlayerCardService.findPlayerCard(1, 3).size() == 7, 30000));
    }

    @Test
    public void hostInvitesAPlayerAndDealsTheGame() throws Exception {
        // The test passes when hostGame's own assertions hold.
        hostGameForBob();
    }

    @Test
    public void passHandsTheTurnToTheOtherClient() throws Exception {
        InternetRemote bob = hostGameForBob();
        // The pass button is pressed only after Bob has received a "106" message.
        bob.device.await("106", 20000);

        activity.findViewById(R.id.pass_button).performClick();

        // After the pass Bob must see "119" and then a second "100"; that one names position 2, so
        // the turn moved from 1 to 2 and the app no longer holds it.
        bob.device.await("119", 20000);
        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("100").size() == 2, 20000));
        assertEquals("2", RemoteDevice.value(bob.device.messages("100").get(1), "sync_turn"));
        assertFalse(Constant.monopolyTableScreen.isYourTurn());
    }

    @Test
    public void invitationPopupJoinsTheRoomAndTheHostDealsTheGame() throws Exception {
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        // Bob's room invites the app's own signed-in player, which is what raises the popup
        // checked below.
        bob.createRoom(GoogleApiClient.DEFAULT_PLAYER_ID);
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invitation_popup).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.incoming_invitation_text)).getText().toString().startsWith("Bob"));

        activity.findViewById(R.id.button_accept_popup_invitation).performClick();
        AppTestSupport.idle();
        // Once Bob's name arrives, the waiting text shows it upper-cased: "Bob" becomes "BOB".
        bob.device.sendName();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_client).getVisibility());
        assertEquals("Waiting BOB to start the game!", ((TextView) activity.findViewById(R.id.waiting_host)).getText().toString());

        // Bob deals the app these five keys; the app's stored hand below must contain exactly
        // them.
        int[] hand = {68, 69, 1, 21, 55};
        bob.device.hostNewGame("g20000000002", RemoteDevice.deckWith(106, new int[] {104, 102, 100, 98, 96}, hand));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_game).getVisibility());
        // As a guest the app must not hold the turn, and the turn holder must be Bob's address.
        assertTrue(AppTestSupport.waitFor(() -> !Constant.monopolyTableScreen.isYourTurn()
                && bob.device.address.equals(AppTestSupport.turnHolder()), 20000));
        List<Integer> keys = new ArrayList<>();
        for (PlayerCardBean card : PlayerCardService.findPlayerCard(1, 3)) {
            keys.add(card.getCardKey());
        }
        // Sorting makes the check independent of the order the store returns cards in.
        Collections.sort(keys);
        assertEquals(Arrays.asList(1, 21, 55, 68, 69), keys);
    }

    @Test
    public void aGuestWhoLeavesMidGameIsDroppedAndTheGameGoesOn() throws Exception {
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        InternetRemote carol = new InternetRemote("g20000000003", "Carol");
        hostGame(bob, carol);
        // Carol's Player is read before she leaves so that her index position can still be used
        // afterwards.
        Player dropped = PlayerService.findPlayer(carol.device.address);
        List<Integer> carolsHand = TableSupport.keys(dropped.getIndexPosition(), 3);
        assertEquals(5, carolsHand.size());
        String saveKey = SaveSharedPreference.getPrefNewSaveKey(activity);
        // No save record exists yet under the new save key; one must exist once Carol has been
        // dropped.
        assertNull(SaveRecordService.findSaveRecordByKey(saveKey));

        carol.leave();

        assertTrue(AppTestSupport.waitFor(() -> PlayerService.findPlayer(carol.device.address).getPlayActive() == 0, 10000));
        assertTrue(AppTestSupport.toastShown("CAROL has left the room!"));
        assertNotNull(SaveRecordService.findSaveRecordByKey(saveKey));
        assertTrue(TableSupport.keys(dropped.getIndexPosition(), 3).isEmpty());
        // All five of Carol's cards must turn up in keys(0, 2) once her hand is empty.
        assertTrue(TableSupport.keys(0, 2).containsAll(carolsHand));
        // The host and Bob play on in the room.
        assertTrue(Constant.mPlaying);
        assertNotNull(Constant.mRoom);
        assertTrue(Constant.monopolyTableScreen.isYourTurn());
        // Bob stays active with playActive 1 while Carol's is 0.
        assertEquals(1, PlayerService.findPlayer(bob.device.address).getPlayActive());
    }

    /**
     * A guest who stops answering is named in the host's "Connection Problem" dialog; Continue
     * drops her (121 to the others, her cards on the discard pile) and the game goes on.
     */
    @Test
    public void continueWithoutASilentGuestDropsHer() throws Exception {
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        InternetRemote carol = new InternetRemote("g20000000003", "Carol");
        hostGame(bob, carol);
        Player silent = PlayerService.findPlayer(carol.device.address);
        List<Integer> carolsHand = TableSupport.keys(silent.getIndexPosition(), 3);
        // Replacing link with a lambda that does nothing makes Carol's device pass on no messages
        // at all.
        carol.device.link = (text, to) -> { };

        // The host may take up to 120 s to notice the silence and show the dialog.
        assertTrue(AppTestSupport.waitFor(() -> Constant.monopolyTableScreen.getNoInternetDialog() != null
                && Constant.monopolyTableScreen.getNoInternetDialog().dialog.isShowing(), 120000));
        CustomAlertDialog dialog = Constant.monopolyTableScreen.getNoInternetDialog();
        assertTrue(AppTestSupport.allText(dialog.dialog.getWindow().getDecorView()).contains("Unable to connect to CAROL."));
        // The dialog's noButton is the Continue choice.
        dialog.noButton.performClick();

        JSONArray recycle = bob.device.await("121", 20000);
        // The first element of the "121" message holds, under key "121", a JSON string whose
        // object has Carol's address as a key.
        assertTrue(new JSONObject(recycle.getJSONObject(0).getString("121")).has(carol.device.address));
        assertEquals(0, PlayerService.findPlayer(carol.device.address).getPlayActive());
        assertTrue(TableSupport.keys(silent.getIndexPosition(), 3).isEmpty());
        assertTrue(TableSupport.keys(0, 2).containsAll(carolsHand));
        assertTrue(Constant.mPlaying);
        assertTrue(Constant.monopolyTableScreen.isYourTurn());
        activity.findViewById(R.id.pass_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("100").size() == 2, 20000));
        // The next turn goes to Bob's pointView, so Carol's seat is skipped.
        assertEquals(String.valueOf(bob.device.pointView), RemoteDevice.value(bob.device.messages("100").get(1), "sync_turn"));
        // The condition is never true, so this just waits 7 s; afterwards no connection dialog may
        // be open.
        AppTestSupport.waitFor(() -> false, 7000);
        assertNull(Constant.monopolyTableScreen.getNoInternetDialog());
    }
}
