/*
 * Decodes received Opus voice packets and plays them through an AudioTrack as 16 kHz mono 16-bit
 * audio. The constructor builds the decoder and track, starts playback and launches a
 * "voice-player" thread (TaskRunnable variant 18) over this object. enqueue adds packets to the
 * pending queue under the shared lock and wakes that thread. stop clears running, wakes the
 * thread, waits for it briefly and releases the track.
 */
package app.ui;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayDeque;

import io.github.jaredmdobson.concentus.OpusDecoder;

import tasks.TaskRunnable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class VoicePlayer {
    public final OpusDecoder decoder;
    public final ConnectTaskFactory packetSource;
    public final MonitorCondition listener;
    public final IncomingVoiceHandler errorListener;
    public final DoubleHolder volume;
    public final Thread playerThread;
    public final AudioTrack track;
    public final ConnectTaskFactory bufferSetting;
    public final ArrayDeque pending;
    /**
     * Guards pending and is also the monitor that the player thread is woken through.
     */
    public final Object lock;
    /**
     * Volatile, so the player thread sees stop's false without taking the lock.
     */
    public volatile boolean running;
    public volatile int sequence;

    public VoicePlayer(ConnectTaskFactory bufferSetting, ConnectTaskFactory packetSource, MonitorCondition listener, IncomingVoiceHandler errorListener) {
        this.bufferSetting = bufferSetting;
        this.errorListener = errorListener;
        this.listener = listener;
        this.packetSource = packetSource;
        OpusDecoder opusDecoder;
        try {
            // 16000 Hz and one channel, matching the track's format below.
            opusDecoder = new OpusDecoder(16000, 1);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
        this.decoder = opusDecoder;
        // Encoding 2, channel mask 4 and transfer mode 1 are the Android constants for 16-bit PCM,
        // mono output and streaming; the buffer is twice the minimum size for that format.
        AudioTrack audioTrackBuild = new AudioTrack.Builder().setAudioAttributes(AudioRouter.speechAttributes).setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setEncoding(2).setChannelMask(4).build()).setBufferSizeInBytes(AudioTrack.getMinBufferSize(16000, 4, 2) * 2).setTransferMode(1).build();
        Intrinsics.checkNotNullExpressionValue(audioTrackBuild, "build(...)");
        audioTrackBuild.play();
        this.track = audioTrackBuild;
        DoubleHolder doubleHolder = new DoubleHolder();
        // Playback volume starts at unity gain.
        doubleHolder.value = 1.0d;
        this.volume = doubleHolder;
        this.pending = new ArrayDeque();
        this.lock = new Object();
        this.running = true;
        Thread thread = new Thread(new TaskRunnable(18, this), "voice-player");
        thread.start();
        this.playerThread = thread;
    }

    public final int targetLevel() {
        // The setting is read on every call, divided by 20 and clamped to 1..15: 100 gives 5, 10
        // gives 1 (0 raised), and 500 gives 15 (25 lowered).
        return RangesKt.coerceIn(((Number) this.bufferSetting.invoke()).intValue() / 20, 1, 15);
    }

    // Queues one received Opus packet and wakes the player thread if it waits for the buffer to fill.
    public final void enqueue(byte[] packet) {
        synchronized (this.lock) {
            this.pending.addLast(packet);
            this.lock.notifyAll();
        }
    }

    public final void stop() {
        try {
            // running is cleared before notifyAll, so the woken thread can see false.
            this.running = false;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            // Waits at most 500 ms for the thread; after that the track is stopped and released
            // whether or not the thread has finished.
            this.playerThread.join(500L);
            this.track.stop();
            this.track.release();
        } catch (Throwable thrown) {
            // Checked exceptions such as InterruptedException from join leave stop unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
