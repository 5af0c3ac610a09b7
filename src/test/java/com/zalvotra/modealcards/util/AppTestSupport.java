package com.zalvotra.modealcards.util;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvotra.modealcards.R;

import com.zalvotra.modealcards.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as its launcher does and puts back the static game state that one test leaves
 * behind for the next (Robolectric keeps static fields between tests).
 */
public class AppTestSupport {

    private static ActivityController<MainActivity> controller;

    public static ActivityController<MainActivity> startApp() {
        resetStatics();
        // The sound resources play as short clips on the host's media player. The sounds the app
        // loops get an hour-long clip: the host's player schedules each loop's end twice, so a short
        // looping clip would double its messages on every loop and flood the main looper.
        List<DataSource> looping = new ArrayList<>();
        for (int id : new int[] {R.raw.shuffling_cards, R.raw.slide_click, R.raw.store_door_chime}) {
            looping.add(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(looping.contains(source) ? 3600000 : 100, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller;
    }

    public static void stopApp() {
        // The app closes as it does when its activity is destroyed: it leaves a room, stops its
        // Bluetooth threads and resets.
        if (controller != null && !controller.get().isDestroyed()) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a test that ended in the middle of a step may leave the activity unable to stop
            }
        }
        controller = null;
        // A timer task that is running when it is cancelled schedules its successor, so the
        // timers are cancelled a few times over; the deck timer would otherwise go on dealing into
        // the next test's table.
        for (int i = 0; i < 3 && Constant.gameMethod != null; i++) {
            Constant.gameMethod.cancelPendingTimer();
            Constant.gameMethod.cancelTimer();
            if (Constant.monopolyTableScreen.getTimer() != null) {
                Constant.monopolyTableScreen.stoptimertask();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        resetStatics();
    }

    static void resetStatics() {
        Constant.mRoom = null;
        Constant.mGoogleApiClient = null;
        Constant.mMyId = null;
        Constant.mIncomingInvitationId = null;
        Constant.mCurScreen = -1;
        Constant.isInternetHost = true;
        Constant.isWaiting = false;
        Constant.isInternet = false;
        Constant.isBluetooth = false;
        Constant.isHowPlay = false;
        Constant.isWin = false;
        Constant.whoPass = null;
        Constant.IS_DISCARD_PILE = false;
        Constant.IS_PLAY_AGAIN = false;
        Constant.mPlaying = false;
        Constant.bWaitRoomDismissedFromCode = false;
        Constant.invitation = null;
        Constant.alertWin = null;
        Constant.alertChooseWildCard = null;
        Constant.changeNameDialog = null;
        Constant.PROCEED_WILDCARD = 1;
        Constant.changePlayerCounter = 0;
    }

    /**
     * Runs the main looper a little longer, so that work the app has just started on its own
     * threads (an AsyncTask's follow-up) is done before the test plays on.
     */
    public static void settle() throws Exception {
        waitFor(() -> false, 300);
    }

    /** The address of the player whose turn it is (action option 100), or null before the first turn. */
    public static String turnHolder() {
        return Constant.gameMethod.getTurnAction(100) != null ? Constant.gameMethod.getTurnAction(100).getActionValue() : null;
    }

    /** The texts of the toasts the app has shown, the turn toasts' and the card toasts'. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            for (int id : new int[] {R.id.textToShow, R.id.textViewTurn}) {
                TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(id);
                if (text != null) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    /** Whether one of the app's toasts has shown the text. */
    public static boolean toastShown(String text) {
        return toasts().contains(text);
    }

    /** All the text shown under the view. */
    public static String allText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, giving the app's timer and network threads
     * real time to post their work.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.call();
    }
}
