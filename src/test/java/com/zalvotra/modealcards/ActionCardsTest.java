package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Action cards the app plays on its turn: Pass Go, Debt Collector, Birthday, House and Hotel.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionCardsTest {

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    @Test
    public void passGoDrawsTwoCards() throws Exception {
        // Pass Go 21 and six notes; the next two cards of the deck are light blue 70 and 71.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 98, 96, 93, 92, 91, 90},
                new int[] {21, 1, 2, 3, 4, 5, 6, 70, 71});
        TableSupport.swipeUp(TableSupport.handCard(21));

        JSONArray discard = bob.device.await("103", 20000);
        assertTrue(CardPlay.field(discard, "sync_deck2").matches("\\[\\[21,\\d+]]"));
        // The two cards under the top of the deck, drawn after the discard.
        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("106").stream()
                .anyMatch(m -> "[[70,91],[71,90]]".equals(CardPlay.field(m, "sync_hand"))), 20000));
        CardPlay.settle();
        assertEquals(8, TableSupport.keys(1, 3).size());
        assertTrue(TableSupport.keys(1, 3).containsAll(Arrays.asList(70, 71)));
        assertFalse(TableSupport.keys(1, 3).contains(21));
        assertEquals(Arrays.asList(21), TableSupport.keys(0, 2));
        assertEquals(2, Constant.gameMethod.getTurnAction(100).getActionKey());
    }

    @Test
    public void debtCollectorTakesFiveFromBob() throws Exception {
        // The app: Debt Collector 39 and six Pass Go; Bob: a 5M note 18.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 98, 96, 93, 92, 105},
                new int[] {39, 21, 22, 23, 24, 25, 26, 18});
        CardPlay.pass(bob);
        // Bob banks his 5M and passes back.
        bob.device.send(RemoteDevice.message("104", "sync_who", bob.device.address, "sync_key", 18, "sync_idx", 0,
                "sync_is_hand", true, "sync_c_act", "2"), 1, null);
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 4).contains(18), 20000));
        TableSupport.backToApp(bob);

        // With one opponent the card goes straight to Bob.
        TableSupport.swipeUp(TableSupport.handCard(39));
        JSONArray debt = bob.device.await("103", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(debt, "sync_pay_to"));
        assertEquals(bob.device.address, RemoteDevice.value(debt, "sync_who_pay"));
        assertEquals("5", RemoteDevice.value(debt, "sync_amt"));
        assertEquals("5", RemoteDevice.value(debt, "sync_act_event"));
        assertTrue(CardPlay.field(debt, "sync_deck2").matches("\\[\\[39,\\d+]]"));

        // Bob pays with his 5M note, as the payer's AsyncTaskRunner 107 sends it.
        bob.device.send(RemoteDevice.message("107", "sync_who", bob.device.address, "sync_pay_money", "[[18,0,0]]",
                "sync_pay_to", bob.device.appAddress), 0, "PAY_1_" + CardPlay.seqOf(bob, "103"));
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(1, 4).contains(18), 20000));
        assertTrue(TableSupport.keys(2, 4).isEmpty());
        assertEquals(5, PlayerCardService.findTotalMoneyValue(1));
        assertTrue(TableSupport.keys(0, 2).contains(39));
        assertFalse(TableSupport.keys(1, 3).contains(39));
        assertTrue(AppTestSupport.toastShown("BOB paid you 5M"));
    }

    @Test
    public void birthdayTakesAPropertyFromBob() throws Exception {
        // The app: Birthday 33 and six Pass Go; Bob: brown 68.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 98, 96, 93, 92, 105},
                new int[] {33, 21, 22, 23, 24, 25, 26, 68});
        CardPlay.pass(bob);
        // Bob lays his brown and passes back.
        bob.device.send(RemoteDevice.message("102", "sync_who", bob.device.address, "sync_idx", 0, "sync_key", 68,
                "sync_slct_key", 1, "sync_is_hand", true, "sync_c_act", "2"), 1, null);
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 5).contains(68), 20000));
        TableSupport.backToApp(bob);

        TableSupport.swipeUp(TableSupport.handCard(33));
        JSONArray birthday = bob.device.await("103", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(birthday, "sync_pay_to"));
        assertEquals("ALL", RemoteDevice.value(birthday, "sync_who_pay"));
        assertEquals("2", RemoteDevice.value(birthday, "sync_amt"));
        assertEquals("3", RemoteDevice.value(birthday, "sync_act_event"));

        // Bob owns only the 1M brown, so he pays with it.
        bob.device.send(RemoteDevice.message("107", "sync_who", bob.device.address, "sync_pay_money", "[[68,0,1]]",
                "sync_pay_to", bob.device.appAddress), 0, "PAY_1_" + CardPlay.seqOf(bob, "103"));
        JSONArray taken = bob.device.await("113", 20000);
        assertEquals("[68]", CardPlay.field(taken, "sync_prop_loop"));
        assertEquals(bob.device.appAddress, RemoteDevice.value(taken, "sync_who"));
        assertEquals(Arrays.asList(68), TableSupport.keys(1, 5));
        assertTrue(TableSupport.keys(2, 5).isEmpty());
        assertTrue(TableSupport.keys(0, 2).contains(33));
    }

    @Test
    public void houseAndHotelGoOnAFullSetAndRaiseItsRent() throws Exception {
        // House 42, brown 68 and 69, Hotel 51, the light blue / brown rent 61 and two notes.
        InternetRemote bob = TableSupport.appTurn(TableSupport.APP_CARDS, new int[] {42, 68, 69, 51, 61, 1, 2});
        // No full set yet: the house is refused and no move is spent.
        TableSupport.swipeUp(TableSupport.handCard(42));
        assertTrue(CardPlay.text(R.id.textMessage).contains("House action card can only be used if the is full set"));
        CardPlay.click(R.id.positiveButton);
        assertEquals(3, Constant.gameMethod.getTurnAction(100).getActionKey());

        for (int key : new int[] {68, 69}) {
            TableSupport.swipeUp(TableSupport.handCard(key));
            CardPlay.settle();
        }
        // A full set without a house: the hotel is refused.
        TableSupport.swipeUp(TableSupport.handCard(51));
        assertTrue(CardPlay.text(R.id.textMessage).contains("Hotel action card can only be used if the is full set of property with house"));
        CardPlay.click(R.id.positiveButton);
        TableSupport.swipeUp(TableSupport.handCard(42));
        CardPlay.settle();
        JSONArray house = bob.device.await("101", 20000);
        assertEquals("42", RemoteDevice.value(house, "sync_key"));
        assertEquals(Arrays.asList(68, 69, 42), TableSupport.keys(1, 5));
        assertEquals(5, PlayerCardService.findPropertyRentCharge(1, 0));
        CardPlay.turnRound(bob);

        TableSupport.swipeUp(TableSupport.handCard(51));
        CardPlay.settle();
        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("101").stream()
                .anyMatch(m -> "51".equals(CardPlay.value(m, "sync_key"))), 20000));
        assertTrue(TableSupport.keys(1, 5).containsAll(Arrays.asList(68, 69, 42, 51)));
        // Brown's 2M, 3M for the house and 4M for the hotel.
        TableSupport.swipeUp(TableSupport.handCard(61));
        JSONArray rent = bob.device.await("103", 20000);
        assertEquals("9", RemoteDevice.value(rent, "sync_amt"));
    }
}
