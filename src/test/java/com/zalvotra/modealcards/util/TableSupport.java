package com.zalvotra.modealcards.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.SavedNameService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;

/**
 * A running two-player Internet game in which the test's device is the host and chose the deck:
 * the app, seated second, is dealt the given cards and it is its turn.
 */
public class TableSupport {

    /** Deck positions of the app's five dealt cards, then of the two it draws on its first turn. */
    public static final int[] APP_CARDS = {104, 102, 100, 98, 96, 93, 92};
    /** Deck positions of the host's five dealt cards, then of the two it draws first. */
    public static final int[] HOST_CARDS = {105, 103, 101, 99, 97, 95, 94};

    public static MainActivity activity;

    public static MainActivity startSignedIn() {
        activity = AppTestSupport.startApp().get();
        AppTestSupport.idle();
        SavedNameService.insertPlayer(new SavedNameBean(Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient), "Alice", 0, 0, 0));
        activity.findViewById(R.id.internet).performClick();
        AppTestSupport.idle();
        return activity;
    }

    /**
     * The signed-in app invites the given devices through the player picker; they accept and send
     * their names, and the waiting room returns OK, which starts the host's save-record check.
     */
    public static void invite(InternetRemote... guests) throws Exception {
        activity.findViewById(R.id.button_invite_players).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, picker.requestCode);
        ArrayList<String> invited = new ArrayList<>();
        for (InternetRemote guest : guests) {
            invited.add(guest.client.getPlayerId());
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, invited));
        AppTestSupport.idle();
        ShadowActivity.IntentForResult waitingRoom = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10002, waitingRoom.requestCode);
        for (InternetRemote guest : guests) {
            assertNotNull(guest.invitation);
            guest.acceptInvitation();
            AppTestSupport.idle();
            guest.device.sendName();
            AppTestSupport.idle();
        }
        shadowOf(activity).receiveResult(waitingRoom.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.idle();
    }

    /**
     * Starts the app, lets Bob invite it and deal the game with the given cards at the given deck
     * positions (APP_CARDS, HOST_CARDS or any other), then plays Bob's first turn (draw two, pass).
     * Returns Bob once the app holds the turn and has drawn.
     */
    public static InternetRemote appTurn(int[] positions, int[] keys) throws Exception {
        return appTurn(positions, keys, null);
    }

    /** What Bob does during his first turn, after drawing and before passing to the app. */
    public interface BobTurn {
        void play(RemoteDevice bob) throws Exception;
    }

    /** As appTurn(positions, keys), Bob also playing the given moves during his first turn. */
    public static InternetRemote appTurn(int[] positions, int[] keys, BobTurn bobTurn) throws Exception {
        startSignedIn();
        InternetRemote bob = new InternetRemote("g20000000002", "Bob");
        AppTestSupport.idle();
        bob.createRoom(GoogleApiClient.DEFAULT_PLAYER_ID);
        AppTestSupport.idle();
        activity.findViewById(R.id.button_accept_popup_invitation).performClick();
        AppTestSupport.idle();
        bob.device.sendName();
        AppTestSupport.idle();
        bob.device.hostNewGame("g20000000002", RemoteDevice.deckWith(106, positions, keys));
        assertTrue(AppTestSupport.waitFor(() -> bob.device.address.equals(AppTestSupport.turnHolder()), 20000));
        bob.device.draw(95, 94);
        if (bobTurn != null) {
            assertTrue(AppTestSupport.waitFor(() -> keys(2, 3).size() == 7, 10000));
            bobTurn.play(bob.device);
            AppTestSupport.waitFor(() -> false, 2000);
        }
        backToApp(bob);
        return bob;
    }

    /** Bob passes the turn back; returns once the app has drawn for its turn. */
    public static void backToApp(InternetRemote bob) throws Exception {
        int draws = bob.device.messages("106").size();
        bob.device.passTo(2);
        assertTrue("the app did not take its next turn", AppTestSupport.waitFor(() -> Constant.monopolyTableScreen.isYourTurn()
                && bob.device.messages("106").size() > draws
                && !SaveSharedPreference.getPrefInProgress(activity), 40000));
        AppTestSupport.settle();
    }

    public static List<Integer> keys(int position, int playerType) {
        List<Integer> keys = new ArrayList<>();
        for (PlayerCardBean card : PlayerCardService.findPlayerCard(position, playerType)) {
            keys.add(card.getCardKey());
        }
        return keys;
    }

    /** The view of the app's hand card with the given key. */
    public static View handCard(int key) {
        PlayerCardBean card = null;
        for (PlayerCardBean c : PlayerCardService.findPlayerCard(1, 3)) {
            if (c.getCardKey() == key) {
                card = c;
            }
        }
        assertTrue("card " + key + " is not in the hand", card != null);
        View view = activity.findViewById(R.id.player1_hand_frame).findViewWithTag(card.getNumber());
        assertTrue("no view for card " + key, view != null);
        return view;
    }

    public static void swipeUp(View view) {
        swipe(view, 0, -300);
    }

    public static void swipeLeft(View view) {
        swipe(view, -300, 0);
    }

    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppTestSupport.idle();
    }

    /** A quick drag of the given length, as a finger's fling. */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 400, y = 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppTestSupport.idle();
    }

    static ViewGroup frame(int id) {
        return (ViewGroup) activity.findViewById(id);
    }
}
