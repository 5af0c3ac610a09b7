package com.zalvotra.modealcards.comm.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.service.PlayerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bluetooth play. One instance is the holder kept in Constant.bluetoothChatService: host flag,
 * local index, local adapter, the lobby's player list and sendMessage. A second instance, made by
 * MainActivity.setupBluetooth() and returned by the holder's getmChatService(), runs the RFCOMM
 * connections: it listens from start(), connects out from connect(device, slot) (the host, up to
 * 4 devices) and keeps one reading thread per device.
 *
 * Each message on a socket is one frame: the destination (an address or "ALL") written with
 * writeUTF, then the text as an int byte count and its UTF-8 bytes. The clients are connected to
 * the host only, so the host hands on frames that are meant for another client.
 *
 * In the lobby the host seats the players on every connection and loss, as the Internet path
 * does in updateRoom, and sends each client the seating as [{"bt_players"}, {"sync_who": host},
 * {"sync_players": {address: point view}}, {"sync_names": {address: name}}]; the client seats
 * itself from it. Names already chosen reach a new device as name sync messages (117). In a game
 * a lost device is recycled (recyclePlayers, and message 121 to the others). Every other text
 * received goes to GameMethod.syncMessageCommunication on the main thread.
 */
public class BluetoothChatService {

    private static Logger log = LoggerFactory.getLogger(BluetoothChatService.class);

    private static final String NAME = "BluetoothChatService";

    // Fixed id of this app's RFCOMM service; both sides use it
    private static final UUID MY_UUID = UUID.fromString("c5fb1842-c601-40f4-a668-deaf68232528");

    private static final int STATE_NONE = 0;       // doing nothing
    private static final int STATE_LISTEN = 1;     // listening for incoming connections
    private static final int STATE_CONNECTING = 2; // connecting out
    private static final int STATE_CONNECTED = 3;  // connected to at least one device

    private static final String SEND_ALL = "ALL";

    private static final String SYNC_BT_PLAYERS = "bt_players";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Activity activity;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Holder role
    private boolean host;
    private int myIndex;
    private BluetoothAdapter mLocalBluetoothAdapter;
    private ListView mPlayerListView;
    private ArrayAdapter<String> mPlayerListArrayAdapter;
    private BluetoothChatService mChatService;

    // Connection role
    private int mState = STATE_NONE;
    private AcceptThread mAcceptThread;
    private final List<ConnectThread> mConnectThreads = new ArrayList<>();
    // Connected devices in seat order: the first one is slot 1, point view 2
    private final List<ConnectedThread> mConnectedThreads = new ArrayList<>();
    // True when this device was connected to, so it plays as a client of that one host
    private volatile boolean mAccepted;

