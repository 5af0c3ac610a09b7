package com.zalvotra.modealcards.util;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another player's device, played by the test. It speaks the app's own messages: every sequence it
 * receives is acknowledged, pings are answered, and as a guest it answers the host's start
 * handshake (save-record check, seats, deal-out) the way the app's GameMethod does.
 */
public class RemoteDevice {

    /** Sends one raw message from this device to the given address ("ALL" for everyone). */
    public interface Link {
        void send(String text, String toAddress);
    }

    public final String name;
    public String address;
    public String appAddress;
    public int pointView;
    public Link link;
    /** Answer the host's start handshake as a guest would. */
    public boolean guest = true;
    public int[] deck;
    /**
     * The save records this device holds, "key;pointView" as SaveRecordService keeps them; it
     * reports those of the checking host in its sync_sk, as GameMethod.processWaitSyncSaveRecord
     * does.
     */
    public final List<String> saveKeys = new CopyOnWriteArrayList<>();

    private final List<JSONArray> contents = new CopyOnWriteArrayList<>();
    private final List<String> raw = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> sent = new HashMap<>();
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    private int lastSync;

    public RemoteDevice(String name) {
        this.name = name;
    }

    /** A raw message from the app reaching this device. */
    public void receive(String text) {
        raw.add(text);
        try {
            JSONArray array = new JSONArray(text);
            JSONObject first = array.getJSONObject(0);
            if (first.has("ping")) {
                link.send(new JSONArray().put(new JSONObject().put("resp_ping", "resp_ping")).toString(), appAddress);
            } else if (first.has("ping_to")) {
                link.send(new JSONArray().put(new JSONObject().put("resp_ping_to", "resp_ping_to"))
                        .put(new JSONObject().put("sync_who", address)).toString(), appAddress);
            } else if (first.has("req_seq")) {
                String code = first.getString("req_seq");
                String[] message = sent.get(code);
                if (message != null && address.equals(array.getJSONObject(1).getString("req_seq_to"))) {
                    link.send(new JSONArray().put(new JSONObject().put("r_seq", code))
                            .put(new JSONObject().put("r_seq_cont", message[0]))
                            .put(new JSONObject().put("r_seq_type", Integer.parseInt(message[1])))
                            .put(new JSONObject().put("r_seq_to", array.getJSONObject(2).getString("req_seq_frm")))
                            .put(new JSONObject().put("r_seq_frm", address)).toString(), appAddress);
                }
            } else if (first.has("seq") || first.has("r_seq")) {
                boolean resent = first.has("r_seq");
                String code = first.getString(resent ? "r_seq" : "seq");
                String content = array.getJSONObject(1).getString(resent ? "r_seq_cont" : "seq_cont");
                String from = array.getJSONObject(resent ? 4 : 3).getString(resent ? "r_seq_frm" : "seq_frm");
                if (code.startsWith("SYNC-")) {
                    lastSync = Math.max(lastSync, Integer.parseInt(code.substring(5)));
                }
                link.send(new JSONArray().put(new JSONObject().put("resp_seq_id", code))
                        .put(new JSONObject().put("resp_seq_frm", address))
                        .put(new JSONObject().put("resp_seq_to", from)).toString(), from);
                // A resend (r_seq) of a code already received is only acknowledged again.
                if (seen.add(code) || !resent) {
                    JSONArray message = new JSONArray(content);
                    contents.add(message);
                    if (guest) {
                        answerHost(message, from);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(text, e);
        }
    }

    private void answerHost(JSONArray message, String host) throws JSONException {
        JSONObject first = message.getJSONObject(0);
        if (first.has("sync_csr")) {
            JSONArray answer = new JSONArray().put(new JSONObject().put("sync_csr", "sync_csr"))
                    .put(new JSONObject().put("sync_who", address));
            JSONArray keys = new JSONArray();
            for (String key : saveKeys) {
                if (key.contains(value(message, "sync_host"))) {
                    keys.put(key);
                }
            }
            if (keys.length() > 0) {
                answer.put(new JSONObject().put("sync_sk", keys.toString()));
            }
            send(answer, 0, "SAVE_RECORD_" + address, host);
        } else if (first.has("120")) {
            String players = value(message, "sync_players");
            if (players != null) {
                pointView = new JSONObject(players).getInt(address);
            }
            send(new JSONArray().put(new JSONObject().put("120", "120"))
                    .put(new JSONObject().put("sync_who", address)), 0, "PLAYERS_" + pointView, host);
        } else if (first.has("play") && !first.getString("play").isEmpty()) { // empty: a resumed game, no deal
            JSONArray keys = new JSONArray(first.getString("play"));
            deck = new int[keys.length()];
            for (int i = 0; i < deck.length; i++) {
                deck[i] = keys.getInt(i);
            }
            send(new JSONArray().put(new JSONObject().put("116", "116"))
                    .put(new JSONObject().put("sync_who", address)), 0, "DEAL_OUT" + pointView, host);
        }
    }

    /** Sends a message from this device, wrapped as GameMethod.sync2 wraps it. */
    public String send(JSONArray message, int type, String tag, String to) {
        String code = type == 1 ? "SYNC-" + (++lastSync) : tag;
        try {
            String text = new JSONArray().put(new JSONObject().put("seq", code))
                    .put(new JSONObject().put("seq_cont", message.toString()))
                    .put(new JSONObject().put("seq_type", type))
                    .put(new JSONObject().put("seq_frm", address)).toString();
            sent.put(code, new String[] {message.toString(), String.valueOf(type)});
            link.send(text, to);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return code;
    }

    public String send(JSONArray message, int type, String tag) {
        return send(message, type, tag, appAddress);
    }

    /**
     * Starts a new game as its host, as GameMethod.checkSaveRecord, beforeStartGame and
     * MonopolyTableScreen.init do: the save-record check, the seats (this device 1, the app 2) and
     * the deck in the given order. Returns once the app has dealt and reported back, having taken
     * the first turn.
     */
    public void hostNewGame(String hostId, int[] order) throws Exception {
        guest = false;
        pointView = 1;
        deck = order;
        send(new JSONArray().put(new JSONObject().put("sync_csr", "sync_csr"))
                .put(new JSONObject().put("sync_who", address))
                .put(new JSONObject().put("sync_host", hostId)), 0, "SAVE_RECORD_" + address);
        await("sync_csr", 20000);
        JSONObject seats = new JSONObject().put(address, 1).put(appAddress, 2);
        send(message("120", "sync_who", address, "sync_players", seats.toString(), "sync_resume", false,
                "sync_nsr", hostId + "_01-01-2026_10:00_001"), 0, "PLAYERS_1");
        await("120", 20000);
        JSONArray keys = new JSONArray();
        for (int key : order) {
            keys.put(key);
        }
        send(new JSONArray().put(new JSONObject().put("play", keys.toString())), 0, "PLAY_10:00:00");
        await("116", 180000);
        send(new JSONArray().put(new JSONObject().put("100", 100)).put(new JSONObject().put("sync_turn", 1))
                .put(new JSONObject().put("sync_c_act", "3")), 1, null);
    }

    /**
     * Draws the given deck-one cards (their numbers, top first) into this device's hand, as
     * AsyncTaskRunner 106 reports a draw.
     */
    public void draw(int... numbers) throws JSONException {
        JSONArray hand = new JSONArray();
        for (int number : numbers) {
            hand.put(new JSONArray().put(deck[number]).put(number));
        }
        send(message("106", "sync_who", address, "sync_hand", hand.toString(), "sync_c_act", "3"), 1, null);
    }

    /** Ends this device's turn and hands it to the given seat, as a Pass does. */
    public void passTo(int nextPointView) throws JSONException {
        send(message("119", "sync_who", address), 1, null);
        send(new JSONArray().put(new JSONObject().put("100", 100)).put(new JSONObject().put("sync_who", address))
                .put(new JSONObject().put("sync_turn", nextPointView)).put(new JSONObject().put("sync_c_act", "3")), 1, null);
    }

    /**
     * A deck of all card keys 1..total in which the given keys lie at the given deck positions
     * (cards are dealt from the highest position down).
     */
    public static int[] deckWith(int total, int[] positions, int[] keys) {
        int[] order = new int[total];
        boolean[] used = new boolean[total + 1];
        for (int i = 0; i < positions.length; i++) {
            order[positions[i]] = keys[i];
            used[keys[i]] = true;
        }
        int next = 1;
        for (int i = 0; i < total; i++) {
            if (order[i] == 0) {
                while (used[next]) {
                    next++;
                }
                order[i] = next;
                used[next] = true;
            }
        }
        return order;
    }

    /** Numbers sequences from 1 again, as every device does on a Play again (all deleted). */
    public void restartSequences() {
        lastSync = 0;
        sent.clear();
    }

    /** Tells the others this device's name, as GameMethod.setChangeLocalUserName does. */
    public void sendName() {
        send(message("115", "sync_who", address, "sync_name", name), 0, "NAME_" + address + "_1", "ALL");
    }

    /** Builds a message the way the app does: its key first, then the given fields in order. */
    public static JSONArray message(String key, Object... fields) {
        try {
            JSONArray array = new JSONArray().put(new JSONObject().put(key, key));
            for (int i = 0; i < fields.length; i += 2) {
                array.put(new JSONObject().put((String) fields[i], fields[i + 1]));
            }
            return array;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<JSONArray> messages(String key) {
        List<JSONArray> list = new ArrayList<>();
        for (JSONArray a : contents) {
            if (a.optJSONObject(0) != null && a.optJSONObject(0).has(key)) {
                list.add(a);
            }
        }
        return list;
    }

    public List<String> rawMessages() {
        return raw;
    }

    /** Waits until a message under the key has arrived and returns the latest one. */
    public JSONArray await(final String key, long timeoutMs) throws Exception {
        AppTestSupport.waitFor(() -> !messages(key).isEmpty(), timeoutMs);
        List<JSONArray> list = messages(key);
        assertNotNull("no message " + key + " reached " + name, list.isEmpty() ? null : list);
        return list.get(list.size() - 1);
    }

    public static String value(JSONArray message, String field) throws JSONException {
        for (int i = 1; i < message.length(); i++) {
            JSONObject o = message.getJSONObject(i);
            if (o.has(field)) {
                return o.getString(field);
            }
        }
        return null;
    }

}
