package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotra.modealcards.comm.bluetooth.DeviceListActivity;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.BluetoothRemote;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.SavedNameService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Bluetooth play from MainActivity, with the test playing the other device through the
 * Robolectric socket streams, from the lobby to the first deal. Frames on a socket:
 * writeUTF(destination), writeInt(length), UTF-8 bytes. The table deals with 100 ms timer ticks in
 * real time, so each test takes some 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLobbyTest {

    private static final String HOST = "00:11:22:33:44:55";
    private static final String GUEST = "00:11:22:AA:BB:CC";

    private ShadowBluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    @Test
    public void hostInvitesPairedDeviceAndStartsTheGame() throws Exception {
        adapter.setAddress(HOST);
        BluetoothAdapter.getDefaultAdapter().setName("host phone");
        // the socket the host connects through; the test holds the guest's end of it
        BluetoothRemote guest = BluetoothRemote.invited(GUEST, "bob");
        adapter.setBondedDevices(Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GUEST)));
        MainActivity activity = enterBluetoothLobby("ALICE");

        activity.findViewById(R.id.button_discoverable).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.button_invite).performClick();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, invite.requestCode);
        Activity deviceList = Robolectric.buildActivity(DeviceListActivity.class, invite.intent).setup().get();
        idle();
        shadowOf((ListView) deviceList.findViewById(R.id.paired_devices)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(deviceList).getResultCode());
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, shadowOf(deviceList).getResultIntent());

        final ListView players = (ListView) activity.findViewById(R.id.player_list);
        waitFor(() -> players.getAdapter().getCount() == 2);
        assertEquals("Player 2: bob", players.getAdapter().getItem(1));

        // the guest learns the seating, then the host's name
        waitFor(() -> raw(guest, "bt_players") != null);
        JSONArray seating = new JSONArray(raw(guest, "bt_players"));
        assertEquals(2, seating.getJSONObject(2).getJSONObject("sync_players").getInt(GUEST));
        assertEquals("ALICE", RemoteDevice.value(guest.device.await("115", 20000), "sync_name"));

        // the guest's answer, its name, reaches the host's game and is acknowledged
        guest.device.sendName();
        waitFor(() -> "Player 2: BOB".equals(players.getAdapter().getItem(1)));
        waitFor(() -> raw(guest, "NAME_" + GUEST + "_1") != null);

        // Play: the guest answers the save-record check, the point views and, once dealt, the deal
        activity.findViewById(R.id.button_play).performClick();
        guest.device.await("play", 20000);
        // dealt, and the host has the first turn
        waitFor(() -> Constant.monopolyTableScreen.isYourTurn());
    }

    @Test
    public void deviceConnectedToWaitsForItsHostThenStartsTheGame() throws Exception {
        adapter.setAddress(GUEST);
        MainActivity activity = enterBluetoothLobby("BOB");

        Object acceptThread = ReflectionHelpers.getField(Constant.bluetoothChatService.getmChatService(), "mAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothRemote host = BluetoothRemote.connecting(server, HOST, "host phone");
        host.device.guest = false;

        // as the host: the seating, then the host's chosen name as a name sync (117)
        host.write(GUEST, new JSONArray()
                .put(new JSONObject().put("bt_players", "bt_players"))
                .put(new JSONObject().put("sync_who", HOST))
                .put(new JSONObject().put("sync_players", new JSONObject().put(HOST, 1).put(GUEST, 2)))
                .put(new JSONObject().put("sync_names", new JSONObject().put(HOST, "host phone").put(GUEST, "guest phone")))
                .toString());
        host.device.send(RemoteDevice.message("117", "sync_who", HOST, "sync_name", "alice", "sync_flag", 1),
                0, "NAME_" + HOST + "_" + GUEST, "ALL");

        final TextView waiting = (TextView) activity.findViewById(R.id.waiting_bluetooth);
        waitFor(() -> "Waiting ALICE to start the game!".equals(waiting.getText().toString()));
        assertFalse(Constant.isHost());
        assertEquals("BOB", RemoteDevice.value(host.device.await("115", 20000), "sync_name"));
        waitFor(() -> raw(host, "NAME_" + HOST + "_" + GUEST) != null);

        // as the host starting the game: save-record check, point views, the deck; the guest deals
        // and reports its deal to the host
        int[] deck = new int[106];
        for (int card = 1; card <= 106; card++) {
            deck[card - 1] = card;
        }
        host.device.hostNewGame(HOST, deck);
        assertTrue(Constant.mPlaying);
    }

    private MainActivity enterBluetoothLobby(String savedName) {
        MainActivity activity = AppTestSupport.startApp().get();
        SavedNameService.insertPlayer(new SavedNameBean(BluetoothAdapter.getDefaultAdapter().getAddress(), savedName, 0, 0, 0L));
        activity.findViewById(R.id.bluetooth).performClick();
        idle();
        return activity;
    }

    /** The latest raw text the app sent to the remote device that contains the given part. */
    private static String raw(BluetoothRemote remote, String part) {
        String found = null;
        for (String text : remote.device.rawMessages()) {
            if (text.contains(part)) {
                found = text;
            }
        }
        return found;
    }

    /** Waits on the app's threads (the table deals in real time) while running the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", AppTestSupport.waitFor(condition, 90000));
    }

    private static void idle() {
        AppTestSupport.idle();
    }
}
