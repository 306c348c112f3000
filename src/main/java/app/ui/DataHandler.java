/*
 * A single Function1 class that plays two unrelated roles chosen by variant. Variant 0 takes raw
 * PCM bytes and writes them as 16-bit samples into the oscilloscope view's ring buffer under the
 * view's lock. Any other variant looks up a string by index in a JSONArray.
 */
package app.ui;

import com.echo.client.MainActivity;
import com.echo.client.OscilloscopeView;

import org.json.JSONArray;

import databinding.MainBinding;
import tasks.TaskRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DataHandler implements Function1 {
    /**
     * 0 means an oscilloscope feed whose target is a MainActivity; any other value means a
     * JSONArray lookup whose target is the array.
     */
    public final int variant;
    public final Object target;

    public DataHandler(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.variant) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                byte[] pcm = (byte[]) arg;
                Intrinsics.checkNotNullParameter(pcm, "pcm");
                MainBinding mainBinding = mainActivity.binding;
                if (mainBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                OscilloscopeView oscilloscopeView = mainBinding.oscilloscope;
                // Visibility 0 is View.VISIBLE; a hidden view or a packet shorter than one sample
                // is skipped entirely.
                if (oscilloscopeView.getVisibility() == 0 && pcm.length >= 2) {
                    synchronized (oscilloscopeView.lock) {
                        // 16-bit little-endian samples into the ring buffer
                        int sampleCount = pcm.length / 2;
                        for (int index = 0; index < sampleCount; index++) {
                            int offset = index * 2;
                            // The low byte is masked to 0..255 and the high byte keeps its sign:
                            // bytes 0x34 and 0xFF give -256 | 52 = -204.
                            int sample = (pcm[offset] & 255) | (pcm[offset + 1] << 8);
                            short[] samples = oscilloscopeView.samples;
                            int writeIndex = oscilloscopeView.writeIndex;
                            // writeIndex only grows, and the modulo maps it into the buffer, so
                            // the oldest samples are overwritten once it wraps; an odd trailing
                            // byte is dropped.
                            samples[writeIndex % oscilloscopeView.bufferSize] = (short) sample;
                            oscilloscopeView.writeIndex = writeIndex + 1;
                        }
                        // Flags fresh data and records when it arrived, still inside the lock
                        // together with the samples.
                        oscilloscopeView.dataPending = true;
                        oscilloscopeView.lastSampleTime = System.currentTimeMillis();
                    }
                    // When the view's attached flag is off, TaskRunnable variant 14 is posted on
                    // the view, outside the lock.
                    if (!oscilloscopeView.attached) {
                        oscilloscopeView.post(new TaskRunnable(14, oscilloscopeView));
                    }
                }
                return Unit.INSTANCE;
            default:
                // optString returns an empty string instead of throwing when the index has no
                // value.
                String string = ((JSONArray) this.target).optString(((Integer) arg).intValue());
                Intrinsics.checkNotNullExpressionValue(string, "optString(...)");
                return string;
        }
    }
}
