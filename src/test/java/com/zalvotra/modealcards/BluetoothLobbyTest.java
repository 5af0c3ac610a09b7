package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotra.modealcards.comm.bluetooth.DeviceListActivity;
import com.zalvotra.modealcards.ui.MainActivity;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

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
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ShadowBluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
    }

    @After
    public void tearDown() {
        // stops the Bluetooth threads before the next test
        controller.pause().stop().destroy();
        AppTestSupport.stopApp();
    }

    @Test
    public void hostInvitesPairedDeviceAndStartsTheGame() throws Exception {
        adapter.setAddress(HOST);
        BluetoothAdapter.getDefaultAdapter().setName("host phone");
        BluetoothDevice guest = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GUEST);
        shadowOf(guest).setName("guest phone");
        adapter.setBondedDevices(Collections.singleton(guest));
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

        // the socket the host connects through; the test holds the guest's end of it
        BluetoothSocket socket = guest.createRfcommSocketToServiceRecord(UUID.randomUUID());
        drain(shadowOf(socket).getOutputStreamSink());
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, shadowOf(deviceList).getResultIntent());

        final ListView players = (ListView) activity.findViewById(R.id.player_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return players.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Player 2: guest phone", players.getAdapter().getItem(1));

        // the guest learns the seating, then the host's name
        JSONArray seating = new JSONArray(next("bt_players"));
        assertEquals(2, seating.getJSONObject(2).getJSONObject("sync_players").getInt(GUEST));
        assertTrue(next("NAME_" + HOST + "_1").contains("ALICE"));

        // the guest's answer, its name, reaches the host's game
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        send(feeder, HOST, seq("NAME_" + GUEST + "_1", GUEST,
                new JSONArray().put(new JSONObject().put("115", "115"))
                        .put(new JSONObject().put("sync_who", GUEST))
                        .put(new JSONObject().put("sync_name", "bob"))));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Player 2: BOB".equals(players.getAdapter().getItem(1));
            }
        });
        assertTrue(next("resp_seq_id").contains("NAME_" + GUEST + "_1"));

        // Play: the guest answers the save-record check, the point views and, once dealt, the deal
        activity.findViewById(R.id.button_play).performClick();
        next("SAVE_RECORD_" + HOST);
        send(feeder, HOST, seq("SAVE_RECORD_" + GUEST, GUEST, new JSONArray()
                .put(new JSONObject().put("sync_csr", "sync_csr"))
                .put(new JSONObject().put("sync_who", GUEST))));
        next("PLAYERS_1");
        send(feeder, HOST, seq("PLAYERS_2", GUEST, new JSONArray()
                .put(new JSONObject().put("120", "120"))
                .put(new JSONObject().put("sync_who", GUEST))));
        next("\\\"play\\\"");
        send(feeder, HOST, seq("DEAL_OUT2", GUEST, new JSONArray()
                .put(new JSONObject().put("116", "116"))
                .put(new JSONObject().put("sync_who", GUEST))));
        // dealt, and the host has the first turn
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Constant.monopolyTableScreen.isYourTurn();
            }
        });
    }

    @Test
    public void deviceConnectedToWaitsForItsHostThenStartsTheGame() throws Exception {
        adapter.setAddress(GUEST);
        MainActivity activity = enterBluetoothLobby("BOB");

        Object acceptThread = ReflectionHelpers.getField(Constant.bluetoothChatService.getmChatService(), "mAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HOST));
        drain(shadowOf(socket).getOutputStreamSink());

        // as the host: the seating, then the host's chosen name as a name sync (117)
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        send(feeder, GUEST, new JSONArray()
                .put(new JSONObject().put("bt_players", "bt_players"))
                .put(new JSONObject().put("sync_who", HOST))
                .put(new JSONObject().put("sync_players", new JSONObject().put(HOST, 1).put(GUEST, 2)))
                .put(new JSONObject().put("sync_names", new JSONObject().put(HOST, "host phone").put(GUEST, "guest phone")))
                .toString());
        send(feeder, "ALL", seq("NAME_" + HOST + "_" + GUEST, HOST,
                new JSONArray().put(new JSONObject().put("117", "117"))
                        .put(new JSONObject().put("sync_who", HOST))
                        .put(new JSONObject().put("sync_name", "alice"))
                        .put(new JSONObject().put("sync_flag", 1))));

        final TextView waiting = (TextView) activity.findViewById(R.id.waiting_bluetooth);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Waiting ALICE to start the game!".equals(waiting.getText().toString());
            }
        });
        assertFalse(Constant.isHost());
        assertTrue(next("NAME_" + GUEST + "_1").contains("BOB"));
        assertTrue(next("resp_seq_id").contains("NAME_" + HOST + "_" + GUEST));
        // a host acknowledges what it received; the guest sends to one player only when nothing
        // to it is waiting
        ack(feeder, "NAME_" + GUEST + "_1");

        // as the host starting the game: save-record check, point views, then the deck
        send(feeder, "ALL", seq("SAVE_RECORD_" + HOST, HOST, new JSONArray()
                .put(new JSONObject().put("sync_csr", "sync_csr"))
                .put(new JSONObject().put("sync_who", HOST))
                .put(new JSONObject().put("sync_host", HOST))));
        next("SAVE_RECORD_" + GUEST);
        ack(feeder, "SAVE_RECORD_" + GUEST);
        send(feeder, "ALL", seq("PLAYERS_1", HOST, new JSONArray()
                .put(new JSONObject().put("120", "120"))
                .put(new JSONObject().put("sync_who", HOST))
                .put(new JSONObject().put("sync_players", new JSONObject().put(HOST, 1).put(GUEST, 2).toString()))
                .put(new JSONObject().put("sync_resume", false))
                .put(new JSONObject().put("sync_nsr", HOST + "_01-01-2030_10:00_001"))));
        next("PLAYERS_2");
        ack(feeder, "PLAYERS_2");
        JSONArray deck = new JSONArray();
        for (int card = 1; card <= 106; card++) {
            deck.put(card);
        }
        send(feeder, "ALL", seq("PLAY_1", HOST, new JSONArray().put(new JSONObject().put("play", deck.toString()))));
        // dealt: the guest reports its deal to the host
        next("DEAL_OUT2");
        assertTrue(Constant.mPlaying);
    }

    private MainActivity enterBluetoothLobby(String savedName) {
        controller = AppTestSupport.startApp();
        MainActivity activity = controller.get();
        SavedNameService.insertPlayer(new SavedNameBean(BluetoothAdapter.getDefaultAdapter().getAddress(), savedName, 0, 0, 0L));
        activity.findViewById(R.id.bluetooth).performClick();
        idle();
        return activity;
    }

    private static String seq(String seqCode, String from, JSONArray content) throws Exception {
        return new JSONArray().put(new JSONObject().put("seq", seqCode))
                .put(new JSONObject().put("seq_cont", content.toString()))
                .put(new JSONObject().put("seq_type", 0))
                .put(new JSONObject().put("seq_frm", from)).toString();
    }

    private static void ack(OutputStream feeder, String seqCode) throws Exception {
        send(feeder, GUEST, new JSONArray().put(new JSONObject().put("resp_seq_id", seqCode))
                .put(new JSONObject().put("resp_seq_frm", HOST))
                .put(new JSONObject().put("resp_seq_to", GUEST)).toString());
    }

    private static void send(OutputStream feeder, String to, String text) throws IOException {
        DataOutputStream out = new DataOutputStream(feeder);
        byte[] bytes = text.getBytes(UTF8);
        out.writeUTF(to);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /**
     * Reads the frames the app writes on a thread of its own, so the app never waits on the pipe.
     * A Robolectric pipe fails a read while empty once the thread that last wrote has ended (the
     * app also writes from timer threads), so an empty read is retried.
     */
    private void drain(final InputStream sink) {
        final InputStream patient = new InputStream() {
            public int read() throws IOException {
                while (true) {
                    try {
                        return sink.read();
                    } catch (IOException e) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    }
                }
            }
        };
        Thread reader = new Thread(new Runnable() {
            public void run() {
                DataInputStream in = new DataInputStream(patient);
                try {
                    while (true) {
                        in.readUTF();
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        sent.add(new String(bytes, UTF8));
                    }
                } catch (IOException e) {
                    // end of the pipe
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The next text the app sent that contains the given part; earlier ones are skipped. */
    private String next(final String part) throws Exception {
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String text;
                while ((text = sent.poll()) != null) {
                    if (text.contains(part)) {
                        found[0] = text;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits on the app's threads (the table deals in real time) while running the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", AppTestSupport.waitFor(condition, 90000));
    }

    private static void idle() {
        AppTestSupport.idle();
    }
}
