/*
 * Runs a game in which the app holds the turn with chosen hand cards, built by
 * TableSupport.appTurn, and checks each table control by its visible effect and by what Bob's
 * device receives. Tapping a card only previews it, while swiping it up plays it, which fills the
 * deck history and, for a Birthday, shows a sign button. tearDown resets shared static state
 * between tests.
 */
package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.TableSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game table's own controls: zoom, the deck history in the drawer, the sign tooltips and the
 * vibration switch.
 */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    @After
    public void tearDown() {
        // stopApp destroys the activity, cancels the game timers several times over and resets
        // Constant's statics; Robolectric keeps static fields, so without this one game's timers
        // and flags would run into the next test.
        AppTestSupport.stopApp();
    }

    @Test
    public void tappingACardZoomsIt() throws Exception {
        // 36 is a Sly Deal.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {36});

        // A tap, unlike a swipe, should only preview the card.
        TableSupport.tap(TableSupport.handCard(36));

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View zoomed = ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertTrue(zoomed instanceof ImageView);
        // The zoomed image is laid out taller than the hand card's measured height, which is what
        // makes it a zoom.
        assertTrue(zoomed.getLayoutParams().height > TableSupport.handCard(36).getHeight());
        assertTrue(TableSupport.keys(1, 3).contains(36));

        // Clicking the popup's content dismisses it; idle lets the dismissal run on the main
        // looper.
        popup.getContentView().performClick();
        AppTestSupport.idle();
        assertFalse(popup.isShowing());
        assertTrue(TableSupport.keys(1, 3).contains(36));
        // Option 100 still has action key 3, the card is still in the hand at (1,3), and Bob got
        // no 102, 103 or 104 message, so the tap played nothing.
        assertEquals(3, Constant.gameMethod.getTurnAction(100).getActionKey());
        assertTrue(bob.device.messages("102").isEmpty() && bob.device.messages("103").isEmpty()
                && bob.device.messages("104").isEmpty());
    }

    @Test
    public void discardPileOpensTheDeckHistory() throws Exception {
        // 21 is a Pass Go.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {21});

        // Swiping up plays the card; Bob receives the play as a 103 message that contains the card
        // key.
        TableSupport.swipeUp(TableSupport.handCard(21));
        JSONArray played = bob.device.await("103", 20000);
        assertTrue(played.toString().contains("21"));
        // Waits until the card lies at (0,2) and the in-progress preference is cleared, so the
        // drawer is not opened while the play is still running.
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(0, 2).contains(21)
                && !SaveSharedPreference.getPrefInProgress(TableSupport.activity), 20000));

        Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);
        AppTestSupport.idle();
        // Clicking the second deck frame in the drawer opens the deck-history dialog.
        Constant.monopolyTableScreen.getDrawer().findViewById(R.id.drawer_deck_frame2).performClick();
        AppTestSupport.idle();

        Dialog history = ShadowDialog.getLatestDialog();
        assertTrue(history.isShowing());
        assertEquals(TableSupport.activity.getString(R.string.deckhistory),
                ((TextView) history.findViewById(R.id.text1)).getText().toString());
        GridView grid = history.findViewById(R.id.gridview);
        // Only one card has been played in this game, so the history grid holds exactly one entry,
        // card 21.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(21, grid.getAdapter().getItem(0));
    }

    @Test
    public void signButtonShowsWhoIsAwaited() throws Exception {
        // 33 is a Birthday: Bob is asked for 2M.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {33});
        View sign = TableSupport.activity.findViewById(R.id.player2_btn_sign);
        // The sign button stays hidden while nothing is awaited from Bob.
        assertEquals(View.GONE, sign.getVisibility());

        TableSupport.swipeUp(TableSupport.handCard(33));
        JSONArray asked = bob.device.await("103", 20000);
        assertEquals("2", RemoteDevice.value(asked, "sync_amt"));
        // The sign button appears only after the play has gone through, so the test waits for it
        // for up to 10 s.
        assertTrue(AppTestSupport.waitFor(() -> sign.getVisibility() == View.VISIBLE, 10000));
        assertTrue(TableSupport.keys(0, 2).contains(33));

        sign.performClick();
        AppTestSupport.idle();

        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // The tooltip names the awaited player in upper case together with the card that is
        // awaiting approval.
        assertEquals("Waiting BOB to approve your Birthday action card",
                ((TextView) tip.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void vibrationButtonTogglesTheSetting() throws Exception {
        // Empty arrays give a plain turn, because no particular card is needed to test the
        // vibration button.
        TableSupport.appTurn(new int[] {}, new int[] {});
        View button = TableSupport.activity.findViewById(R.id.vibration_button);
        // The setting is read first, so the test holds whichever way the preference starts.
        boolean before = SaveSharedPreference.getPrefTurnVibrator(TableSupport.activity);

        button.performClick();
        assertEquals(!before, SaveSharedPreference.getPrefTurnVibrator(TableSupport.activity));
        // The toast and the background follow the new value: turning vibration off shows
        // "Vibration is OFF" and button_red_disabled.
        assertEquals(before ? "Vibration is OFF" : "Vibration is ON", ShadowToast.getTextOfLatestToast());
        assertEquals(before ? R.drawable.button_red_disabled : R.drawable.button_announcement,
                shadowOf(button.getBackground()).getCreatedFromResId());

        // A second click restores both the preference and the original drawable.
        button.performClick();
        assertEquals(before, SaveSharedPreference.getPrefTurnVibrator(TableSupport.activity));
        assertEquals(before ? R.drawable.button_announcement : R.drawable.button_red_disabled,
                shadowOf(button.getBackground()).getCreatedFromResId());
    }
}