    public BluetoothChatService(Activity activity) {
        this.activity = activity;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setMyIndex(int myIndex) {
        this.myIndex = myIndex;
    }

    public BluetoothAdapter getmLocalBluetoothAdapter() {
        return mLocalBluetoothAdapter;
    }

    public void setmLocalBluetoothAdapter(BluetoothAdapter mLocalBluetoothAdapter) {
        this.mLocalBluetoothAdapter = mLocalBluetoothAdapter;
    }

    public ListView getmPlayerListView() {
        return mPlayerListView;
    }

    public void setmPlayerListView(ListView mPlayerListView) {
        this.mPlayerListView = mPlayerListView;
    }

    public ArrayAdapter<String> getmPlayerListArrayAdapter() {
        return mPlayerListArrayAdapter;
    }

    public void setmPlayerListArrayAdapter(ArrayAdapter<String> mPlayerListArrayAdapter) {
        this.mPlayerListArrayAdapter = mPlayerListArrayAdapter;
    }

    /**
     * The list adapter only exists after setupBluetooth(), so both calls do nothing before that.
     */
    public void addmPlayerListArrayAdapter(String player) {
        if (mPlayerListArrayAdapter != null) {
            mPlayerListArrayAdapter.add(player);
        }
    }

    public void clearmPlayerListArrayAdapter() {
        if (mPlayerListArrayAdapter != null) {
            mPlayerListArrayAdapter.clear();
        }
    }

    public BluetoothChatService getmChatService() {
        return mChatService;
    }

    public void setmChatService(BluetoothChatService mChatService) {
        this.mChatService = mChatService;
    }

    public synchronized int getState() {
        return mState;
    }

    public int getSTATE_NONE() {
        return STATE_NONE;
    }

    private synchronized void setState(int state) {
        log.debug("setState() " + mState + " -> " + state);
        mState = state;
    }

    public synchronized int countConnectedDevices() {
        return mConnectedThreads.size();
    }

    /**
     * Sends the text to the player with this address, or to every connected device for "ALL".
     * Called on the holder, it goes through the connection service.
     */
    public void sendMessage(String message, String sendTo) {
        BluetoothChatService service = mChatService != null ? mChatService : this;
        service.write(message, sendTo);
    }

    /**
     * Listens for an incoming connection. Called when the service is in STATE_NONE.
     */
    public synchronized void start() {
        log.debug("start");
        if (mAcceptThread == null) {
            BluetoothServerSocket serverSocket = listen();
            if (serverSocket == null) {
                return;
            }
            mAcceptThread = new AcceptThread(serverSocket);
            mAcceptThread.start();
        }
        if (mConnectedThreads.isEmpty()) {
            setState(STATE_LISTEN);
        }
    }

    /**
     * Connects out to a device, which then plays in this slot. Only the host invites.
     */
    public synchronized void connect(BluetoothDevice device, int slot) {
        log.debug("connect to: " + device.getAddress() + " slot " + slot);
        ConnectThread connectThread = new ConnectThread(device, slot);
        mConnectThreads.add(connectThread);
        connectThread.start();
        if (mConnectedThreads.isEmpty()) {
            setState(STATE_CONNECTING);
        }
    }

    /**
     * Closes every socket and thread. Threads closed here end without reporting a lost device.
     */
    public synchronized void stop() {
        log.debug("stop");
        cancelConnectThreads();
        for (ConnectedThread t : mConnectedThreads) {
            t.cancel();
        }
        mConnectedThreads.clear();
        cancelAcceptThread();
        mAccepted = false;
        setState(STATE_NONE);
    }

    private BluetoothServerSocket listen() {
        BluetoothAdapter adapter = Constant.bluetoothChatService.getmLocalBluetoothAdapter();
        try {
            return adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
        } catch (IOException e) {
            log.error("listen() failed", e);
            return null;
        }
    }

    private void cancelConnectThreads() {
        for (ConnectThread t : mConnectThreads) {
            t.cancel();
        }
        mConnectThreads.clear();
    }

    private void cancelAcceptThread() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * A device is connected: as host from connect(), or as client when accepted. Only one
     * connection is kept on a client, so listening stops on both sides.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int slot, boolean accepted) {
        log.debug("connected " + device.getAddress() + " slot " + slot + " accepted " + accepted);
        ConnectedThread connectedThread;
        try {
            connectedThread = new ConnectedThread(socket, device, slot);
        } catch (IOException e) {
            log.error("connected streams failed", e);
            closeSocket(socket);
            return;
        }
        cancelAcceptThread();
        if (accepted) {
            mAccepted = true;
            mConnectedThreads.add(connectedThread);
        } else {
            // seat order follows the slots
            int i = 0;
            while (i < mConnectedThreads.size() && mConnectedThreads.get(i).slot <= slot) {
                i++;
            }
            mConnectedThreads.add(i, connectedThread);
            renumberSlots();
        }
        connectedThread.start();
        setState(STATE_CONNECTED);

        if (accepted) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Constant.bluetoothChatService.setHost(false);
                }
            });
        } else {
            final String address = device.getAddress();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    seatPlayers(address);
                }
            });
        }
    }

    private void renumberSlots() {
        for (int i = 0; i < mConnectedThreads.size(); i++) {
            mConnectedThreads.get(i).slot = i + 1;
        }
    }

    private void connectionFailed(ConnectThread connectThread, final BluetoothDevice device) {
        synchronized (this) {
            if (!mConnectThreads.remove(connectThread)) {
                return;
            }
            if (mConnectedThreads.isEmpty()) {
                setState(mAcceptThread != null ? STATE_LISTEN : STATE_NONE);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Unable to connect device " + deviceName(device), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void connectionLost(ConnectedThread connectedThread) {
        final String address = connectedThread.address;
        final boolean accepted;
        synchronized (this) {
            if (!mConnectedThreads.remove(connectedThread)) {
                // closed by stop()
                return;
            }
            accepted = mAccepted;
            renumberSlots();
            if (mConnectedThreads.isEmpty()) {
                mAccepted = false;
                setState(STATE_NONE);
                if (!accepted) {
                    // a host left with no device listens again, as at the start
                    start();
                }
            }
        }
        log.info("connectionLost " + address);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (accepted) {
                    hostLost();
                } else {
                    deviceLost(address);
                }
            }
        });
    }

    /**
     * Writes a frame to the device with this address, or to all for "ALL". A client has only its
     * host, which hands the frame on, so a client writes every frame to it.
     */
    private void write(String message, String sendTo) {
        List<ConnectedThread> targets = new ArrayList<>();
        synchronized (this) {
            for (ConnectedThread t : mConnectedThreads) {
                if (mAccepted || SEND_ALL.equals(sendTo) || t.address.equals(sendTo)) {
                    targets.add(t);
                }
            }
        }
        if (targets.isEmpty()) {
            log.error("sendMessage no connected device for " + sendTo);
        }
        for (ConnectedThread t : targets) {
            t.write(sendTo, message);
        }
    }

    /**
     * On the host, a frame for another client, or for "ALL", is handed on; a frame for the host
     * itself or for "ALL" is handled here. Handling runs on the main thread in arrival order.
     */
    private void received(ConnectedThread from, String sendTo, final String message) {
        if (!mAccepted) {
            List<ConnectedThread> others = new ArrayList<>();
            synchronized (this) {
                for (ConnectedThread t : mConnectedThreads) {
                    if (t != from && (SEND_ALL.equals(sendTo) || t.address.equals(sendTo))) {
                        others.add(t);
                    }
                }
            }
            for (ConnectedThread t : others) {
                t.write(sendTo, message);
            }
            if (!others.isEmpty() && !SEND_ALL.equals(sendTo)) {
                return;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (message.contains(SYNC_BT_PLAYERS)) {
                    try {
                        JSONArray jsonArray = new JSONArray(message);
                        if (jsonArray.getJSONObject(0).has(SYNC_BT_PLAYERS)) {
                            seatFromHost(jsonArray);
                            return;
                        }
                    } catch (JSONException e) {
                        log.error("received", e);
                    }
                }
                Constant.gameMethod.syncMessageCommunication(message);
            }
        });
    }

    /**
     * Host side: seats the host at point view 1 and the connected devices after it in slot order,
     * then sends the seating to every device. A newly joined device also gets the names already
     * chosen, as name sync messages. Runs on the main thread.
     */
    private void seatPlayers(String joinedAddress) {
        if (!Constant.isBluetooth || Constant.mPlaying) {
            return;
        }
        BluetoothAdapter adapter = Constant.bluetoothChatService.getmLocalBluetoothAdapter();
        String hostAddress = adapter.getAddress();
        String hostName = adapter.getName() != null ? adapter.getName() : hostAddress;
        List<Player> list = new ArrayList<>();
        list.add(new Player(hostAddress, hostName, 1, 1, 1, 0, 1));
        List<ConnectedThread> devices;
        synchronized (this) {
            devices = new ArrayList<>(mConnectedThreads);
        }
        for (ConnectedThread t : devices) {
            list.add(new Player(t.address, t.name, t.slot + 1, t.slot + 1, 1, 0, 1));
        }

        Constant.gameMethod.SetPlayer(list, true);
        Constant.gameMethod.updateInvitedPlayerList();

        try {
            JSONObject pointViews = new JSONObject();
            JSONObject names = new JSONObject();
            for (Player p : list) {
                Player stored = PlayerService.findPlayer(p.get_address());
                pointViews.put(p.get_address(), p.getPlayerPointView());
                names.put(p.get_address(), stored != null ? stored.get_name() : p.get_name());
            }
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put(SYNC_BT_PLAYERS, SYNC_BT_PLAYERS));
            jsonArray.put(new JSONObject().put("sync_who", hostAddress));
            jsonArray.put(new JSONObject().put("sync_players", pointViews));
            jsonArray.put(new JSONObject().put("sync_names", names));
            if (!devices.isEmpty()) {
                write(jsonArray.toString(), SEND_ALL);
            }

            if (joinedAddress != null) {
                Constant.gameMethod.syncNames(joinedAddress);
            }
        } catch (JSONException e) {
            log.error("seatPlayers", e);
        }

        Constant.gameMethod.setChangeLocalUserName();
    }

    /**
     * Client side: seats the players the host sent, drops the ones it no longer lists and takes
     * its own index from its point view. Runs on the main thread.
     */
    private void seatFromHost(JSONArray jsonArray) throws JSONException {
        if (!Constant.isBluetooth || Constant.mPlaying) {
            return;
        }
        JSONObject pointViews = null;
        JSONObject names = null;
        for (int i = 1; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            if (jo.has("sync_players")) {
                pointViews = jo.getJSONObject("sync_players");
            }
            if (jo.has("sync_names")) {
                names = jo.getJSONObject("sync_names");
            }
        }
        if (pointViews == null || names == null) {
            log.error("seatFromHost no players");
            return;
        }

        for (Player p : PlayerService.findAllPlayers()) {
            if (!pointViews.has(p.get_address())) {
                PlayerService.deletePlayer(p.get_address());
            }
        }

        String localAddress = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();
        List<Player> list = new ArrayList<>();
        Iterator<String> addresses = pointViews.keys();
        while (addresses.hasNext()) {
            String address = addresses.next();
            int pointView = pointViews.getInt(address);
            list.add(new Player(address, names.optString(address, address), pointView, pointView, 1, 0, 1));
            if (address.equals(localAddress)) {
                Constant.bluetoothChatService.setMyIndex(pointView - 1);
            }
        }
        Constant.bluetoothChatService.setHost(false);

        Constant.gameMethod.SetPlayer(list, true);
        Constant.gameMethod.updateInvitedPlayerList();
        Constant.gameMethod.setChangeLocalUserName();
    }

    /**
     * Host side, as the Internet path does for a peer that left: in the lobby the player is
     * removed and the others are seated again; in a game the player's cards and turn are recycled
     * here and, through message 121, on the other devices. With no device left in a game, the
     * game ends.
     */
    private void deviceLost(String address) {
        if (!Constant.isBluetooth) {
            return;
        }
        Player player = PlayerService.findPlayer(address);
        String name = player != null ? player.get_name() : address;
        int remaining = countConnectedDevices();
        if (!Constant.mPlaying) {
            Constant.gameMethod.customToast(null, null, null, name + " has left the room!", false);
            PlayerService.deletePlayer(address);
            seatPlayers(null);
        } else if (remaining == 0) {
            Constant.gameMethod.customToast(null, null, null, "All other players have disconnected!", false);
            Constant.gameMethod.leaveRoom();
        } else if (player != null && player.getPlayActive() == 1) {
            Constant.gameMethod.customToast(null, null, null, name + " has left the room!", false);
            Constant.gameMethod.recyclePlayers(address);
            Constant.gameMethod.setRecycleNextPlayer(address);
            try {
                JSONObject lostPlayers = new JSONObject().put(address, 1);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(new JSONObject().put(String.valueOf(121), lostPlayers.toString()));
                StringBuilder sb = new StringBuilder();
                sb.append("RECYCLE").append("_")
                        .append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
                sb.delete(0, sb.length());
            } catch (JSONException e) {
                log.error("deviceLost", e);
            }
        }
    }

    /**
     * Client side: without its host the lobby or game cannot go on.
     */
    private void hostLost() {
        if (!Constant.isBluetooth) {
            return;
        }
        Constant.gameMethod.customToast(null, null, null, "Your host left the room!", false);
        Constant.gameMethod.leaveRoom();
    }

    private static String deviceName(BluetoothDevice device) {
        String name = device.getName();
        return name != null ? name : device.getAddress();
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            log.error("close() of socket failed", e);
        }
    }

    /**
     * Waits for one incoming connection; the device that connects is this device's host.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private volatile boolean cancelled;

        AcceptThread(BluetoothServerSocket serverSocket) {
            mmServerSocket = serverSocket;
            setName("AcceptThread");
        }

        @Override
        public void run() {
            log.debug("BEGIN AcceptThread");
            while (!cancelled) {
                BluetoothSocket socket;
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    if (!cancelled) {
                        log.error("accept() failed", e);
                    }
                    break;
                }
                synchronized (BluetoothChatService.this) {
                    if (cancelled || !mConnectedThreads.isEmpty()) {
                        // already connected, or stopped while waiting
                        closeSocket(socket);
                    } else {
                        connected(socket, socket.getRemoteDevice(), 0, true);
                    }
                }
            }
            log.debug("END AcceptThread");
        }

        void cancel() {
            cancelled = true;
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                log.error("close() of server failed", e);
            }
        }
    }

    /**
     * Connects out to one device, then hands the socket over as a connected device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final int slot;
        private BluetoothSocket mmSocket;
        private volatile boolean cancelled;

        ConnectThread(BluetoothDevice device, int slot) {
            mmDevice = device;
            this.slot = slot;
            setName("ConnectThread-" + slot);
        }

        @Override
        public void run() {
            log.debug("BEGIN ConnectThread " + mmDevice.getAddress());
            // Discovery slows a connection down
            Constant.bluetoothChatService.getmLocalBluetoothAdapter().cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                log.error("connect() failed " + mmDevice.getAddress(), e);
                if (mmSocket != null) {
                    closeSocket(mmSocket);
                }
                if (!cancelled) {
                    connectionFailed(this, mmDevice);
                }
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (cancelled || !mConnectThreads.remove(this)) {
                    closeSocket(mmSocket);
                    return;
                }
                connected(mmSocket, mmDevice, slot, false);
            }
        }

        void cancel() {
            cancelled = true;
            if (mmSocket != null) {
                closeSocket(mmSocket);
            }
        }
    }

    /**
     * Reads the frames one connected device sends, for as long as its socket is open.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final DataInputStream mmInStream;
        private final DataOutputStream mmOutStream;
        private final String address;
        private final String name;
        private int slot;
        private volatile boolean cancelled;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device, int slot) throws IOException {
            mmSocket = socket;
            address = device.getAddress();
            name = deviceName(device);
            this.slot = slot;
            mmInStream = new DataInputStream(socket.getInputStream());
            mmOutStream = new DataOutputStream(socket.getOutputStream());
            setName("ConnectedThread-" + address);
        }

        @Override
        public void run() {
            log.debug("BEGIN ConnectedThread " + address);
            try {
                while (!cancelled) {
                    String sendTo = mmInStream.readUTF();
                    byte[] buffer = new byte[mmInStream.readInt()];
                    mmInStream.readFully(buffer);
                    received(this, sendTo, new String(buffer, UTF8));
                }
            } catch (IOException e) {
                if (!cancelled) {
                    log.error("disconnected " + address, e);
                    connectionLost(this);
                }
            }
            log.debug("END ConnectedThread " + address);
        }

        void write(String sendTo, String message) {
            byte[] bytes = message.getBytes(UTF8);
            try {
                synchronized (mmOutStream) {
                    mmOutStream.writeUTF(sendTo);
                    mmOutStream.writeInt(bytes.length);
                    mmOutStream.write(bytes);
                    mmOutStream.flush();
                }
            } catch (IOException e) {
                log.error("Exception during write to " + address, e);
            }
        }

        void cancel() {
            cancelled = true;
            closeSocket(mmSocket);
        }
    }
}
