/*
 * Exercises push-to-talk between the app and a second client. connect() launches the main screen
 * as alice, starts the service against the harness server, then opens an OkHttp WebSocket as bob
 * and records, in order, every text and binary message bob receives. A synthetic sine source feeds
 * the mic, and a static AudioTrack listener counts tone writes and tracks the loudest voice
 * sample. The Choreographer is paused, so await() moves the main looper one frame per turn while
 * real time passes for the network threads. tearDown must undo every piece of static shadow state.
 */
package com.echo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.ui.ConnectionState;
import app.ui.TalkState;
import io.github.jaredmdobson.concentus.OpusDecoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private MainActivity activity;
    private ServiceController<PttService> service;
    /**
     * Sockets opened as bob. tearDown closes them with normal-closure code 1000.
     */
    private final List<WebSocket> peers = new CopyOnWriteArrayList<>();
    /** Loudest sample the app wrote to a voice (speech) track, and how many tone (sonification) writes. */
    private final AtomicInteger voicePeak = new AtomicInteger();
    private final AtomicInteger toneWrites = new AtomicInteger();
    /**
     * Sonification tracks count as tones. Any other write is read as little-endian 16-bit PCM: the
     * high byte is sign-shifted and the low byte masked, so bytes 0xD0, 0x07 give (7<<8)|208 =
     * 2000. An odd trailing byte is ignored.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = (track, data, format) -> {
        if (track.getAudioAttributes().getContentType() == AudioAttributes.CONTENT_TYPE_SONIFICATION) {
            toneWrites.incrementAndGet();
            return;
        }
        for (int i = 0; i + 1 < data.length; i += 2) {
            voicePeak.accumulateAndGet(Math.abs((short) ((data[i + 1] << 8) | (data[i] & 255))), Math::max);
        }
    };

    @After
    public void tearDown() {
        for (WebSocket ws : peers) ws.close(1000, null);
        if (service != null) service.destroy();
        ShadowAudioTrack.removeAudioDataListener(output);
        ShadowAudioRecord.clearSource();
        // The detached oscilloscope runs its last frame, so no frame stays pending for the next test's screen.
        if (activity != null) ((ViewGroup) activity.binding.oscilloscope.getParent()).removeView(activity.binding.oscilloscope);
        // 100 ms of looper time lets the detached view's last frame run. The Choreographer is then
        // unpaused for later tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void holdingTalkButtonSendsOpusVoiceToThePeer() throws Exception {
        List<Object> bob = connect("talk1", true);
        PttService svc = service.get();
        press(MotionEvent.ACTION_DOWN);
        // Waits for bob to get alice's tx_start event and at least 10 voice frames, and for the
        // screen to show TRANSMITTING.
        await("voice at the peer", () -> bob.contains("event:tx_start:alice") && frames(bob) >= 10
                && activity.channelState.talkState == TalkState.TRANSMITTING);
        assertEquals("TALK", activity.binding.talkLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.talkLabel.getVisibility());
        assertEquals(View.INVISIBLE, activity.binding.lonelyHint.getVisibility());
        assertTrue("start tones", toneWrites.get() >= 1);
        assertTrue("mic on the oscilloscope", activity.binding.oscilloscope.dataPending);
        AudioManager audio = (AudioManager) Harness.app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals("call mode", AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The frames are Opus of the mic's tone: decoded they are 20 ms and not silent.
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        short[] pcm = new short[320];
        int peak = 0;
        for (Object o : bob) {
            if (!(o instanceof byte[])) continue;
            byte[] f = (byte[]) o;
            assertEquals(320, decoder.decode(f, 0, f.length, pcm, 0, 320, false));
            for (short s : pcm) peak = Math.max(peak, Math.abs(s));
        }
        assertTrue("peak " + peak, peak > 2000);

        press(MotionEvent.ACTION_UP);
        await("tx_stop at the peer", () -> bob.contains("event:tx_stop"));
        await("idle", () -> activity.channelState.talkState == TalkState.IDLE && !svc.transmitting);
        assertEquals(View.INVISIBLE, activity.binding.talkLabel.getVisibility());
        // After release, 200 ms of real time must add no frames.
        int sent = frames(bob);
        Thread.sleep(200);
        assertEquals("no voice after release", sent, frames(bob));
    }

    @Test
    public void peerTalkIsHeardAndShown() throws Exception {
        // Turned off so that only the receive-start tone is counted, and the stop must add none.
        Harness.prefs().edit().putBoolean("announce_rx_stop", false).commit();
        connect("talk2", false);
        WebSocket ws = peers.get(0);
        int tonesBefore = toneWrites.get();
        // bob announces his talk, then sends voice through the harness.
        ws.send("{\"type\":\"tx_start\"}");
        Harness.voice(ws);
        await("bob heard", () -> voicePeak.get() > 2000
                && activity.binding.speakerLabel.getVisibility() == View.VISIBLE);
        assertEquals("bob", activity.binding.speakerLabel.getText().toString());
        assertEquals(TalkState.RECEIVING, service.get().state.talkState);
        assertTrue("voice on the oscilloscope", activity.binding.oscilloscope.dataPending);
        // Only the current speaker is coloured, so exactly one span covers "bob".
        Spanned users = (Spanned) activity.binding.usersText.getText();
        ForegroundColorSpan[] spans = users.getSpans(0, users.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("bob", users.subSequence(users.getSpanStart(spans[0]), users.getSpanEnd(spans[0])).toString());
        await("receive start tones", () -> toneWrites.get() == tonesBefore + 1);

        ws.send("{\"type\":\"tx_stop\"}");
        await("bob stopped", () -> service.get().state.talkState == TalkState.IDLE
                && activity.binding.speakerLabel.getVisibility() == View.INVISIBLE);
        Thread.sleep(200);
        assertEquals("announce_rx_stop off: no stop tones", tonesBefore + 1, toneWrites.get());
    }

    @Test
    public void talkingAloneSaysLonely() {
        connect("talk3", false);
        // Closing bob's socket leaves alice alone. She may still talk, but the label reads
        // "LONELY" and the hint shows until release.
        peers.get(0).close(1000, null);
        await("alone", () -> service.get().state.users.size() == 1);
        press(MotionEvent.ACTION_DOWN);
        await("talking", () -> activity.channelState.talkState == TalkState.TRANSMITTING);
        assertEquals("LONELY", activity.binding.talkLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.lonelyHint.getVisibility());
        press(MotionEvent.ACTION_UP);
        await("idle", () -> activity.channelState.talkState == TalkState.IDLE);
        assertEquals(View.INVISIBLE, activity.binding.lonelyHint.getVisibility());
    }

    /** A press while bob talks is only a request (withdrawn on release); bob's talk start during ours waits for our end. */
    @Test
    public void talkWhileSomeoneElseTalks() throws Exception {
        // The mic is fed here, so frames reaching bob show that alice is really sending.
        List<Object> bob = connect("talk4", true);
        WebSocket ws = peers.get(0);
        PttService svc = service.get();
        press(MotionEvent.ACTION_DOWN);
        await("alice talks", () -> frames(bob) > 0);
        ws.send("{\"type\":\"tx_start\"}");
        // bob's start during alice's talk is queued; the talk state stays TRANSMITTING.
        await("queued", () -> !svc.pendingQueue.isEmpty());
        assertEquals(TalkState.TRANSMITTING, svc.state.talkState);
        press(MotionEvent.ACTION_UP);
        // Held again before our end: at the end the press becomes a request, withdrawn on release.
        press(MotionEvent.ACTION_DOWN);
        // Once alice's end is processed, bob becomes the speaker. The press that was held again is
        // sent as a request: a new tx_start from alice after her tx_stop, with txPending set.
        await("bob shown after our end", () -> svc.state.talkState == TalkState.RECEIVING
                && "bob".equals(svc.state.speaker) && bob.lastIndexOf("event:tx_start:alice") > bob.indexOf("event:tx_stop"));
        assertTrue(svc.txPending);
        press(MotionEvent.ACTION_UP);
        await("held request withdrawn", () -> bob.lastIndexOf("event:tx_stop") > bob.lastIndexOf("event:tx_start:alice"));

        // A fresh press while bob talks is also only a request. It sends tx_start, but no frames
        // and no transmitting, and release withdraws it with tx_stop.
        int sent = frames(bob);
        int stops = bob.lastIndexOf("event:tx_stop");
        press(MotionEvent.ACTION_DOWN);
        await("request", () -> bob.lastIndexOf("event:tx_start:alice") > stops);
        assertTrue(svc.txPending);
        assertFalse(svc.transmitting);
        press(MotionEvent.ACTION_UP);
        await("request withdrawn", () -> bob.lastIndexOf("event:tx_stop") > bob.lastIndexOf("event:tx_start:alice"));
        assertFalse(svc.txPending);
        assertEquals("no voice sent for a request", sent, frames(bob));
        assertEquals(TalkState.RECEIVING, svc.state.talkState);
    }

    /** Mid-talk, swapping by the channel bar and Leave on the main row say "Finish talking first" and change nothing. */
    @Test
    public void swapAndLeaveWaitForTheTalkToEnd() {
        // A monitor channel is set so that swapping between talk and monitor is possible.
        Harness.prefs().edit().putString("monitor_channel", "hear5@us").commit();
        connect("talk5", false);
        await("monitor", () -> activity.channelState.monitor != null && activity.channelState.monitor.state == ConnectionState.CONNECTED);
        press(MotionEvent.ACTION_DOWN);
        await("talking", () -> activity.channelState.talkState == TalkState.TRANSMITTING);
        while (shadowOf(Harness.app()).getNextStartedService() != null) continue;
        activity.binding.channelBar.performClick();
        assertEquals("Finish talking first", ShadowToast.getTextOfLatestToast());
        activity.binding.menuButton.performClick();
        pick("Channels");
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("#talk5")).getParent()).performClick();
        pick("Leave");
        // Two toasts in total for the three blocked attempts, the latest being the refusal.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Finish talking first", ShadowToast.getTextOfLatestToast());
        assertNull("nothing sent to the service", shadowOf(Harness.app()).getNextStartedService());
        // 400 ms of looper time lets any delayed work run before checking that channel, monitor
        // and talk state are unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("talk5@us", service.get().state.channel);
        assertEquals("hear5@us", service.get().state.monitor.channel);
        assertEquals(TalkState.TRANSMITTING, service.get().state.talkState);
        press(MotionEvent.ACTION_UP);
        await("idle", () -> activity.channelState.talkState == TalkState.IDLE);
    }

    /** alice connects to channel@us (mic fed with a 440 Hz tone), then bob joins; returns what bob receives. */
    private List<Object> connect(String channel, boolean mic) {
        ShadowAudioTrack.addAudioDataListener(output);
        // Sample n is 8000·sin(2π·440·n/16000), written little-endian. n lives in the source, so
        // the wave continues across reads, and each read sleeps 20 ms to pace like a real mic.
        if (mic) ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, n++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Harness.returningUser("alice", channel + "@us");
        activity = Harness.launch().get();
        // From here frames come only when the clock moves (await), so the oscilloscope's endless frame loop cannot spin an idle().
        ShadowChoreographer.setPaused(true);
        activity.binding.connectButton.performClick();
        service = Harness.runService(activity);
        await("connected", () -> service.get().state.state == ConnectionState.CONNECTED);
        List<Object> received = new CopyOnWriteArrayList<>();
        // bob joins the same channel with his own uuid and nickname. Text messages are stored as
        // strings and binary ones as byte arrays, which frames() counts.
        Request request = new Request.Builder().header("X-Echo-Build", "128")
                .url("ws://127.0.0.1:" + Harness.PORT + "/ws/audio?channel=" + channel + "&uuid=peer&slot=0&nick=bob").build();
        peers.add(new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                received.add(bytes.toByteArray());
            }
        }));
        // The talk button is enabled only once a second user is present.
        await("bob joined", () -> service.get().state.users.size() == 2 && activity.binding.talkButton.isEnabled());
        return received;
    }

    /** Harness.waitFor, but each turn also moves the clock one frame: the paused Choreographer draws only then. */
    private static void await(String what, BooleanSupplier condition) {
        // 15 s real-time deadline. Each turn moves the looper 16 ms and sleeps 16 ms of real time,
        // so UI frames and background threads both progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void press(int action) {
        // A touch at (10, 10) with time 0. The talk button must consume it, and the event is
        // recycled afterwards.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        assertTrue(activity.binding.talkButton.dispatchTouchEvent(event));
        event.recycle();
    }

    /** Taps the item with this title in the open popup menu. */
    private static void pick(String title) {
        // Idles first so the popup is showing, then taps every item whose title equals the given
        // text, then idles so the tap's work runs.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) find(shadowOf(Harness.app()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) list.performItemClick(list, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view matching the predicate, or null.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Counts the binary messages, which are the voice frames; text events are skipped.
     */
    private static int frames(List<Object> received) {
        int n = 0;
        for (Object o : received) if (o instanceof byte[]) n++;
        return n;
    }
}
