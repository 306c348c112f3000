/*
 * Runs one of several unrelated jobs on whatever thread executes it, picked by taskId and applied
 * to target. The two long jobs are a push-to-talk transmit cycle and a receive playback loop. The
 * transmit cycle reads 20 ms of microphone audio at a time, encodes it with Opus, optionally seals
 * it with AES-GCM and sends it over the channel's WebSocket. The playback loop drains a shared
 * packet queue under its lock, decodes and levels the audio, and writes it to an audio track.
 * Smaller jobs ping a server four times to store a median latency and clock skew, connect a
 * channel, select text, start an oscilloscope's frame callbacks and refresh settings.
 */
package tasks;


import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;


import app.ui.AppPreferences;
import app.ui.AudioRouter;
import app.ui.ChannelConnection;
import app.ui.ChannelKey;
import app.ui.DataHandler;
import app.ui.DoubleHolder;
import app.ui.IncomingVoiceHandler;
import app.ui.OscilloscopeFrameCallback;
import app.ui.PacketParser;
import app.ui.ReflectiveCallback;
import app.ui.ServerInfo;
import app.ui.ServerList;
import app.ui.TalkState;
import app.ui.ToneGenerator;
import app.ui.TxState;
import app.ui.VoicePlayer;

import com.echo.client.MainActivity;
import com.echo.client.OscilloscopeView;
import com.echo.client.PttService;
import com.echo.client.SettingsActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.github.jaredmdobson.concentus.OpusEncoder;

