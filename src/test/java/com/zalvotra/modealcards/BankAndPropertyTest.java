/*
 * Robolectric tests that play cards from the app's hand on its turn against a simulated remote
 * device. Each one checks the app's own card lists through PlayerCardService and TableSupport, and
 * the sync message the remote receives. In TableSupport.keys, player 1 is the app and 2 the
 * remote; as the assertions show, area 3 is the hand, 4 the bank and 5 the table. The turn action
 * key counts plays left: it starts at 3 and drops after each one.
 */
package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cards played from the hand to the bank and to the table, with the other player seeing them.
 */
@RunWith(RobolectricTestRunner.class)
public class BankAndPropertyTest {

    /**
     * Stops the app after each test so that the static Constant state does not carry into the next
     * test.
     */
    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    @Test
    public void swipeLeftBanksAMoneyCard() throws Exception {
        // 10 is a 2M money card.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {10});

        TableSupport.swipeLeft(TableSupport.handCard(10));

        // Blocks for up to 20 seconds until the remote has a 104 message and returns it.
        JSONArray banked = bob.device.await("104", 20000);
        assertEquals("10", RemoteDevice.value(banked, "sync_key"));
        assertTrue(TableSupport.keys(1, 4).contains(10));
        // The bank total equals the one 2M note just banked.
        assertEquals(2, PlayerCardService.findTotalMoneyValue(1));
    }

    @Test
    public void swipeLeftAsksBeforeBankingAnotherCard() throws Exception {
        // 36 is a Sly Deal, worth 3M.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {36});

        TableSupport.swipeLeft(TableSupport.handCard(36));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppTestSupport.allText(dialog.getWindow().getDecorView()).contains("Are you sure to put this card to bank?"));
        // Nothing is sent and the card stays in the hand until the dialog is confirmed.
        assertTrue(bob.device.messages("104").isEmpty());
        assertTrue(TableSupport.keys(1, 3).contains(36));

        dialog.findViewById(R.id.positiveButton).performClick();

