package com.zalvotra.modealcards;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.TableSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the card tests do at the table besides swiping: wait for a play to settle, find the dialog
 * on top, tap a cell of its grid, read the toasts, and play a turn round with Bob.
 */
class CardPlay {

    /** Waits until the app has finished the play under way (its in-progress flag is cleared). */
    static void settle() throws Exception {
        assertTrue("the play did not settle", AppTestSupport.waitFor(
                () -> !SaveSharedPreference.getPrefInProgress(TableSupport.activity), 20000));
    }

    static Dialog dialog() {
        AppTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("the latest dialog is not showing", dialog.isShowing());
        return dialog;
    }

    /** The text shown in the latest dialog's view with the given id. */
    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static void click(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        AppTestSupport.idle();
    }

    /** The cells of the latest dialog's grid, as its adapter builds them. */
    static List<View> cells() {
        return cells(dialog());
    }

    /** A player's tap on a view (a cell, a tick box, a card on the table). */
    static void tap(View view) {
        view.performClick();
        AppTestSupport.idle();
    }

    /** The first card view of a table area, where a tap on the area lands. */
    static View firstCard(int areaId) {
        View view = TableSupport.activity.findViewById(areaId);
        while (view instanceof ViewGroup) {
            assertTrue("the area is empty", ((ViewGroup) view).getChildCount() > 0);
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }

    /** Waits until the app has handed the turn to Bob (it passed or ran out of moves). */
    static void bobsTurn(InternetRemote bob) throws Exception {
        assertTrue("the app did not hand the turn on", AppTestSupport.waitFor(
                () -> bob.device.address.equals(AppTestSupport.turnHolder())
                        && !Constant.monopolyTableScreen.isYourTurn(), 30000));
    }

    /** The app's turn has ended by itself; Bob passes straight back. */
    static void turnRound(InternetRemote bob) throws Exception {
        bobsTurn(bob);
        TableSupport.backToApp(bob);
    }

    /** The sequence code under which the latest message with the given key reached Bob. */
    static String seqOf(InternetRemote bob, String key) throws JSONException {
        String code = null;
        for (String raw : bob.device.rawMessages()) {
            JSONArray array = new JSONArray(raw);
            if (array.getJSONObject(0).has("seq")
                    && new JSONArray(array.getJSONObject(1).getString("seq_cont")).getJSONObject(0).has(key)) {
                code = array.getJSONObject(0).getString("seq");
            }
        }
        return code;
    }

    /** Bob plays a card from his hand to the discard pile, as the app's AsyncTaskRunner 103 does. */
    static void bobDiscards(InternetRemote bob, int key, Object... fields) {
        Object[] all = new Object[6 + fields.length];
        all[0] = "sync_who";
        all[1] = bob.device.address;
        all[2] = "sync_deck2";
        all[3] = "[[" + key + ",0]]";
        all[4] = "sync_c_act";
        all[5] = "2";
        System.arraycopy(fields, 0, all, 6, fields.length);
        bob.device.send(RemoteDevice.message("103", all), 1, null);
    }

    /** Ends the app's turn with its pass button and waits until Bob holds the turn. */
    static void pass(InternetRemote bob) throws Exception {
        int turns = bob.device.messages("100").size();
        TableSupport.activity.findViewById(R.id.pass_button).performClick();
        assertTrue("the app did not hand the turn on", AppTestSupport.waitFor(
                () -> bob.device.messages("100").size() > turns, 30000));
        bobsTurn(bob);
    }

    /** The texts of the turn toasts that showed their animation. */
    static List<String> animatedToasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View gif = toast.getView() == null ? null : toast.getView().findViewById(R.id.gif);
            if (gif != null && gif.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) toast.getView().findViewById(R.id.textViewTurn)).getText().toString());
            }
        }
        return texts;
    }

    /** The app's own popup on the table (its property and payment pickers). */
    static Dialog popup() {
        AppTestSupport.idle();
        Dialog dialog = Constant.monopolyTableScreen.getPopupDialog();
        assertNotNull("no popup", dialog);
        assertTrue("the popup is not showing", dialog.isShowing());
        return dialog;
    }

    /** The cells of a dialog's grid, as its adapter builds them. */
    static List<View> cells(Dialog dialog) {
        AdapterView<?> grid = (AdapterView<?>) dialog.findViewById(R.id.gridview);
        Adapter adapter = grid.getAdapter();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            cells.add(adapter.getView(i, null, (ViewGroup) grid));
        }
        return cells;
    }

    /** A field of a message with the white space of its pretty-printed lists left out. */
    static String field(JSONArray message, String field) {
        String value = value(message, field);
        return value == null ? null : value.replaceAll("\\s", "");
    }

    static String value(JSONArray message, String field) {
        try {
            return RemoteDevice.value(message, field);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
