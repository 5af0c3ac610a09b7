package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The action cards that move properties between the app and Bob: Sly Deal, Forced Deal, Deal
 * Breaker and Just Say No, with the wildcard colour choice of a stolen two-colour wildcard.
 */
@RunWith(RobolectricTestRunner.class)
public class DealCardsTest {

    /** Bob's hand as his device numbers it: the dealt cards, then the drawn ones. */
    private final List<Integer> bobHand = new ArrayList<>();

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    @Test
    public void slyDealTakesAPropertyNotInAFullSet() throws Exception {
        // The app holds Sly Deal (36). Bob lays the full brown set (68, 69) and the light blue /
        // brown wildcard (99) as light blue.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 105, 103, 101}, new int[] {36, 68, 69, 99}, b -> {
            dealtToBob(b);
            lay(b, 68, 1, 2);
            lay(b, 69, 1, 1);
            lay(b, 99, 2, 0);
            awaitBobProperties(3);
        });
        int lightBlue = PlayerCardService.findPlayerCard(99, 2, 5).getPropertyPosition();

        TableSupport.swipeUp(TableSupport.handCard(36));

        Dialog sets = popup("Choose BOB's Property");
        assertEquals(Collections.singletonList(lightBlue), items(sets));
        clickRow(sets, lightBlue);
        confirm("Are you sure choose BOB for Sly Deal");

        JSONArray steal = bob.device.await("108", 20000);
        assertEquals("99", RemoteDevice.value(steal, "sync_key"));
        assertEquals(bob.device.address, RemoteDevice.value(steal, "sync_who_pay"));
        assertEquals(bob.device.appAddress, RemoteDevice.value(steal, "sync_who"));
        // Bob holds no Just Say No: his device gives the card up and answers "NO".
        bob.device.send(RemoteDevice.message("109", "sync_who", bob.device.address, "sync_no_val", "NO"), 1, null);

        // The stolen wildcard asks the app for its colour before Bob is told.
        assertTrue(AppTestSupport.waitFor(() -> Constant.alertChooseWildCard != null && Constant.alertChooseWildCard.isShowing(), 20000));
        assertEquals("Choose Wildcard Property", text(Constant.alertChooseWildCard, R.id.textTitle));
        assertTrue(bob.device.messages("102").isEmpty());
        Constant.alertChooseWildCard.findViewById(R.id.positiveButton).performClick();

        JSONArray moved = bob.device.await("102", 20000);
        assertEquals("99", RemoteDevice.value(moved, "sync_key"));
        assertEquals(bob.device.appAddress, RemoteDevice.value(moved, "sync_who"));
        assertEquals("2", lastValue(moved, "sync_slct_key"));
        assertEquals(Collections.singletonList(99), TableSupport.keys(1, 5));
        assertEquals(Arrays.asList(68, 69), sorted(TableSupport.keys(2, 5)));
        assertFalse(TableSupport.keys(1, 3).contains(36));
    }

    @Test
    public void forcedDealSwapsOneOfTheAppsPropertiesForOneOfBobs() throws Exception {
        // The app holds Forced Deal (45), pink (73) and orange (76). Bob lays two railroads (79,
        // 80), a set of four that is not full.
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 105, 103}, new int[] {45, 73, 76, 79, 80}, b -> {
            dealtToBob(b);
            lay(b, 79, 5, 2);
            lay(b, 80, 5, 1);
            awaitBobProperties(2);
        });

        // With nothing of its own on the table the app has nothing to give: a warning, and the
        // card stays in the hand without using a move.
        TableSupport.swipeUp(TableSupport.handCard(45));
        warning("This action card can not be used. There is no non-full set of property available!");
        assertTrue(TableSupport.keys(1, 3).contains(45));
        assertEquals(3, Constant.gameMethod.getTurnAction(100).getActionKey());

        layFromHand(bob, 73);
        layFromHand(bob, 76);
        int pink = PlayerCardService.findPlayerCard(73, 1, 5).getPropertyPosition();
        int railroad = PlayerCardService.findPlayerCard(80, 2, 5).getPropertyPosition();

        TableSupport.swipeUp(TableSupport.handCard(45));
        Dialog own = popup("Choose Your Property to Swap");
        assertEquals(2, items(own).size());
        clickRow(own, pink);
        Dialog theirs = popup("Choose BOB's Property to Swap with");
        assertEquals(Collections.singletonList(railroad), items(theirs));
        clickRow(theirs, railroad);
        Dialog card = popup("Choose BOB's Property card to Swap with");
        assertEquals(Arrays.asList(79, 80), sorted(items(card)));
        clickRow(card, 80);
        confirm("Are you sure choose BOB for Forced Deal");

        JSONArray swap = bob.device.await("110", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(swap, "sync_who"));
        assertEquals(bob.device.address, RemoteDevice.value(swap, "sync_who_pay"));
        assertEquals("73", RemoteDevice.value(swap, "sync_key"));
        assertEquals("80", RemoteDevice.value(swap, "sync_slct_key"));
        // Bob holds no Just Say No: his device takes the pink card, saying "NO" with it.
        bob.device.send(RemoteDevice.message("102", "sync_who", bob.device.address, "sync_idx", 0, "sync_key", 73,
                "sync_slct_key", 3, "sync_is_hand", false, "sync_no_val", "NO"), 1, null);

        assertTrue(AppTestSupport.waitFor(() -> !bob.device.messages("102").isEmpty()
                && "80".equals(RemoteDevice.value(last(bob.device.messages("102")), "sync_key")), 20000));
        assertEquals(bob.device.appAddress, RemoteDevice.value(last(bob.device.messages("102")), "sync_who"));
        assertEquals(Arrays.asList(76, 80), sorted(TableSupport.keys(1, 5)));
        assertEquals(Arrays.asList(73, 79), sorted(TableSupport.keys(2, 5)));
    }

    @Test
    public void dealBreakerTakesBobsFullSet() throws Exception {
        // The app holds Deal Breaker (53), Forced Deal (45) and pink (73). Bob lays nothing but
        // the full dark blue set (94, 95).
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 105, 103}, new int[] {53, 45, 73, 94, 95}, b -> {
            dealtToBob(b);
            lay(b, 94, 10, 2);
            lay(b, 95, 10, 1);
            awaitBobProperties(2);
        });
        int darkBlue = PlayerCardService.findPlayerCard(94, 2, 5).getPropertyPosition();

        // Bob has no set that is not full, so a Forced Deal finds nothing to take: a warning, and
        // the card stays in the hand without using a move.
        layFromHand(bob, 73);
        TableSupport.swipeUp(TableSupport.handCard(45));
        warning("This action card can not be used, there is no non-full set of property available in other players!");
        assertTrue(TableSupport.keys(1, 3).contains(45));
        assertEquals(2, Constant.gameMethod.getTurnAction(100).getActionKey());

        TableSupport.swipeUp(TableSupport.handCard(53));
        Dialog sets = popup("Choose BOB's Full Property Set");
        assertEquals(Collections.singletonList(darkBlue), items(sets));
        clickRow(sets, darkBlue);
        confirm("Are you sure choose BOB for Deal Breaker");

        JSONArray breaker = bob.device.await("111", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(breaker, "sync_who"));
        assertEquals(bob.device.address, RemoteDevice.value(breaker, "sync_who_pay"));
        assertEquals(String.valueOf(darkBlue), RemoteDevice.value(breaker, "sync_key"));
        // Bob holds no Just Say No: his device gives the set up and answers "NO".
        bob.device.send(RemoteDevice.message("109", "sync_who", bob.device.address, "sync_no_val", "NO"), 1, null);

        JSONArray moved = bob.device.await("112", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(moved, "sync_who"));
        assertEquals(bob.device.address, RemoteDevice.value(moved, "sync_who_pay"));
        assertEquals(String.valueOf(darkBlue), RemoteDevice.value(moved, "sync_key"));
        assertEquals(Arrays.asList(73, 94, 95), sorted(TableSupport.keys(1, 5)));
        assertTrue(TableSupport.keys(2, 5).isEmpty());
    }

    @Test
    public void justSayNoCancelsAnActionAgainstEitherPlayer() throws Exception {
        // The app holds Sly Deal (36), Just Say No (48) and pink (73). Bob holds Just Say No (50)
        // and two Sly Deals (37, 38), and lays two light blues (70, 71).
        InternetRemote bob = TableSupport.appTurn(new int[] {104, 102, 100, 105, 103, 101, 99, 97}, new int[] {36, 48, 73, 70, 71, 50, 37, 38}, b -> {
            dealtToBob(b);
            lay(b, 70, 2, 2);
            lay(b, 71, 2, 1);
            awaitBobProperties(2);
        });
        // Played on its own, a Just Say No only tells when it can be used, and stays in the hand.
        TableSupport.swipeUp(TableSupport.handCard(48));
        warning("Just say no is use any time when an action card is played againt you!");
        assertTrue(TableSupport.keys(1, 3).contains(48));
        layFromHand(bob, 73);
        int lightBlue = PlayerCardService.findPlayerCard(70, 2, 5).getPropertyPosition();

        // The app's Sly Deal on one of Bob's two light blues ...
        TableSupport.swipeUp(TableSupport.handCard(36));
        clickRow(popup("Choose BOB's Property"), lightBlue);
        Dialog card = popup("Choose BOB's Property Card");
        assertEquals(Arrays.asList(70, 71), sorted(items(card)));
        clickRow(card, 71);
        confirm("Are you sure choose BOB for Sly Deal");
        bob.device.await("108", 20000);
        // ... is answered by Bob's Just Say No, sent as useJustSayNo discards it.
        bob.device.send(RemoteDevice.message("103", "sync_who", bob.device.address, "sync_deck2", discarded(50),
                "sync_c_to1", "[71]", "sync_no_from", bob.device.address, "sync_no_val", "YES", "sync_act_event", 4), 1, null);
        assertTrue(AppTestSupport.waitFor(() -> discardPile().contains(50), 20000));
        assertTrue(AppTestSupport.toastShown("BOB use Just Say No against your Sly Deal"));
        // Time for a steal that would still go through (Bob's device waits 3 s before giving up).
        AppTestSupport.waitFor(() -> false, 4000);
        assertEquals(Arrays.asList(70, 71), sorted(TableSupport.keys(2, 5)));
        assertEquals(Collections.singletonList(73), TableSupport.keys(1, 5));
        assertTrue(bob.device.messages("102").stream().noneMatch(m -> "71".equals(CardPlay.value(m, "sync_key"))));

        // Bob's turn: his Sly Deal on the app's pink is answered by the app's Just Say No.
        TableSupport.activity.findViewById(R.id.pass_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("100").stream().anyMatch(m -> "1".equals(CardPlay.value(m, "sync_turn"))), 20000));
        bob.device.draw(91, 90);
        bob.device.send(RemoteDevice.message("103", "sync_who", bob.device.address, "sync_deck2", discarded(37),
                "sync_c_act", "2"), 1, null);
        bob.device.send(RemoteDevice.message("108", "sync_who", bob.device.address, "sync_who_pay", bob.device.appAddress,
                "sync_key", 73, "sync_c_act", "2"), 1, null);

        assertTrue("no Just Say No offer", AppTestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppTestSupport.allText(d.getWindow().getDecorView()).contains("Do you want to use just say no against it?");
        }, 20000));
        int sentBefore = bob.device.messages("103").size();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        assertTrue(AppTestSupport.waitFor(() -> bob.device.messages("103").size() > sentBefore, 20000));
        JSONArray no = last(bob.device.messages("103"));
        assertEquals(bob.device.appAddress, RemoteDevice.value(no, "sync_no_from"));
        assertEquals("YES", RemoteDevice.value(no, "sync_no_val"));
        assertEquals("4", RemoteDevice.value(no, "sync_act_event"));
        assertTrue(RemoteDevice.value(no, "sync_deck2").replaceAll("\\s", "").startsWith("[[48,"));
        assertTrue(AppTestSupport.toastShown("You use Just Say No against Sly Deal"));
        // Time for the app to give the pink up, were it to (it waits 3 s before doing so).
        AppTestSupport.waitFor(() -> false, 4000);
        assertFalse(TableSupport.keys(1, 3).contains(48));
        assertTrue(discardPile().contains(48));
        assertEquals(Collections.singletonList(73), TableSupport.keys(1, 5));
        assertTrue(bob.device.messages("109").isEmpty());

        // Bob's second Sly Deal finds the app without a Just Say No: its device gives the pink up
        // by itself, answering "NO", and Bob's device lays it on his table.
        bob.device.send(RemoteDevice.message("103", "sync_who", bob.device.address, "sync_deck2", discarded(38),
                "sync_c_act", "1"), 1, null);
        bob.device.send(RemoteDevice.message("108", "sync_who", bob.device.address, "sync_who_pay", bob.device.appAddress,
                "sync_key", 73, "sync_c_act", "1"), 1, null);
        JSONArray given = bob.device.await("109", 20000);
        assertEquals(bob.device.appAddress, RemoteDevice.value(given, "sync_who"));
        assertEquals("NO", RemoteDevice.value(given, "sync_no_val"));
        assertTrue(AppTestSupport.toastShown("BOB has stolen your property"));
        bob.device.send(RemoteDevice.message("102", "sync_who", bob.device.address, "sync_idx", 0, "sync_key", 73,
                "sync_slct_key", 3, "sync_is_hand", false, "sync_c_act", 1), 1, null);
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 5).contains(73), 20000));
        assertTrue(TableSupport.keys(1, 5).isEmpty());
    }

    // --- Bob's side ---

    private void dealtToBob(RemoteDevice bob) {
        for (int position : TableSupport.HOST_CARDS) {
            bobHand.add(bob.deck[position]);
        }
    }

    /** Bob lays a property from his hand, sending 102 as AsyncTaskRunner case 102 builds it. */
    private void lay(RemoteDevice bob, int key, int colour, int movesLeft) {
        bob.send(RemoteDevice.message("102", "sync_who", bob.address, "sync_idx", bobHand.indexOf(key), "sync_key", key,
                "sync_slct_key", colour, "sync_is_hand", true, "sync_c_act", movesLeft), 1, null);
        bobHand.remove((Integer) key);
    }

    /** The sync_deck2 list of a card Bob discards from his hand: its key and number. */
    private String discarded(int key) {
        String list = "[[" + key + "," + bobHand.indexOf(key) + "]]";
        bobHand.remove((Integer) key);
        return list;
    }

    private static void awaitBobProperties(int count) throws Exception {
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(2, 5).size() == count, 20000));
    }

    /** The app lays a property from its hand and waits until Bob has been told. */
    private static void layFromHand(InternetRemote bob, int key) throws Exception {
        TableSupport.swipeUp(TableSupport.handCard(key));
        assertTrue(AppTestSupport.waitFor(() -> TableSupport.keys(1, 5).contains(key)
                && bob.device.messages("102").stream().anyMatch(m -> String.valueOf(key).equals(CardPlay.value(m, "sync_key")))
                && !SaveSharedPreference.getPrefInProgress(TableSupport.activity), 20000));
    }

    /** Waits for the warning with the given message and closes it. */
    private static void warning(String message) throws Exception {
        assertTrue("no warning " + message, AppTestSupport.waitFor(() -> {
            Dialog d = Constant.monopolyTableScreen.getAlertResponseDialog();
            return d != null && d.isShowing() && message.equals(text(d, R.id.textMessage));
        }, 20000));
        Constant.monopolyTableScreen.getAlertResponseDialog().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.idle();
    }

    private static List<Integer> discardPile() {
        List<Integer> keys = new ArrayList<>();
        for (PlayerCardBean card : PlayerCardService.findPlayerCard(2)) {
            keys.add(card.getCardKey());
        }
        return keys;
    }

    private static JSONArray last(List<JSONArray> messages) {
        return messages.get(messages.size() - 1);
    }

    // --- the app's dialogs ---

    /** Waits for the popup with the given title and returns it. */
    private static Dialog popup(String title) throws Exception {
        boolean shown = AppTestSupport.waitFor(() -> {
            Dialog d = Constant.monopolyTableScreen.getPopupDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.text1) != null && title.equals(text(d, R.id.text1));
        }, 20000);
        Dialog d = Constant.monopolyTableScreen.getPopupDialog();
        assertTrue("no popup " + title + ": " + (d == null ? null : d.isShowing() + " " + AppTestSupport.allText(d.getWindow().getDecorView())), shown);
        return Constant.monopolyTableScreen.getPopupDialog();
    }

    /** Waits for the deal confirmation (popup 19) with the given message and presses Yes. */
    private static void confirm(String message) throws Exception {
        assertTrue("no confirmation " + message, AppTestSupport.waitFor(() -> {
            Dialog d = Constant.monopolyTableScreen.getPopupDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.text1) == null
                    && d.findViewById(R.id.positiveButton) != null && AppTestSupport.allText(d.getWindow().getDecorView()).contains(message);
        }, 20000));
        Constant.monopolyTableScreen.getPopupDialog().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.idle();
    }

    private static List<Integer> items(Dialog popup) {
        ListAdapter adapter = ((GridView) popup.findViewById(R.id.gridview)).getAdapter();
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((Integer) adapter.getItem(i));
        }
        return items;
    }

    /** Taps the row the popup's adapter builds for the given item. */
    private static void clickRow(Dialog popup, int item) {
        GridView grid = popup.findViewById(R.id.gridview);
        int row = items(popup).indexOf(item);
        assertTrue("no row " + item, row >= 0);
        grid.getAdapter().getView(row, null, grid).performClick();
        AppTestSupport.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The last value of a field that a message carries more than once. */
    private static String lastValue(JSONArray message, String field) throws Exception {
        String value = null;
        for (int i = 1; i < message.length(); i++) {
            if (message.getJSONObject(i).has(field)) {
                value = message.getJSONObject(i).getString(field);
            }
        }
        return value;
    }

    private static List<Integer> sorted(List<Integer> keys) {
        Collections.sort(keys);
        return keys;
    }
}
