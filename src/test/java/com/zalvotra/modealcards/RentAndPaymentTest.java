package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rent charged by the app, and payments between the app and Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class RentAndPaymentTest {

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    @Test
    public void rentOnTheChosenSetWithDoubleRent() throws Exception {
        // Brown 68 and 69 (a full set of two), light blue 70, the light blue / brown rent 61,
        // Double Rent 31, and two 1M notes.
        InternetRemote bob = TableSupport.appTurn(TableSupport.APP_CARDS, new int[] {68, 69, 70, 61, 31, 1, 2});
        for (int key : new int[] {68, 69, 70}) {
            TableSupport.swipeUp(TableSupport.handCard(key));
            CardPlay.settle();
        }
        CardPlay.turnRound(bob);

        TableSupport.swipeUp(TableSupport.handCard(61));
        // Both sets match the rent card: the full brown set charges 2M, one light blue 1M.
        assertEquals("Choose Property to Charge Rent", CardPlay.text(R.id.text1));
        List<View> sets = CardPlay.cells();
        assertEquals(2, sets.size());
        View brown = null;
        for (View set : sets) {
            String rent = ((TextView) set.findViewById(R.id.categoryText)).getText().toString();
            assertTrue(rent, rent.equals("2M") || rent.equals("1M"));
            if (rent.equals("2M")) {
                brown = set;
            }
        }
        CardPlay.tap(brown);
        // The Double Rent offer, then the confirmation.
        assertTrue(CardPlay.text(R.id.textToShow).contains("Do you want to double the rent?"));
        CardPlay.click(R.id.positiveButton);
        assertTrue(CardPlay.text(R.id.textToShow), CardPlay.text(R.id.textToShow).contains("You double the rent to 4M"));
        CardPlay.click(R.id.positiveButton);

        JSONArray rent = bob.device.await("103", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(rent, "sync_pay_to"));
        assertEquals("2", RemoteDevice.value(rent, "sync_amt"));
        assertEquals("11", RemoteDevice.value(rent, "sync_act_event"));
        assertEquals("ALL", RemoteDevice.value(rent, "sync_who_pay"));
        // The app's Gson writes these lists pretty-printed.
        assertTrue(CardPlay.field(rent, "sync_deck2").matches("\\[\\[61,\\d+],\\[31,\\d+]]"));
        assertEquals("[68,69]", CardPlay.field(rent, "sync_c_to1"));
        assertEquals("[31]", CardPlay.field(rent, "sync_c_to2"));
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(0, 2).containsAll(Arrays.asList(61, 31)), 10000));
        assertFalse(TableSupport.keys(1, 3).contains(61));
        assertFalse(TableSupport.keys(1, 3).contains(31));
        assertTrue(TableSupport.keys(1, 5).containsAll(Arrays.asList(68, 69, 70)));
        // Rent and Double Rent took two of the three moves.
        assertEquals(1, Constant.gameMethod.getTurnAction(100).getActionKey());
    }

    @Test
    public void multiColourRentChargesTheOneOpponent() throws Exception {
        // Brown 68 and the multi-colour rent 65.
        InternetRemote bob = TableSupport.appTurn(TableSupport.APP_CARDS, new int[] {68, 65, 21, 22, 23, 24, 25});
        TableSupport.swipeUp(TableSupport.handCard(68));
        CardPlay.settle();

        // With one opponent and one set there is nothing to choose: Bob is charged 1M for it.
        TableSupport.swipeUp(TableSupport.handCard(65));
        JSONArray rent = bob.device.await("103", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(rent, "sync_pay_to"));
        assertEquals(bob.device.address, RemoteDevice.value(rent, "sync_who_pay"));
        assertEquals("1", RemoteDevice.value(rent, "sync_amt"));
        assertEquals("12", RemoteDevice.value(rent, "sync_act_event"));
        assertTrue(CardPlay.field(rent, "sync_deck2").matches("\\[\\[65,\\d+]]"));
        assertEquals("[68]", CardPlay.field(rent, "sync_c_to1"));
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(0, 2).contains(65), 10000));
        assertFalse(TableSupport.keys(1, 3).contains(65));
        assertEquals(Arrays.asList(68), TableSupport.keys(1, 5));
    }

    @Test
    public void appPaysADebtWithBankMoneyAndAProperty() throws Exception {
        // The app: a 2M note (10), brown 68 and five Pass Go; Bob: Debt Collector 39.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 98, 96, 93, 92, 105},
                new int[] {10, 68, 21, 22, 23, 24, 25, 39});
        TableSupport.swipeLeft(TableSupport.handCard(10));
        CardPlay.settle();
        TableSupport.swipeUp(TableSupport.handCard(68));
        CardPlay.settle();
        CardPlay.pass(bob);

        // Bob asks the app for 5M; it owns 3M, so it must give all of it.
        CardPlay.bobDiscards(bob, 39, "sync_pay_to", bob.device.address, "sync_amt", 5,
                "sync_act_event", 5, "sync_who_pay", bob.device.appAddress);
        assertTrue(AppTestSupport.waitFor(() -> Constant.gameMethod.checkAction(105) == 105, 20000));
        assertTrue(TableSupport.keys(0, 2).contains(39));

        // The property first (not enough yet), then the bank's 2M note; then confirm the 3M.
        payWithTheOnlyCard(R.id.player1_prop_frame, "Total of your property value: 1M");
        payWithTheOnlyCard(R.id.player1_money, "Your Money: 2M");
        assertEquals("Your total asset value: 3M", ((TextView) CardPlay.popup().findViewById(R.id.text1)).getText().toString());
        CardPlay.popup().findViewById(R.id.positiveButton).performClick();

        JSONArray payment = bob.device.await("107", 20000);
        assertEquals(bob.device.address, RemoteDevice.value(payment, "sync_pay_to"));
        assertTrue(CardPlay.field(payment, "sync_pay_money").matches("\\[\\[10,\\d+,0],\\[68,\\d+,1]]"));
        assertTrue(TableSupport.keys(1, 4).isEmpty());
        assertEquals(Arrays.asList(10), TableSupport.keys(2, 4));
        assertEquals(0, PlayerCardService.findTotalMoneyValue(1));
        // Bob takes the property onto his table, as the payee's AsyncTaskRunner 113 does.
        bob.device.send(RemoteDevice.message("113", "sync_who", bob.device.address, "sync_prop_loop", "[68]",
                "sync_c_act", "2"), 1, null);
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 5).contains(68), 20000));
        assertTrue(TableSupport.keys(1, 5).isEmpty());
    }

    @Test
    public void appWithNothingPaysNothing() throws Exception {
        // The app holds only Pass Go; Bob: Birthday 33.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 98, 96, 93, 92, 105},
                new int[] {21, 22, 23, 24, 25, 26, 27, 33});
        CardPlay.pass(bob);

        CardPlay.bobDiscards(bob, 33, "sync_pay_to", bob.device.address, "sync_amt", 2,
                "sync_act_event", 3, "sync_who_pay", "ALL");
        JSONArray payment = bob.device.await("107", 20000);
        assertEquals(bob.device.address, RemoteDevice.value(payment, "sync_pay_to"));
        assertEquals(null, RemoteDevice.value(payment, "sync_pay_money"));
        assertEquals(Arrays.asList("It's BOB's Birthday"), CardPlay.animatedToasts());
        assertTrue(AppTestSupport.toastShown("Pass payment! No Money and Property available!"));
        assertTrue(TableSupport.keys(0, 2).contains(33));
        assertEquals(7, TableSupport.keys(1, 3).size());
        assertTrue(TableSupport.keys(1, 4).isEmpty());
        assertTrue(TableSupport.keys(1, 5).isEmpty());
    }

    @Test
    public void anIdleAppPaysTheDebtFromItsBankByItself() throws Exception {
        // The app banks a 2M (7) and a 4M note (15); Bob: Debt Collector 39.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 98, 96, 93, 92, 105},
                new int[] {7, 15, 21, 22, 23, 24, 25, 39});
        TableSupport.swipeLeft(TableSupport.handCard(7));
        CardPlay.settle();
        TableSupport.swipeLeft(TableSupport.handCard(15));
        CardPlay.settle();
        CardPlay.pass(bob);

        CardPlay.bobDiscards(bob, 39, "sync_pay_to", bob.device.address, "sync_amt", 5,
                "sync_act_event", 5, "sync_who_pay", bob.device.appAddress);
        assertTrue(AppTestSupport.waitFor(() -> Constant.gameMethod.checkAction(105) == 105, 20000));
        // The idle watchdog's warning and then its countdown, run at once rather than waited for.
        TimerTask warning = Constant.monopolyTableScreen.getCheckIdleTimerTask();
        warning.run();
        assertTrue(AppTestSupport.waitFor(() -> Constant.monopolyTableScreen.getCheckIdleTimerTask() != warning, 20000));
        Constant.monopolyTableScreen.getCheckIdleTimerTask().run();

        // Neither note alone covers the 5M, so both are paid.
        JSONArray payment = bob.device.await("107", 20000);
        String paid = CardPlay.field(payment, "sync_pay_money");
        assertTrue(paid, paid.matches("\\[\\[7,\\d+,0],\\[15,\\d+,0]]"));
    }

    /** Taps a table area of the app's to pay from it, ticks its one card in the popup and presses OK. */
    private static void payWithTheOnlyCard(int areaId, String title) {
        CardPlay.tap(CardPlay.firstCard(areaId));
        assertEquals(title, ((TextView) CardPlay.popup().findViewById(R.id.text1)).getText().toString());
        List<View> cards = CardPlay.cells(CardPlay.popup());
        assertEquals(1, cards.size());
        CardPlay.tap(cards.get(0).findViewById(R.id.chkBox));
        CardPlay.popup().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.idle();
    }
}
