package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zalvotra.modealcards.ui.AboutUs;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.ui.TutorialActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.GIFView;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.CardFileNameBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.service.CardFileNameService;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.RentColorService;
import com.zalvotra.modealcards.util.service.RentPropertySetService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import com.zalvotra.modealcards.util.service.WildcardRentTypeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the menus (JOBS.md section A), each from MainActivity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * One day in milliseconds, 86,400,000. Being long, daysOld * DAY in saveKey is computed in
     * long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Bluetooth address set on the shadow adapter; the lobby test also uses it as the key of the
     * saved player.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Kept in a field so the first test can pause, stop and destroy the first activity before
     * start() builds a second one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Runs after every test, so each test begins by starting the app itself.
        AppTestSupport.stopApp();
    }

    @Test
    public void appStartSeedsTablesOncePurgesWeekOldSavesAndShowsChooser() {
        MainActivity activity = start();
        // The play-via layout, both play-mode buttons and the how-to-play button must all be on
        // screen at launch.
        for (int id : new int[] {R.id.playVia_layout, R.id.bluetooth, R.id.internet, R.id.btn_how_to_play}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The lengths of the resource arrays are the expected row counts of the seeded tables.
        int cards = activity.getResources().getStringArray(R.array.allCards).length;
        int fileNames = activity.getResources().getStringArray(R.array.cardName).length;
        assertEquals(cards, CardService.findAllCards().size());
        assertEquals(fileNames, CardFileNameService.findAllCardFileNames().size());
        Resources res = activity.getResources();
        assertEquals(res.getStringArray(R.array.rentCardColor).length, RentColorService.findAllRentColor().size());
        assertEquals(res.getStringArray(R.array.rentPropertySet).length, RentPropertySetService.findAllRentPropertySet().size());
        assertEquals(res.getStringArray(R.array.wildCardRentType).length, WildcardRentTypeService.findAllRentWildcardTypeBean().size());
        SparseArray<CardBean> all = CardService.findAllCards();
        // A SparseArray is walked by index; keyAt gives each card's key, which findCard then reads
        // again.
        for (int i = 0; i < all.size(); i++) {
            CardBean card = CardService.findCard(all.keyAt(i));
            // every card has its type's row and both images: zoom (1) and medium (2)
            assertNotNull(card.getCardTypeBean());
            // The test treats a nonzero id as the image file name resolving to a drawable.
            assertTrue(Constant.getResourceId(activity, CardFileNameService.findCardFileName(card.getKey(), 1)) != 0);
            assertTrue(Constant.getResourceId(activity, CardFileNameService.findCardFileName(card.getKey(), 2)) != 0);
        }

        // a second start finds the tables filled (one row less each) and does not seed them again
        DaoDatabase.getCardDao().deleteByKey((long) CardService.findAllCards().keyAt(0));
        // The file-name table comes back as a list, so its first row's key is read before that row
        // is deleted.
        CardFileNameBean firstName = CardFileNameService.findAllCardFileNames().get(0);
        DaoDatabase.getCardFileNameDao().deleteByKey((long) firstName.getKey());
        // Keys dated 8 and 6 days back, so the purge cutoff must fall between them.
        String eightDaysOld = saveKey(8);
        String sixDaysOld = saveKey(6);
        SaveRecordService.insertSaveRecord(new SaveRecordBean(eightDaysOld, 1, 2));
        SaveRecordService.insertSaveRecord(new SaveRecordBean(sixDaysOld, 1, 2));
        // Destroying the first activity before start() means onCreate runs again against the
        // already filled database.
        controller.pause().stop().destroy();
        start();

        // Counts one below the array lengths show the deleted rows were not seeded again.
        assertEquals(cards - 1, CardService.findAllCards().size());
        assertEquals(fileNames - 1, CardFileNameService.findAllCardFileNames().size());
        List<String> keys = new ArrayList<>();
        for (SaveRecordBean s : SaveRecordService.findSaveRecords()) {
            keys.add(s.getSaveKey());
        }
        // Equality with a one-element list fails if the old save survives or the recent one is
        // lost.
        assertEquals(Collections.singletonList(sixDaysOld), keys);
    }

    @Test
    public void howToPlayShowsHelpScreenAndTheAnimationThatClosesOnTouchOrAfter11Seconds() {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_how_to_play).performClick();
        // Idles so the tutorial start and the screen switch posted by the click have run.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_how_to_play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playVia_layout).getVisibility());
        // The intent that started the tutorial is reused below to build two separate
        // TutorialActivity instances.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playVia_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_how_to_play).getVisibility());

        // This instance is closed by a touch; the second one below is closed by the timer.
        TutorialActivity touched = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        GIFView gif = (GIFView) touched.findViewById(R.id.GifImageView);
        assertTrue(gif.isShown());
        assertEquals(R.drawable.how_to_play, shadowOf(gif.getDrawable()).getCreatedFromResId());
        // A single ACTION_DOWN at (10, 10) with down and event times of 0 is enough to finish the
        // tutorial.
        gif.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched.isFinishing());

        // Read before building, so the deadline is measured from the start of onCreate rather than
        // from after setup.
        long created = SystemClock.uptimeMillis();
        TutorialActivity waited = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // setup runs frames that move the clock on; the close is timed from onCreate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 11199 - SystemClock.uptimeMillis()));
        assertFalse(waited.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(waited.isFinishing());
    }

    @Test
    public void tutorialMenuStepsThroughTheBluetoothLobby() {
        MainActivity activity = start();
        enterBluetoothLobby(activity);
        // the first visit shows the tutorial by itself; the menu item hides it, and again restarts it
        assertEquals("Invite", showcaseTitle());
        shadowOf(activity).clickMenuItem(R.id.menu_demo_screen);
        // The first menu click closes the showcase that is open, and the second opens it again
        // from its first step.
        assertNull(Constant.gameMethod.getShowcaseView());
        shadowOf(activity).clickMenuItem(R.id.menu_demo_screen);

        List<String> steps = new ArrayList<>();
        // At most six presses, so a showcase that never closes cannot loop forever; the loop also
        // ends once getShowcaseView returns null.
        for (int i = 0; i < 6 && Constant.gameMethod.getShowcaseView() != null; i++) {
            steps.add(showcaseTitle());
            Constant.gameMethod.getShowcaseView().findViewById(R.id.showcase_button).performClick();
        }
        // Exactly four steps, in this order.
        assertEquals(Arrays.asList("Invite", "Play", "Discoverable", "Change Display Name"), steps);
    }

    @Test
    public void optionsMenuOpensPlayGamesScreensWhenSignedInAndAboutUs() {
        MainActivity activity = start();
        enterBluetoothLobby(activity);
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.menu_achievement);
        // Achievements open for a result with the app's own request code.
        ShadowActivity.IntentForResult achievements = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.intent.getAction());
        assertEquals(Constant.REQUEST_ACHIEVEMENTS, achievements.requestCode);

        shadow.clickMenuItem(R.id.menu_leaderboard);
        ShadowActivity.IntentForResult leaderboard = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", leaderboard.intent.getAction());
        // The leaderboard id extra must come from the string resource.
        assertEquals(activity.getString(R.string.leaderboard_cards_deal), leaderboard.intent.getStringExtra("leaderboard_id"));
        assertEquals(Constant.REQUEST_LEADERBOARD, leaderboard.requestCode);
        // coming back from the leaderboard leaves the Bluetooth lobby as it was
        shadow.receiveResult(leaderboard.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Constant.isBluetooth);

        // Cleared so the About Us check reads only the intent started by the next click.
        shadow.clearNextStartedActivities();
        shadow.clickMenuItem(R.id.menu_about_us);
        assertEquals(AboutUs.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // signed out, the Play Games items open nothing
        Constant.mGoogleApiClient.disconnect();
        shadow.clickMenuItem(R.id.menu_achievement);
        shadow.clickMenuItem(R.id.menu_leaderboard);
        // Null here means neither Play Games item started anything after the disconnect.
        assertNull(shadow.peekNextStartedActivity());
    }

    @Test
    public void backKeyAsksThenNoStaysAndYesResetsSignsOutAndFinishes() {
        MainActivity activity = start();
        // Entering Internet mode first makes isInternet true, so the Yes path has something to
        // reset.
        activity.findViewById(R.id.internet).performClick();
        idle();

        Dialog confirm = pressBack(activity);
        assertEquals(activity.getString(R.string.exit), text(confirm.findViewById(R.id.textTitle)));
        // The message is compared after Html.fromHtml, because the dialog shows the rendered text,
        // not the markup.
        assertEquals(Html.fromHtml(activity.getString(R.string.confirm_exit)).toString(), text(confirm.findViewById(R.id.textMessage)));
        // No closes the dialog and leaves the mode, the sign-in and the activity as they were.
        confirm.findViewById(R.id.negativeButton).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(Constant.isInternet);
        assertTrue(Constant.mGoogleApiClient.isConnected());

        // A second back press opens a new dialog; Yes clears Internet mode, disconnects the client
        // and finishes the activity.
        pressBack(activity).findViewById(R.id.positiveButton).performClick();
        assertFalse(Constant.isInternet);
        assertFalse(Constant.mGoogleApiClient.isConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothLobbyShowsSavedPlayerAndRefusesNamesOutsideThreeToEight() {
        MainActivity activity = start();
        // One day back, formatted with Constant.dateformat for the last-played field.
        long lastPlayed = System.currentTimeMillis() - DAY;
        // The name is stored in lower case and the lobby is expected to show it upper-cased. The
        // assertions show the 3 as wins and the 7 as plays.
        SavedNameService.insertPlayer(new SavedNameBean(ADDRESS, "alice", 3, 7, lastPlayed));
        enterBluetoothLobby(activity);
        assertEquals("ALICE", text(activity.findViewById(R.id.bplayer_name)));
        assertEquals("7", text(activity.findViewById(R.id.binfo_no_of_play)));
        assertEquals("3", text(activity.findViewById(R.id.binfo_no_of_win)));
        assertEquals(Constant.dateformat.format(new Date(lastPlayed)), text(activity.findViewById(R.id.binfo_last_played)));

        Dialog dialog = tapName(activity.findViewById(R.id.bplayer_name));
        EditText name = (EditText) dialog.findViewById(R.id.etName);
        assertEquals("ALICE", name.getText().toString());
        // "al" (2 characters) and "alexandra" (9 characters) are both refused: the dialog stays
        // open, a toast warns, and the stored name is unchanged.
        for (String refused : new String[] {"al", "alexandra"}) {
            name.setText(refused);
            dialog.findViewById(R.id.positiveButton).performClick();
            // Idles so the refusal toast is posted before it is read.
            idle();
            assertTrue(dialog.isShowing());
            assertTrue(text(ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).contains("Min. 3 Characters"));
            assertEquals("ALICE", SavedNameService.findPlayer(ADDRESS).getName());
        }
        // Three characters is the lower bound and is accepted, and the name is saved upper-cased.
        name.setText("bob");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("BOB", SavedNameService.findPlayer(ADDRESS).getName());
        assertEquals("BOB", text(activity.findViewById(R.id.bplayer_name)));
    }

    @Test
    public void internetMainScreenShowsPlayerAndSavesANewEightCharacterName() {
        MainActivity activity = start();
        activity.findViewById(R.id.internet).performClick();
        idle();
        assertEquals(GoogleApiClient.DEFAULT_DISPLAY_NAME.toUpperCase(), text(activity.findViewById(R.id.player_name)));
        assertEquals("0", text(activity.findViewById(R.id.info_no_of_play)));
        assertEquals("0", text(activity.findViewById(R.id.info_no_of_win)));
        assertEquals("", text(activity.findViewById(R.id.info_last_played)));

        Dialog dialog = tapName(activity.findViewById(R.id.player_name));
        ((EditText) dialog.findViewById(R.id.etName)).setText("Robertas");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("ROBERTAS", SavedNameService.findPlayer(GoogleApiClient.DEFAULT_PLAYER_ID).getName());
        assertEquals("ROBERTAS", text(activity.findViewById(R.id.player_name)));
    }

    /** Starts the app and lets the Play Games stand-in sign in. */
    private MainActivity start() {
        controller = AppTestSupport.startApp();
        idle();
        return controller.get();
    }

    private static void enterBluetoothLobby(MainActivity activity) {
        // the adapter MainActivity took from BluetoothAdapter.getDefaultAdapter() in onCreate
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(ADDRESS);
        // The adapter is enabled and given ADDRESS before the click, so the lobby opens with that
        // address as the player's key.
        activity.findViewById(R.id.bluetooth).performClick();
        idle();
    }

    private static Dialog pressBack(Activity activity) {
        // A full down-then-up pair, as a real key press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // The confirmation is expected to be the most recently created dialog; the next line fails
        // the test if it is not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Dialog tapName(View name) {
        name.performClick();
        idle();
        // Same check as pressBack: the name dialog must be the latest dialog and showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String showcaseTitle() {
        // Reads the private fields textDrawer and titleString by reflection. A showcase must be
        // open, or the field read on null fails.
        Object textDrawer = ReflectionHelpers.getField(Constant.gameMethod.getShowcaseView(), "textDrawer");
        return ReflectionHelpers.getField(textDrawer, "titleString").toString();
    }

    private static String saveKey(int daysOld) {
        // For example, saveKey(8) dates the key 8 × 86,400,000 = 691,200,000 ms before now,
        // formatted with Constant.dateformat2 between "host_" and "_001".
        return "host_" + Constant.dateformat2.format(new Date(System.currentTimeMillis() - daysOld * DAY)) + "_001";
    }

    private static String text(View view) {
        // The cast fails with ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        AppTestSupport.idle();
    }
}
