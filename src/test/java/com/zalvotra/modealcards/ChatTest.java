/*
 * Drives the table's chat from both ends: the app's own dialog sends to Bob, the InternetRemote
 * that TableSupport.appTurn seats, and lines Bob sends are read back from the drawer's chat list.
 * What reached Bob is taken from his device's raw messages, with the chat bean travelling as a
 * JSON string under "ch". The voice test swaps in a timed microphone source and the Speaker
 * shadow. Recording and playback then run in real time on the app's threads while the test polls
 * with AppTestSupport.waitFor. Playback is checked sample for sample against what Bob sent.
 */
package com.zalvotra.modealcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.bean.ChatBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The chat dialog and the drawer's chat list, text and voice, between the app (seat 2) and Bob
 * (seat 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After
    public void tearDown() {
        // Stops the app that appTurn started, so the next test starts it afresh.
        AppTestSupport.stopApp();
    }

    @Test
    public void textReachesBobAndBobsLinesFillTheDrawer() throws Exception {
        // No cards are set up; chat needs only a seated table with Bob on the other end.
        InternetRemote bob = TableSupport.appTurn(new int[0], new int[0]);

        TableSupport.activity.findViewById(R.id.chat_button).performClick();
        AppTestSupport.idle();
        Dialog chat = ShadowDialog.getLatestDialog();
        EditText text = (EditText) chat.findViewById(R.id.txtMsg);
        text.setText("Hello Bob");
        chat.findViewById(R.id.btnSend).performClick();

        // await waits up to 20 s for the first message to Bob with a "ch" field; chatBean parses
        // the bean out of that field's string value.
        JSONObject sent = chatBean(bob.device.await("ch", 20000));
        assertEquals(0, sent.getInt("chatType"));
        assertEquals("Hello Bob", sent.getString("chatMessage"));
        assertEquals(20, sent.getInt("chatAudioKey"));
        // Sending clears the input box.
        assertEquals("", text.getText().toString());
        // The chat button closes the dialog and opens it again.
        TableSupport.activity.findViewById(R.id.chat_button).performClick();
        assertFalse(chat.isShowing());
        TableSupport.activity.findViewById(R.id.chat_button).performClick();
        assertTrue(chat.isShowing());

        // Bob's 25 lines, sent at once, push the app's own line out of the list.
        for (int i = 1; i <= 25; i++) {
            sendChat(bob, new ChatBean(0, "line " + i, 10));
        }
        final ListView list = (ListView) TableSupport.activity.findViewById(R.id.chatList);
        assertTrue(AppTestSupport.waitFor(() -> "BOB: line 25".equals(row(list, list.getAdapter().getCount() - 1)), 20000));
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("BOB: line 1", row(list, 0));
    }

    @Test
    @Config(shadows = Speaker.class)
    public void voiceIsRecordedSentMergedAndPlayed() throws Exception {
        // played is static and outlives a test, so it is emptied before this one records.
        Speaker.played.clear();
        // The microphone gives a rising ramp in real time.
        final AtomicInteger recorded = new AtomicInteger();
        // Each read sleeps as long as its samples would last at 44100 per second (4410 samples
        // wait 100 ms). It then fills them with consecutive values from the shared counter, so
        // recorded ends as the total sample count.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupted read hands back no samples instead of filling the buffer.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) recorded.getAndIncrement();
                }
                return size;
            }
        });
        InternetRemote bob = TableSupport.appTurn(new int[0], new int[0]);

        TableSupport.activity.findViewById(R.id.chat_button).performClick();
        AppTestSupport.idle();
        View voice = ShadowDialog.getLatestDialog().findViewById(R.id.btnVoice);
        voice.performClick();
        // The button stays disabled while a recording is under way.
        assertFalse(voice.isEnabled());
        // The beep plays out, then 3 s are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Bob's app keeps the first message under each code, as syncMessageCommunication does.
        assertTrue(AppTestSupport.waitFor(() -> voice.isEnabled() && sum(received(bob)) == recorded.get(), 20000));

        // received keeps one bean per sequence code, so a resent copy is not counted twice; sizes
        // summing to recorded mean every sample arrived.
        List<JSONObject> fragments = received(bob);
        // More than one fragment shows the recording was split before sending.
        assertTrue(fragments.size() > 1);
        List<Short> heard = new ArrayList<>();
        for (JSONObject bean : fragments) {
            assertEquals(1, bean.getInt("chatType"));
            assertEquals(21, bean.getInt("chatAudioKey"));
            // Every fragment carries the whole recording's length as totalOfShort and its own
            // chatAudio length as numberOfShort.
            assertEquals(recorded.get(), bean.getLong("totalOfShort"));
            JSONArray audio = bean.getJSONArray("chatAudio");
            assertEquals(bean.getInt("numberOfShort"), audio.length());
            for (int i = 0; i < audio.length(); i++) {
                heard.add((short) audio.getInt(i));
            }
        }
        // Joined in arrival order, the fragments rebuild the ramp; both sides are cast to short,
        // so counts past 32767 wrap alike.
        for (int i = 0; i < heard.size(); i++) {
            assertEquals((short) i, (short) heard.get(i));
        }

        // Bob's 10000 samples arrive in three fragments, sent at once as his app sends them.
        short[] bobs = new short[10000];
        for (int i = 0; i < bobs.length; i++) {
            bobs[i] = (short) (7 * i);
        }
        // Slices of 4096 give fragments of 4096, 4096 and 1808 samples, each with 10000 as its
        // total. Values 7 * i pass 32767 and wrap when cast, e.g. sample 9999 is 69993.
        for (int from = 0; from < bobs.length; from += 4096) {
            ChatBean bean = new ChatBean(1, null, 11);
            short[] part = new short[Math.min(4096, bobs.length - from)];
            System.arraycopy(bobs, from, part, 0, part.length);
            bean.setChatAudio(part);
            bean.setNumberOfShort(part.length);
            bean.setTotalOfShort(bobs.length);
            sendChat(bob, bean);
        }
        final ListView list = (ListView) TableSupport.activity.findViewById(R.id.chatList);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 0, 20000));
        // A voice row shows the sender's name with no text, plus a listen button.
        assertEquals("BOB: ", row(list, list.getAdapter().getCount() - 1));
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        View listen = row.findViewById(R.id.listenButton);
        assertEquals(View.VISIBLE, listen.getVisibility());

        listen.performClick();
        File playback = new File(Constant.monopolyTableScreen.getPlaybackFilePath());
        // Right after the click the playback file holds two bytes per sample: 20000 for Bob's
        // 10000.
        assertEquals(2L * bobs.length, playback.length());
        // Playback is over once the speaker has every sample and the app has dropped its playback
        // thread; by then the file has been deleted.
        assertTrue(AppTestSupport.waitFor(() -> Speaker.played.size() >= bobs.length
                && Constant.monopolyTableScreen.getmPlaybackThread() == null, 20000));
        assertFalse(playback.exists());
        short[] played = new short[bobs.length];
        for (int i = 0; i < played.length; i++) {
            played[i] = Speaker.played.get(i);
        }
        assertArrayEquals(bobs, played);
    }

    /** Sends a chat message from Bob, tagged as GameMethod.sendChatMessage tags it. */
    private static void sendChat(InternetRemote bob, ChatBean bean) throws JSONException {
        // System.nanoTime keeps each tag distinct even for lines sent within the same second, as
        // in the 25-line loop.
        String tag = "CHAT_" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "_" + bob.device.pointView
                + "_" + System.nanoTime();
        bob.device.send(new JSONArray().put(new JSONObject().put("ch", new Gson().toJson(bean))), 0, tag, "ALL");
    }

    private static JSONObject chatBean(JSONArray message) throws JSONException {
        return new JSONObject(message.getJSONObject(0).getString("ch"));
    }

    /** The chat beans that reached Bob, one per code, in order of arrival. */
    private static List<JSONObject> received(InternetRemote bob) throws JSONException {
        Map<String, JSONObject> byCode = new LinkedHashMap<>();
        for (String raw : bob.device.rawMessages()) {
            JSONArray message = new JSONArray(raw);
            // Only messages with a seq code count, and only the first copy under each code;
            // LinkedHashMap keeps them in arrival order.
            String code = message.getJSONObject(0).optString("seq", null);
            if (code != null && !byCode.containsKey(code)) {
                // The sequenced content is itself a JSON string under seq_cont, parsed again
                // before looking for a chat bean.
                JSONArray content = new JSONArray(message.getJSONObject(1).getString("seq_cont"));
                if (content.getJSONObject(0).has("ch")) {
                    byCode.put(code, chatBean(content));
                }
            }
        }
        return new ArrayList<>(byCode.values());
    }

    private static long sum(List<JSONObject> beans) throws JSONException {
        long sum = 0;
        for (JSONObject bean : beans) {
            sum += bean.getInt("numberOfShort");
        }
        return sum;
    }

    /** The text of a drawer chat row, as the list shows it. */
    private static String row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A negative position, from count - 1 on an empty list, yields null instead of throwing.
        return position < 0 ? null
                : ((TextView) adapter.getView(position, null, list).findViewById(R.id.textViewName)).getText().toString();
    }

    /**
     * The speaker: keeps every sample written to an AudioTrack and, once the frames written pass
     * the track's notification marker, reports the marker as the platform does.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Synchronized, because the app's playback thread adds samples while the test thread reads
         * them.
         */
        static final List<Short> played = Collections.synchronizedList(new ArrayList<Short>());
        @RealObject
        private AudioTrack track;
        /**
         * Marker position the track asked for; while it is 0 no event is posted.
         */
        private int marker;
        private int written;

        @Implementation
        protected int native_set_marker_pos(int marker) {
            this.marker = marker;
            return 0;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = 0; i < size; i++) {
                played.add(data[offset + i]);
            }
            written += size;
            // Posts only on the write that crosses the marker, where written - size < marker <=
            // written. With a 10000 marker and 4096-sample writes, the third write (8192 to 12288)
            // posts it, once.
            if (marker > 0 && written >= marker && written - size < marker) {
                // Goes through AudioTrack's own static event entry with a weak reference to the
                // real track, so a listener set on that track is notified.
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(track)),
                        ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            }
            // Every sample is reported as written, so the caller never retries a short write.
            return size;
        }
    }
}
