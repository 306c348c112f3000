/*
 * Synthesises sequences of sine tones and plays them once through a static AudioTrack. playAsync
 * starts a new thread running ToneRunnable, which calls playTones. playTones renders every
 * frequency in turn into one 16 kHz mono 16-bit PCM buffer, writes it, plays it and sleeps until
 * it should be done. Then it stops and releases the track. Any exception during synthesis or
 * playback goes to onError instead of the caller.
 */
package app.ui;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Iterator;
import java.util.List;

import app.ui.AudioRouter;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ToneGenerator {
    /**
     * The preset sequences are frequencies in Hz, played in list order.
     */
    public static final List twoToneUp = CollectionsKt.listOf(new Integer[]{800, 1100});

    public static final List twoToneDown = CollectionsKt.listOf(new Integer[]{1100, 800});

    public static final List threeToneUp = CollectionsKt.listOf(new Integer[]{800, 1000, 1200});

    public static final List threeToneDown = CollectionsKt.listOf(new Integer[]{1200, 1000, 800});

    public static AudioTrack createTrack(int bufferBytes) {
        // Encoding 2 and mask 4 are the Android constants for 16-bit PCM and mono output. The
        // buffer is the larger of the platform minimum and the clip size, so the whole clip fits
        // in static mode (transfer mode 0).
        int minBufferSize = AudioTrack.getMinBufferSize(16000, 4, 2);
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(AudioRouter.sonificationAttributes).setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setEncoding(2).setChannelMask(4).build()).setBufferSizeInBytes(Math.max(minBufferSize, bufferBytes)).setTransferMode(0).build();
        Intrinsics.checkNotNullExpressionValue(track, "build(...)");
        return track;
    }

    public static void playAsync(List freqs, int durationMs, int volumePercent, kotlin.jvm.functions.Function1 onError) {
        Intrinsics.checkNotNullParameter(freqs, "freqs");
        Intrinsics.checkNotNullParameter(onError, "onError");
        new Thread(new ToneRunnable(freqs, durationMs, volumePercent, onError)).start();
    }

    public static void playAsyncDefault(List freqs, int durationMs, int volumePercent) {
        playAsync(freqs, durationMs, volumePercent, new MappingFunction(2));
    }

    public static void playTones(List freqs, int durationMs, int volumePercent, kotlin.jvm.functions.Function1 onError) {
        Intrinsics.checkNotNullParameter(freqs, "freqs");
        Intrinsics.checkNotNullParameter(onError, "onError");
        double volume = volumePercent / 100.0;
        // Gain is the square of the volume fraction; for example, 50 percent gives 0.5 and then
        // 0.25.
        double gain = volume * volume;
        try {
            // For example, 200 ms gives 3200 samples per tone; with two tones that is 6400 samples
            // and 12800 bytes, at two bytes per sample.
            int samplesPerTone = (durationMs * 16000) / 1000;
            int totalSamples = freqs.size() * samplesPerTone;
            int byteCount = totalSamples * 2;
            byte[] pcm = new byte[byteCount];
            Iterator it = freqs.iterator();
            int index = 0;
            int offset = 0;
            while (it.hasNext()) {
                Object next = it.next();
                int nextIndex = index + 1;
                // The index goes negative only after int overflow, and then the Kotlin helper
                // throws; the exception lands in the catch and goes to onError.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                // This is the phase step in radians per sample; for example, 800 Hz gives
                // 2π·800/16000 ≈ 0.314.
                double step = (((Number) next).intValue() * 6.283185307179586d) / 16000;
                for (int n = 0; n < samplesPerTone; n++) {
                    // The sample position counts across the whole clip, so the fade applies only
                    // to the start of the first tone and the end of the last; between tones the
                    // phase restarts at zero with no fade.
                    int sample = (samplesPerTone * index) + n;
                    // Fade in and out over the first and last 80 samples
                    double envelope = 1.0d;
                    if (sample < 80) {
                        envelope = sample / 80.0d;
                    } else if (sample > totalSamples - 80) {
                        envelope = (totalSamples - sample) / 80.0d;
                    }
                    // The peak is 0.8 of full scale times the gain; for example, gain 0.25 peaks
                    // near 6553.
                    int value = (int) (Math.sin(n * step) * envelope * gain * 32767 * 0.8d);
                    int highOffset = offset + 1;
                    // Samples are stored little-endian, low byte first, as the 16-bit PCM format
                    // expects.
                    pcm[offset] = (byte) (value & 255);
                    offset += 2;
                    pcm[highOffset] = (byte) ((value >> 8) & 255);
                }
                index = nextIndex;
            }
            // An empty list or a duration under 1 ms gives zero bytes, and nothing is played.
            if (byteCount == 0) {
                return;
            }
            AudioTrack track = createTrack(byteCount);
            try {
                track.write(pcm, 0, byteCount);
                track.play();
                // The sleep covers the clip plus a 50 ms margin, because stop() in the finally
                // block would cut off audio still playing.
                Thread.sleep((durationMs * freqs.size()) + 50);
            } finally {
                track.stop();
                track.release();
            }
        } catch (Exception e) {
            onError.invoke(e);
        }
    }
}