import okhttp3.OkHttpClient;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Runs one task chosen by taskId. Each id casts target to a specific type, so a mismatched target
 * throws ClassCastException. Any id not listed does nothing.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the switch branch in run; ids other than 12 to 18 make run return without touching
     * target.
     */
    public final int taskId;
    /**
     * Object the chosen branch casts and works on; it must match the type that branch expects.
     */
    public final Object target;

    /**
     * Stores both values unchecked; a wrong target type only shows up as a ClassCastException when
     * run executes.
     */
    public TaskRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Each branch runs to completion on the calling thread; the transmit and playback branches
     * loop until a flag on their target is cleared, so they block that thread for as long as audio
     * flows.
     */
    @Override
    public final void run() {
        // Every Throwable, including checked ones from Cipher, the HTTP call or lock.wait, is
        // rethrown unchanged through sneakyThrow.
        try {
            switch (this.taskId) {
                case 12: {
                    // Connects the channel unless it has already been marked closed.
                    ChannelConnection channelConnection = (ChannelConnection) this.target;
                    if (channelConnection.closed) {
                        return;
                    }
                    channelConnection.connect();
                    return;
                }
                case 13: {
                    int value = MainActivity.ZERO;
                    ((TextInputEditText) this.target).selectAll();
                    return;
                }
                case 14: {
                    // Attaches only once; a second run sees attached already true and does
                    // nothing, so the frame callback is never posted twice.
                    OscilloscopeView oscilloscopeView = (OscilloscopeView) this.target;
                    if (!oscilloscopeView.attached) {
                        oscilloscopeView.attached = true;
                        OscilloscopeFrameCallback oscilloscopeFrameCallback = oscilloscopeView.frameCallback;
                        if (oscilloscopeFrameCallback != null) {
                            oscilloscopeView.choreographer.postFrameCallback(oscilloscopeFrameCallback);
                            return;
                        } else {
                            // Reached only when frameCallback was never assigned; attached has
                            // already been set to true at this point.
                            Intrinsics.throwUninitializedPropertyAccessException("frameCallback");
                            throw null;
                        }
                    }
                    return;
                }
                case 15: {
                    // One full transmit cycle: start command and tones, microphone capture while
                    // txActive holds, stop command and tones, then a reset to idle and a drain of
                    // queued events.
                    PttService pttService = (PttService) this.target;
                    boolean started = PttService.started;
                    // With no current link the whole cycle is skipped, with no command, tone or
                    // state change.
                    ChannelConnection currentLink = pttService.currentLink();
                    if (currentLink != null) {
                        // Cleared here and read again after capture; the closing tx_stop, end
                        // tones and vibration run only if it is still false then.
                        pttService.idleFlag = false;
                        currentLink.sendCommand("tx_start");
                        AudioRouter audioRouter = pttService.audioRouter;
                        if (audioRouter != null) {
                            audioRouter.requestCallStart();
                        }
                        List twoToneUp = ToneGenerator.twoToneUp;
                        List startTones = ToneGenerator.threeToneUp;
                        AppPreferences appPreferences = pttService.prefs;
                        if (appPreferences == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        // prefs is read three times with the same uninitialized check, so a
                        // missing prefs fails before any tone plays.
                        int toneDuration = appPreferences.getToneDuration();
                        AppPreferences appPreferences2 = pttService.prefs;
                        if (appPreferences2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        ToneGenerator.playTones(startTones, toneDuration, appPreferences2.getTxToneVolume(), new ReflectiveCallback(1, pttService, PttService.class, "toneError", "toneError(Ljava/lang/Exception;)V", 4));
                        AppPreferences appPreferences3 = pttService.prefs;
                        if (appPreferences3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        // Vibration defaults to on when the vibrate_tx key has never been stored.
                        if (((SharedPreferences) appPreferences3.prefs).getBoolean("vibrate_tx", true)) {
                            pttService.vibrate(3);
                        }
                        // Capture runs only if txActive is already set when the start tones
                        // finish; otherwise the cycle goes straight to its closing steps.
                        if (pttService.txActive.get()) {
                            // In Android's constants, 16000 Hz, CHANNEL_IN_MONO (16) and
                            // ENCODING_PCM_16BIT (2); the buffer is at least 1920 bytes, which is
                            // three 640-byte frames.
                            int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                            AudioRecord audioRecord = new AudioRecord(7, 16000, 16, 2, Math.max(minBufferSize, 1920));
                            // State 1 is AudioRecord.STATE_INITIALIZED; any other state logs the
                            // failure but still releases the recorder below.
                            if (audioRecord.getState() == 1) {
                                pttService.txState = TxState.TRANSMITTING;
                                pttService.publishState();
                                pttService.updateNotification("TRANSMITTING…");
                                audioRecord.startRecording();
                                pttService.log("Diag: mic opened");
                                // 640 bytes hold 320 16-bit samples, which is 20 ms of mono audio
                                // at 16 kHz, so each loop pass handles one frame.
                                byte[] pcm = new byte[640];
                                // Eight random bytes chosen once per transmit cycle; together with
                                // the frame counter they form the 12-byte GCM nonce of every
                                // packet in this cycle.
                                byte[] sessionNonce = new byte[8];
                                PacketParser.random.nextBytes(sessionNonce);
                                int frameCounter = 0;
                                // Loops until another thread clears txActive; a read in progress
                                // still finishes, so stopping can lag by up to one frame.
                                while (pttService.txActive.get()) {
                                    // Audio routing is requested again on every frame, not only at
                                    // the start of the cycle.
                                    AudioRouter audioRouter2 = pttService.audioRouter;
                                    if (audioRouter2 != null) {
                                        audioRouter2.requestCallStart();
                                    }
                                    // A zero or negative result skips encoding, sending and the
                                    // audio sink for that pass.
                                    int read = audioRecord.read(pcm, 0, pcm.length);
                                    if (read > 0) {
                                        OpusEncoder opusEncoder = pttService.encoder;
                                        byte[] packet = null;
                                        if (opusEncoder != null) {
                                            // Samples are little-endian; bytes 0x34, 0x12 give
                                            // (0x12 << 8) | 0x34 = 0x1234. The high byte is not
                                            // masked, so its sign carries into the short.
                                            int sampleCount = read / 2;
                                            for (int sample = 0; sample < sampleCount; sample++) {
                                                int offset = sample * 2;
                                                pttService.pcmBuffer[sample] = (short) ((pcm[offset + 1] << 8) | (pcm[offset] & 255));
                                            }
                                            try {
                                                // Encodes into the shared packetBuffer and copies
                                                // out only the encoded bytes, so the buffer can be
                                                // reused on the next frame.
                                                int encode = opusEncoder.encode(pttService.pcmBuffer, 0, sampleCount, pttService.packetBuffer, 0, pttService.packetBuffer.length);
                                                packet = Arrays.copyOf(pttService.packetBuffer, encode);
                                                Intrinsics.checkNotNullExpressionValue(packet, "copyOf(...)");
                                            } catch (Exception unused) {
                                                packet = null;
                                            }
                                        }
                                        // A non-null key switches the frame to the encrypted
                                        // format; a null key sends the bare Opus bytes.
                                        ChannelKey channelKey = currentLink.hostOverride;
                                        if (packet != null) {
                                            // Sealed packet is the 21-byte header followed by the
                                            // ciphertext and its 16-byte tag, so a 60-byte Opus
                                            // frame becomes 21 + 60 + 16 = 97 bytes.
                                            if (channelKey != null) {
                                                SecureRandom secureRandom = PacketParser.random;
                                                long currentTimeMillis = System.currentTimeMillis();
                                                // Header: type 2, session nonce, frame counter, timestamp; bytes 1..12 are the GCM IV.
                                                byte[] header = ByteBuffer.allocate(21).put((byte) 2).put(sessionNonce).putInt(frameCounter).putLong(currentTimeMillis).array();
                                                // A new Cipher is created for every frame, so no
                                                // cipher state carries from one packet to the next.
                                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                                SecretKeySpec keySpec = new SecretKeySpec(channelKey.keyBytes, "AES");
                                                // Incremented after the header is built, so the
                                                // first frame carries counter 0, the next 1, and so
                                                // on within the cycle.
                                                frameCounter++;
                                                // Tag length is 128 bits; the IV is the header's
                                                // bytes 1 through 12, which are the 8-byte session
                                                // nonce plus the 4-byte counter.
                                                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, header, 1, 12));
                                                Charset charset = Charsets.UTF_8;
                                                byte[] bytes = channelKey.id.getBytes(charset);
                                                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                                // Authenticated data is the channel id in UTF-8
                                                // followed by the whole header, so the timestamp and
                                                // type byte are bound to the tag without being
                                                // encrypted.
                                                cipher.updateAAD(bytes);
                                                cipher.updateAAD(header);
                                                // doFinal returns the ciphertext with the tag
                                                // appended at its end.
                                                byte[] sealed = cipher.doFinal(packet);
                                                Intrinsics.checkNotNull(header);
                                                Intrinsics.checkNotNull(sealed);
                                                int length = header.length;
                                                int sealedLength = sealed.length;
                                                // Copies the header into a buffer big enough for
                                                // both parts, then appends the sealed bytes after
                                                // it.
                                                byte[] copyOf = Arrays.copyOf(header, length + sealedLength);
                                                System.arraycopy(sealed, 0, copyOf, length, sealedLength);
                                                Intrinsics.checkNotNull(copyOf);
                                                packet = copyOf;
                                            }
                                            // A frame produced while the link is down or has no
                                            // socket is dropped, not queued.
                                            if (currentLink.isConnected()) {
                                                okhttp3.WebSocket webSocket = currentLink.socket;
                                                if (webSocket != null) {
                                                    okio.ByteString emptyBytes = okio.ByteString.EMPTY;
                                                    webSocket.send(okio.ByteString.of(packet));
                                                }
                                            }
                                        }
                                        // Runs on every frame with a positive read, whether or not
                                        // a packet was sent.
                                        pttService.logDiag("microphone");
                                        // Receives only the first read bytes of pcm, copied, so
                                        // the sink never sees stale bytes left in the buffer from
                                        // an earlier frame.
                                        DataHandler dataHandler = pttService.audioSink;
                                        if (dataHandler != null) {
                                            byte[] pcmCopy = Arrays.copyOf(pcm, read);
                                            Intrinsics.checkNotNullExpressionValue(pcmCopy, "copyOf(...)");
                                            dataHandler.invoke(pcmCopy);
                                        }
                                    }
                                }
                                // stop is called only on the path where recording started; the
                                // failed-state path goes straight to release.
                                audioRecord.stop();
                            } else {
                                // The state number is logged as is for diagnosis.
                                pttService.log("Diag: mic could not be opened (state " + audioRecord.getState() + ")");
                            }
                            audioRecord.release();
                            pttService.log("Diag: mic closed");
                            // Cleared after the mic is released, so txActive is false once capture
                            // has ended, whichever path it took.
                            pttService.txActive.set(false);
                        }
                        // Closing steps mirror the opening ones: stop command, audio routing, end
                        // tones and optional vibration.
                        if (!pttService.idleFlag) {
                            currentLink.sendCommand("tx_stop");
                            AudioRouter audioRouter3 = pttService.audioRouter;
                            if (audioRouter3 != null) {
                                audioRouter3.requestCallStart();
                            }
                            List twoToneUp2 = ToneGenerator.twoToneUp;
                            // Plays the falling tone set where the start of the cycle used the
                            // rising one.
                            List endTones = ToneGenerator.threeToneDown;
                            AppPreferences appPreferences4 = pttService.prefs;
                            if (appPreferences4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                throw null;
                            }
                            int toneDuration2 = appPreferences4.getToneDuration();
                            AppPreferences appPreferences5 = pttService.prefs;
                            if (appPreferences5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                throw null;
                            }
                            // The end-tone log line comes after playTones returns.
                            ToneGenerator.playTones(endTones, toneDuration2, appPreferences5.getTxToneVolume(), new ReflectiveCallback(1, pttService, PttService.class, "toneError", "toneError(Ljava/lang/Exception;)V", 5));
                            pttService.log("Diag: end tone done");
                            AppPreferences appPreferences6 = pttService.prefs;
                            if (appPreferences6 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                throw null;
                            }
                            if (((SharedPreferences) appPreferences6.prefs).getBoolean("vibrate_tx", true)) {
                                pttService.vibrate(3);
                            }
                        }
                        // Resets transmit fields and republishes state before handling deferred
                        // events, so those handlers see an idle service.
                        pttService.transmitting = false;
                        pttService.log("Diag: cycle complete");
                        pttService.recordThread = null;
                        pttService.txState = TxState.IDLE;
                        pttService.publishState();
                        pttService.updateNotification(pttService.statusText());
                        // Polls until the queue is empty; each pair is handled in queue order as a
                        // connection and a message string.
                        for (Pair pair = (Pair) pttService.pendingQueue.poll(); pair != null; pair = (Pair) pttService.pendingQueue.poll()) {
                            pttService.handleEvent((ChannelConnection) pair.getFirst(), (String) pair.getSecond());
                        }
                        // When busy is set after the cycle, a new transmission may start at once,
                        // but only on a connected link with no tx_start already pending.
                        if (pttService.busy) {
                            ChannelConnection currentLink2 = pttService.currentLink();
                            if (currentLink2 != null && currentLink2.isConnected() && !pttService.txPending) {
                                // While receiving, only a tx_start request is sent and txPending
                                // marks it; without receiving, startTalking is called directly.
                                if (pttService.state.talkState == TalkState.RECEIVING) {
                                    ChannelConnection currentLink3 = pttService.currentLink();
                                    if (currentLink3 != null) {
                                        pttService.txPending = true;
                                        currentLink3.sendCommand("tx_start");
                                        return;
                                    }
                                    return;
                                }
                                pttService.startTalking();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 16: {
                    ServerInfo serverInfo = (ServerInfo) this.target;
                    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                    requestBuilder.url(StringsKt.trimEnd(StringsKt.replace(StringsKt.replace(serverInfo.url, "wss://", "https://", false), "ws://", "http://", false), '/') + "/ping");
                    okhttp3.Request request = requestBuilder.build();
                    // Four attempts, indexes 0 to 3; each one that succeeds adds one elapsed time.
                    IntRange attempts = RangesKt.until(0, 4);
                    ArrayList pingTimes = new ArrayList();
                    Iterator it = attempts.iterator();
                    while (it.hasNext()) {
                        it.next();
                        Long elapsed = null;
                        try {
                            long nanoTime = System.nanoTime();
                            OkHttpClient client = (OkHttpClient) ServerList.pinger.getValue();
                            // The getClass call only forces a null check on the client.
                            client.getClass();
                            okhttp3.Response response = client.newCall(request).execute();
                            boolean successful;
                            try {
                                int code = response.code();
                                // Only 2xx responses count; any other status adds no timing and
                                // leaves clockSkew unchanged.
                                successful = 200 <= code && code < 300;
                                if (successful) {
                                    String header = response.header("Date");
                                    // Skew is server time minus local time in ms; a server that is
                                    // 2 s ahead stores 2000.
                                    Date date = header != null ? response.headers().getDate("Date") : null;
                                    if (date != null) {
                                        ServerList.clockSkew = date.getTime() - System.currentTimeMillis();
                                    }
                                }
                            } catch (Throwable th) {
                                // The response is closed on both paths, and a failure inside the
                                // block is rethrown to the outer catch, which drops the attempt.
                                CloseableKt.closeFinally(response, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(response, null);
                            if (successful) {
                                // Measured from before the call until after the response is
                                // closed, converted from nanoseconds to whole milliseconds.
                                elapsed = (System.nanoTime() - nanoTime) / 1000000;
                            }
                        } catch (Exception unused) {
                        }
                        if (elapsed != null) {
                            pingTimes.add(elapsed);
                        }
                    }
                    // The first round trip is left out; the median of the rest is stored.
                    int size = pingTimes.size() - 1;
                    Collection laterPings;
                    // One or zero successes leave nothing after the first is dropped; two
                    // successes keep just the last; otherwise indexes 1 onward are copied.
                    if (size <= 0) {
                        laterPings = EmptyList.INSTANCE;
                    } else if (size == 1) {
                        if (pingTimes.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        laterPings = CollectionsKt.listOf(pingTimes.get(pingTimes.size() - 1));
                    } else {
                        ArrayList remaining = new ArrayList(size);
                        int count = pingTimes.size();
                        for (int index = 1; index < count; index++) {
                            remaining.add(pingTimes.get(index));
                        }
                        laterPings = remaining;
                    }
                    List sorted;
                    // The timings are sorted ascending as Long values before the median is taken.
                    if (laterPings.size() <= 1) {
                        sorted = CollectionsKt.toList(laterPings);
                    } else {
                        Object[] array = laterPings.toArray(new Comparable[0]);
                        Comparable[] comparables = (Comparable[]) array;
                        Intrinsics.checkNotNullParameter(comparables, "<this>");
                        if (comparables.length > 1) {
                            Arrays.sort(comparables);
                        }
                        sorted = ArraysKt.asList(array);
                    }
                    // With no usable timings the region's entry is removed, not left stale.
                    if (sorted.isEmpty()) {
                        ServerList.pingTimes.remove(serverInfo.region);
                        return;
                    } else {
                        // Index size / 2 picks the middle of odd lists and the upper middle of
                        // even ones; [40, 55, 70] gives 55, [40, 70] gives 70.
                        ServerList.pingTimes.put(serverInfo.region, sorted.get(sorted.size() / 2));
                        return;
                    }
                }
                case 17: {
                    int stream = SettingsActivity.DEFAULT_STREAM;
                    SettingsActivity settingsActivity = (SettingsActivity) this.target;
                    // Does nothing once the activity has been destroyed.
                    if (settingsActivity.isDestroyed()) {
                        return;
                    }
                    settingsActivity.refreshServerSelection();
                    return;
                }
                case 18: {
                    // Plays received audio until running is cleared: it buffers up to a target
                    // level, plays until six empty polls in a row, then buffers again.
                    VoicePlayer voicePlayer = (VoicePlayer) this.target;
                    // 320 samples is one 20 ms frame at 16 kHz; pcm holds those same samples as
                    // little-endian bytes.
                    short[] samples = new short[320];
                    byte[] pcm = new byte[640];
                    while (voicePlayer.running) {
                        int misses;
                        boolean catchingUp;
                        int catchUpCount;
                        // pending is read and polled only while holding lock, which it shares with
                        // whatever code adds packets.
                        synchronized (voicePlayer.lock) {
                            // Waits until enough packets are buffered before playing.
                            while (voicePlayer.running && voicePlayer.pending.size() < voicePlayer.targetLevel()) {
                                // The timed wait rechecks running and the queue size at least
                                // every 100 ms even if nothing notifies.
                                voicePlayer.lock.wait(100L);
                            }
                            // Counters restart after each buffering pause, so catch-up and miss
                            // counting begin fresh.
                            misses = 0;
                            catchingUp = false;
                            catchUpCount = 0;
                        }
                        // Ends after the sixth miss in a row; misses 1 to 5 are still played as
                        // concealment frames.
                        while (voicePlayer.running && misses <= 5) {
                            int size;
                            synchronized (voicePlayer.lock) {
                                size = voicePlayer.pending.size();
                            }
                            // The upper threshold is packetSource() / 20 clamped between
                            // targetLevel + 2 and 100. With target 3 and a source of 200, it is
                            // 10, so more than 10 queued packets start catching up.
                            if (size > RangesKt.coerceIn(((Number) voicePlayer.packetSource.invoke()).intValue() / 20, voicePlayer.targetLevel() + 2, 100)) {
                                catchingUp = true;
                            } else if (size <= voicePlayer.targetLevel()) {
                                catchingUp = false;
                            }
                            // While the buffer is too full, every fourth packet is dropped.
                            boolean dropPacket = false;
                            // Counts only while catching up, so packets 4, 8, 12 and so on of that
                            // stretch are dropped.
                            if (catchingUp) {
                                catchUpCount++;
                                dropPacket = catchUpCount % 4 == 0;
                            }
                            byte[] packet;
                            synchronized (voicePlayer.lock) {
                                packet = (byte[]) voicePlayer.pending.pollFirst();
                            }
                            // A null poll means the queue was empty at that moment.
                            if (packet == null) {
                                misses++;
                            } else {
                                misses = 0;
                            }
                            if (packet == null && misses > 5) {
                                break;
                            }
                            int decoded;
                            try {
                                if (packet != null) {
                                    // Output is capped at 320 samples per frame.
                                    decoded = voicePlayer.decoder.decode(packet, 0, packet.length, samples, 0, 320, false);
                                } else {
                                    // Decoding a null packet asks the Opus decoder for concealment
                                    // audio to fill the gap.
                                    decoded = voicePlayer.decoder.decode(null, 0, 0, samples, 0, 320, false);
                                }
                            } catch (Exception unused) {
                                // A packet that fails to decode is replaced by concealment audio;
                                // if that also fails, a frame of silence is used.
                                try {
                                    decoded = voicePlayer.decoder.decode(null, 0, 0, samples, 0, 320, false);
                                } catch (Exception unused2) {
                                    ArraysKt.fill(samples, (short) 0, 0, samples.length);
                                    decoded = 320;
                                }
                            }
                            // A dropped packet was still decoded, so decoder state stays in step,
                            // but it is not played; sequence counts the drops.
                            if (dropPacket && packet != null) {
                                voicePlayer.sequence++;
                            } else {
                                // When listener returns true, the frame is decoded but neither
                                // played nor delivered.
                                if (!((Boolean) voicePlayer.listener.invoke()).booleanValue()) {
                                    DoubleHolder doubleHolder = voicePlayer.volume;
                                    doubleHolder.getClass();
                                    if (decoded > 0) {
                                        double sumOfSquares = 0.0d;
                                        for (int sample = 0; sample < decoded; sample++) {
                                            double value = samples[sample];
                                            sumOfSquares += value * value;
                                        }
                                        // RMS of the decoded frame; the gain aims the level toward
                                        // 3000.
                                        double sqrt = Math.sqrt(sumOfSquares / decoded);
                                        // Quiet frames below an RMS of 300 are never boosted and
                                        // can only pull gain down toward 1. Otherwise the gain is
                                        // 3000 / RMS, clamped to 0.25..4, so an RMS of 1500 gives
                                        // 2.0.
                                        double targetGain = sqrt < 300.0d ? Math.min(doubleHolder.value, 1.0d) : Math.min(Math.max(3000.0d / sqrt, 0.25d), 4.0d);
                                        double currentGain = doubleHolder.value;
                                        // Moves half the gap when lowering and 5 percent when
                                        // raising. From gain 1.0, a target of 0.5 gives 0.75, and
                                        // a target of 2.0 gives 1.05.
                                        doubleHolder.value = currentGain + ((targetGain - currentGain) * (targetGain < currentGain ? 0.5d : 0.05d));
                                        for (int sample = 0; sample < decoded; sample++) {
                                            // The scaled value is truncated and clamped to 16-bit
                                            // range, so loud peaks clip instead of wrapping
                                            // around.
                                            samples[sample] = (short) RangesKt.coerceIn((int) (samples[sample] * doubleHolder.value), -32768, 32767);
                                        }
                                    }
                                    // Packs samples low byte first, the reverse of the unpacking
                                    // done on the transmit side.
                                    for (int sample = 0; sample < decoded; sample++) {
                                        int offset = sample * 2;
                                        short value = samples[sample];
                                        pcm[offset] = (byte) (value & 255);
                                        pcm[offset + 1] = (byte) ((value >> 8) & 255);
                                    }
                                    // Writes exactly decoded * 2 bytes; concealment and silence
                                    // frames are played as well.
                                    voicePlayer.track.write(pcm, 0, decoded * 2);
                                    // Only frames decoded from a real packet are passed on, each
                                    // as a copy of that frame's bytes.
                                    if (packet != null) {
                                        IncomingVoiceHandler incomingVoiceHandler = voicePlayer.errorListener;
                                        byte[] pcmCopy = Arrays.copyOf(pcm, decoded * 2);
                                        Intrinsics.checkNotNullExpressionValue(pcmCopy, "copyOf(...)");
                                        incomingVoiceHandler.deliver(pcmCopy);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw here only satisfies the compiler, and T is
            // inferred as an unchecked type at this call.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so the original throwable, checked or not, is
        // what propagates.
        throw (T) thrown;
    }
}
