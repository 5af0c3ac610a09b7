/*
 * Drives the app's Internet menu under Robolectric: it clicks views, answers activities started
 * for result through shadowOf(activity).receiveResult, and plays remote clients whose rooms record
 * the app's participant status. start, click, shows and text are thin wrappers around the
 * activity. inviteBob and joinBobsRoom put the app into a room as host or as guest. The tests
 * cover signing in and out, the picker, the waiting room, the inbox, the name dialog and leaving a
 * room. Room membership is checked from both sides: Constant.mRoom on the app and appStatus in
 * Bob's room.
 */
package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.PlayerInfoService;
import com.zalvotra.modealcards.util.service.SavedNameService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Internet menu on the Play Games stand-in: signing in and out, the opponent picker, the
 * waiting room and the inbox, the name asked in the lobby, and players leaving a room.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetMenuTest {

    /**
     * The app's own player id, used for the saved name, the stored player and the invitations Bob
     * sends.
     */
    private static final String ME = GoogleApiClient.DEFAULT_PLAYER_ID;

    private MainActivity activity;

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    /**
     * With savedName null no name is stored, so the lobby asks for one; in the bean, 2 and 5 are
     * later shown as wins and plays.
     */
    private void start(String savedName) {
        activity = AppTestSupport.startApp().get();
        AppTestSupport.idle();
        if (savedName != null) {
            SavedNameService.insertPlayer(new SavedNameBean(ME, savedName, 2, 5, 0));
        }
    }

    private void click(int id) {
        // Idling after the click lets the work it starts finish before the test asserts.
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The status the other client's room gives the app's participant. */
    private static int appStatus(InternetRemote remote) {
        // The app's participant is found by the address Bob's device holds for it.
        for (Participant p : remote.room.getParticipants()) {
            if (p.getParticipantId().equals(remote.device.appAddress)) {
                return p.getStatus();
            }
        }
        // -1 is returned when the app is not a participant, so a status assertion then fails
        // instead of matching.
        return -1;
    }

    /** Signed in on the Internet screen, the app invites Bob through the picker; returns the waiting room. */
    private ShadowActivity.IntentForResult inviteBob() {
        click(R.id.button_invite_players);
        // The picker must be started with request code 10000 and answered with Bob's id before the
        // waiting room, request code 10002, is started.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, picker.requestCode);
        ArrayList<String> invited = new ArrayList<>();
        invited.add("g20000000002");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, invited));
        AppTestSupport.idle();
        ShadowActivity.IntentForResult waitingRoom = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10002, waitingRoom.requestCode);
        return waitingRoom;
    }

    /** Bob invites the app and it accepts through the invitation popup. */
    private InternetRemote joinBobsRoom() {
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        bob.createRoom(ME);
        AppTestSupport.idle();
        click(R.id.button_accept_popup_invitation);
        assertTrue(shows(R.id.screen_client));
        return bob;
    }

    @Test
    public void signInShowsThePlayerAndSignOutReturnsToTheSignInScreen() {
        start("Alice");
        // The automatic sign-in of onStart stored the player.
        PlayerInfoBean stored = PlayerInfoService.findPlayer(ME);
        assertNotNull(stored);
        // Disconnecting undoes the automatic sign-in, so the Internet button leads to the sign-in
        // screen.
        Constant.mGoogleApiClient.disconnect();

        click(R.id.internet);
        assertTrue(shows(R.id.screen_sign_in));
        assertFalse(shows(R.id.screen_main));

        click(R.id.button_sign_in);
        assertTrue(Constant.mGoogleApiClient.isConnected());
        assertTrue(shows(R.id.screen_main));
        assertFalse(shows(R.id.screen_sign_in));
        // play_name shows the account's display name, while player_name shows the saved name
        // upper-cased ("Alice" to "ALICE").
        assertEquals(GoogleApiClient.DEFAULT_DISPLAY_NAME, text(R.id.play_name));
        assertEquals("ALICE", text(R.id.player_name));
        assertEquals("5", text(R.id.info_no_of_play));
        assertEquals("2", text(R.id.info_no_of_win));
        // Signing in again keeps the player stored the first time.
        assertEquals(stored.getLastPlayed(), PlayerInfoService.findPlayer(ME).getLastPlayed());

        click(R.id.button_sign_out);
        assertFalse(Constant.mGoogleApiClient.isConnected());
        assertTrue(shows(R.id.screen_sign_in));
        assertFalse(shows(R.id.screen_main));
    }

    @Test
    public void aFailedSignInIsResolvedAndConnects() {
        start("Alice");
        Constant.mGoogleApiClient.disconnect();
        click(R.id.internet);
        Intent resolution = new Intent("com.google.android.gms.SIGN_IN");
        // The next connect fails with a result that carries the resolution intent; the sign-in
        // must start that intent for result with request code 9001.
        Constant.mGoogleApiClient.failNextConnect(new ConnectionResult(4, resolution));

        click(R.id.button_sign_in);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals(resolution.getAction(), started.intent.getAction());
        assertFalse(Constant.mGoogleApiClient.isConnected());

        // Only a RESULT_OK answer to the resolution brings the connection up.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.idle();
        assertTrue(Constant.mGoogleApiClient.isConnected());
        click(R.id.internet);
        assertTrue(shows(R.id.screen_main));
        assertEquals("ALICE", text(R.id.player_name));
    }

    @Test
    public void aCancelledPickerReturnsToTheMainScreen() {
        start("Alice");
        click(R.id.internet);
        click(R.id.button_invite_players);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, picker.requestCode);
        // While the picker is open, the wait screen is shown.
        assertTrue(shows(R.id.screen_wait));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, new Intent());
        AppTestSupport.idle();
        assertTrue(shows(R.id.screen_main));
        assertFalse(shows(R.id.screen_wait));
        // A cancelled picker leaves no room behind.
        assertNull(Constant.mRoom);
    }

    @Test
    public void aCancelledWaitingRoomLeavesTheRoom() {
        start("Alice");
        click(R.id.internet);
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        ShadowActivity.IntentForResult waitingRoom = inviteBob();
        // Bob accepts first, so the cancel below has to leave a room the app has already joined.
        bob.acceptInvitation();
        AppTestSupport.idle();
        assertEquals(Participant.STATUS_JOINED, appStatus(bob));

        shadowOf(activity).receiveResult(waitingRoom.intent, Activity.RESULT_CANCELED, new Intent());
        AppTestSupport.idle();
        assertEquals(Participant.STATUS_LEFT, appStatus(bob));
        assertNull(Constant.mRoom);
        assertTrue(shows(R.id.playVia_layout));
    }

    @Test
    public void theInboxReturnsAnInvitationThatIsJoined() {
        start("Alice");
        click(R.id.internet);
        // The stand-in's inbox: the invitations the app's player is sent.
        final Invitation[] inbox = new Invitation[1];
        Games.Invitations.registerInvitationListener(Constant.mGoogleApiClient, new OnInvitationReceivedListener() {
            @Override
            public void onInvitationReceived(Invitation invitation) {
                inbox[0] = invitation;
            }

            @Override
            public void onInvitationRemoved(String invitationId) {
            }
        });
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        bob.createRoom(ME);
        AppTestSupport.idle();
        assertNotNull(inbox[0]);

        click(R.id.button_see_invitations);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The inbox is started with request code 10001; answering with the invitation as
        // EXTRA_INVITATION makes the app join Bob's room.
        assertEquals(10001, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, inbox[0]));
        AppTestSupport.idle();

        assertEquals(Participant.STATUS_JOINED, appStatus(bob));
        assertEquals(bob.room.getRoomId(), Constant.mRoom.getRoomId());
        assertTrue(shows(R.id.screen_client));
    }

    @Test
    public void aPlayerWithoutASavedNameIsAskedForOneThatReachesTheOthers() throws Exception {
        start(null);
        click(R.id.internet);
        InternetRemote bob = joinBobsRoom();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        EditText name = (EditText) dialog.findViewById(R.id.etName);
        // Both refused names leave the dialog open, and it cannot be cancelled.
        for (String refused : new String[] {"Al", "Christina"}) {
            name.setText(refused);
            dialog.findViewById(R.id.positiveButton).performClick();
            AppTestSupport.idle();
            assertTrue(dialog.isShowing());
        }
        name.setText("Carla");
        dialog.findViewById(R.id.positiveButton).performClick();
        AppTestSupport.idle();

        assertFalse(dialog.isShowing());
        // The name is stored and shown upper-cased, but Bob's "115" message carries it as typed,
        // "Carla".
        assertEquals("CARLA", SavedNameService.findPlayer(ME).getName());
        assertEquals("CARLA", text(R.id.player_name));
        assertEquals("Carla", RemoteDevice.value(bob.device.await("115", 10000), "sync_name"));
    }

    @Test
    public void theBackButtonLeavesTheRoom() {
        start("Alice");
        click(R.id.internet);
        InternetRemote bob = joinBobsRoom();

        click(R.id.button_iback2);
        assertEquals(Participant.STATUS_LEFT, appStatus(bob));
        assertNull(Constant.mRoom);
        assertTrue(shows(R.id.playVia_layout));
    }

    @Test
    public void losingTheNetworkLeavesTheRoom() {
        start("Alice");
        click(R.id.internet);
        InternetRemote bob = joinBobsRoom();

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, this broadcast reports that the connection is gone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idle();
        assertTrue(AppTestSupport.toastShown("There is a problem with your network connection."));
        assertEquals(Participant.STATUS_LEFT, appStatus(bob));
        assertNull(Constant.mRoom);
    }

    @Test
    public void whenTheHostLeavesTheGuestLeavesTheRoom() {
        start("Alice");
        click(R.id.internet);
        InternetRemote bob = joinBobsRoom();

        // When the host leaves, the app must drop its room as well.
        bob.leave();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.toastShown("Your host left the room!"));
        assertEquals(Participant.STATUS_LEFT, appStatus(bob));
        assertNull(Constant.mRoom);
    }

    @Test
    public void whenTheLastGuestLeavesTheHostLeavesTheRoom() {
        start("Alice");
        click(R.id.internet);
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        // The waiting room returned here is never answered; Bob's acceptance alone puts the app in
        // a room with him.
        inviteBob();
        bob.acceptInvitation();
        AppTestSupport.idle();

        // When the only guest leaves, the host must drop its room as well.
        bob.leave();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.toastShown("All other players have disconnected!"));
        assertEquals(Participant.STATUS_LEFT, appStatus(bob));
        assertNull(Constant.mRoom);
    }

    @Test
    public void aGuestWhoJoinsLaterLearnsTheNamesChosenBefore() throws Exception {
        activity = TableSupport.startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        InternetRemote carol = new InternetRemote("g20000000003", "Carol");
        AppTestSupport.idle();
        TableSupport.invite(bob, carol);

        // Carol must get two "117" messages, each pairing a sync_who address with a sync_name; one
        // is the app's name and one is Bob's.
        assertTrue(AppTestSupport.waitFor(() -> carol.device.messages("117").size() == 2, 10000));
        List<String> names = new ArrayList<>();
        for (JSONArray name : carol.device.messages("117")) {
            names.add(RemoteDevice.value(name, "sync_who") + " " + RemoteDevice.value(name, "sync_name"));
        }
        assertTrue(names.contains(carol.device.appAddress + " ALICE"));
        assertTrue(names.contains(bob.device.address + " BOB"));
    }
}