        JSONArray banked = bob.device.await("104", 20000);
        assertEquals("36", RemoteDevice.value(banked, "sync_key"));
        assertTrue(TableSupport.keys(1, 4).contains(36));
        assertFalse(TableSupport.keys(1, 3).contains(36));
        // The bank now holds only this card, counted at its 3M value.
        assertEquals(3, PlayerCardService.findTotalMoneyValue(1));
    }

    @Test
    public void swipeLeftRefusesTheMultiColourWildcard() throws Exception {
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {105});

        TableSupport.swipeLeft(TableSupport.handCard(105));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppTestSupport.allText(dialog.getWindow().getDecorView()).contains("not allowed to put into bank"));
        // The wait is expected to time out: for 3 seconds no 104 message reaches the remote.
        assertFalse(AppTestSupport.waitFor(() -> !bob.device.messages("104").isEmpty(), 3000));
        assertTrue(TableSupport.keys(1, 3).contains(105));
        assertTrue(TableSupport.keys(1, 4).isEmpty());
        // Still 3, so the refused swipe used none of the turn's plays.
        assertEquals(3, Constant.gameMethod.getTurnAction(100).getActionKey());
    }

    @Test
    public void swipeUpLaysAProperty() throws Exception {
        // 85 is a red property.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {85});

        TableSupport.swipeUp(TableSupport.handCard(85));

        JSONArray laid = bob.device.await("102", 20000);
        assertEquals("85", RemoteDevice.value(laid, "sync_key"));
        assertEquals("7", RemoteDevice.value(laid, "sync_slct_key"));
        assertEquals("true", RemoteDevice.value(laid, "sync_is_hand"));
        assertTrue(TableSupport.keys(1, 5).contains(85));
        assertFalse(TableSupport.keys(1, 3).contains(85));
        // Laying one property used one of the three plays.
        assertEquals(2, Constant.gameMethod.getTurnAction(100).getActionKey());
    }

    @Test
    public void twoColourWildcardTurnsInTheHandAndOnTheTable() throws Exception {
        // 99 is the light blue / brown wildcard, upright light blue (2), turned brown (1).
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {99});
        assertEquals(2, PlayerCardService.findPlayerCard(99, 1, 3).getCardSelectedKey());

        TableSupport.tap(TableSupport.handCard(99));
        // Turning the zoomed card switches its colour from 2 to 1 while it is still in the hand.
        rotate(popupCard());
        assertEquals(1, PlayerCardService.findPlayerCard(99, 1, 3).getCardSelectedKey());

        TableSupport.swipeUp(TableSupport.handCard(99));
        JSONArray laid = bob.device.await("102", 20000);
        assertEquals("1", RemoteDevice.value(laid, "sync_slct_key"));
        assertTrue(TableSupport.keys(1, 5).contains(99));
        // Waits until the app no longer marks a play in progress before the laid card is touched
        // again.
        assertTrue(AppTestSupport.waitFor(() -> !SaveSharedPreference.getPrefInProgress(TableSupport.activity), 10000));

        // The first child of the first property column is the wildcard just laid, the only card on
        // the app's table.
        ViewGroup column = (ViewGroup) Constant.monopolyTableScreen.getP1PropertyLayout().getChildAt(0);
        column.getChildAt(0).performClick();
        AppTestSupport.idle();
        rotate(popupCard());

        // The app may send a message again before Bob's acknowledgement arrives, so the turn is
        // looked for by its content rather than by the number of 102 messages.
        assertTrue(AppTestSupport.waitFor(() -> fromTable(bob.device) != null, 20000));
        // Fetches again the message the wait above has just found.
        JSONArray turned = fromTable(bob.device);
        assertEquals("99", RemoteDevice.value(turned, "sync_key"));
        assertEquals("2", RemoteDevice.value(turned, "sync_slct_key"));
        assertEquals("false", RemoteDevice.value(turned, "sync_is_hand"));
        // The second turn, made on the table, brings the wildcard back to colour 2.
        assertEquals(2, PlayerCardService.findPlayerCard(99, 1, 5).getCardSelectedKey());
    }

    @Test
    public void multiColourWildcardAsksForItsSet() throws Exception {
        // Bob is dealt two browns (68, 69: a full set) and a multi-colour wildcard (105); the app
        // a light blue (70) and the other multi-colour wildcard (106).
        InternetRemote bob = TableSupport.appTurn(new int[] {105, 103, 101, 104, 102},
                new int[] {68, 69, 105, 70, 106}, device -> {
            // The remote lays both browns and then offers its multi-colour wildcard to that full
            // set, all inside the callback given to appTurn.
            device.send(RemoteDevice.message("102", "sync_who", device.address, "sync_idx", 0, "sync_key", 68,
                    "sync_slct_key", 1, "sync_is_hand", true, "sync_c_act", "2"), 1, null);
            assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 5).contains(68), 10000));
            device.send(RemoteDevice.message("102", "sync_who", device.address, "sync_idx", 0, "sync_key", 69,
                    "sync_slct_key", 1, "sync_is_hand", true, "sync_c_act", "1"), 1, null);
            assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 5).contains(69), 10000));
            int brown = PlayerCardService.findPlayerCard(68, 2, 5).getPropertyPosition();
            assertTrue(PlayerCardService.findPropertyIsFullSet(2, brown));
            // A multi-colour wildcard may not join a full set.
            device.send(RemoteDevice.message("101", "sync_who", device.address, "sync_key", 105, "sync_idx", 0,
                    "sync_prop_pos", brown, "sync_is_hand", true, "sync_c_act", "0"), 1, null);
        });
        // The refused wildcard is still in the remote's hand, and its table holds only the two
        // browns.
        assertTrue(TableSupport.keys(2, 3).contains(105));
        assertEquals(2, TableSupport.keys(2, 5).size());

        TableSupport.swipeUp(TableSupport.handCard(70));
        bob.device.await("102", 20000);
        assertTrue(AppTestSupport.waitFor(() -> !SaveSharedPreference.getPrefInProgress(TableSupport.activity), 10000));
        // The light blue set is where the wildcard is expected to go, since the app's table has no
        // other set.
        int lightBlue = PlayerCardService.findPlayerCard(70, 1, 5).getPropertyPosition();

        TableSupport.swipeUp(TableSupport.handCard(106));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(AppTestSupport.allText(popup.getWindow().getDecorView()).contains("Choose Property For Property Wildcard"));
        GridView grid = popup.findViewById(R.id.gridview);
        // The chooser offers one set, the light blue.
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the view built for entry 0 picks that set, as a tap would.
        grid.getAdapter().getView(0, null, grid).performClick();

        JSONArray joined = bob.device.await("101", 20000);
        assertEquals("106", RemoteDevice.value(joined, "sync_key"));
        assertEquals(String.valueOf(lightBlue), RemoteDevice.value(joined, "sync_prop_pos"));
        PlayerCardBean wild = PlayerCardService.findPlayerCard(106, 1, 5);
        assertNotNull(wild);
        assertEquals(lightBlue, wild.getPropertyPosition());
        assertEquals(2, wild.getCardSelectedKey());
        // The wildcard has left the app's hand once it joins the set.
        assertNull(PlayerCardService.findPlayerCard(106, 1, 3));
    }

    /** The 102 message Bob received for a card moved on the app's table, not from its hand. */
    private static JSONArray fromTable(RemoteDevice device) throws Exception {
        // Returns the first 102 message marked as not from the hand, or null, so the caller can
        // poll until one arrives.
        for (JSONArray message : device.messages("102")) {
            if ("false".equals(RemoteDevice.value(message, "sync_is_hand"))) {
                return message;
            }
        }
        return null;
    }

    /** The card view in the zoom popup that is showing. */
    private static View popupCard() {
        // Fails here, and not at the cast below, when no zoom popup is open.
        assertTrue(Constant.monopolyTableScreen.getPopupWindow().isShowing());
        // The card view is the popup view's first child.
        return ((ViewGroup) Constant.monopolyTableScreen.getPopupView()).getChildAt(0);
    }

    /** A two-finger turn of 90 degrees on the view. */
    private static void rotate(View view) {
        // One timestamp serves as the down time of every event in the gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index shifted into the action marks the second finger, pointer 1, going down
        // at (300,100).
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
        // The second finger moves to (100,300), so the line from the first finger turns from
        // pointing right to pointing down, a quarter turn.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        // The second finger lifts first, and then ACTION_UP ends the gesture with only pointer 0
        // left.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 300));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 100, 100));
        AppTestSupport.idle();
    }

    private static MotionEvent event(long t, int action, float... xy) {
        // Coordinates come in x,y pairs, so four floats make two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The gesture's time is the down time, and the event time is now. Meta and button states
        // are 0, precision is 1 on both axes, and device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
