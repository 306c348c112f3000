/*
 * Carries the tone arguments onto a new thread and runs ToneGenerator.playTones there. Synthesis
 * and the blocking sleep stay off the caller's thread, and onError is invoked on that background
 * thread.
 */
package app.ui;

import java.util.List;

public final class ToneRunnable implements Runnable {
    public final List freqs;
    public final int durationMs;
    public final int volumePercent;
    public final kotlin.jvm.functions.Function1 onError;

    public ToneRunnable(List freqs, int durationMs, int volumePercent, kotlin.jvm.functions.Function1 onError) {
        this.freqs = freqs;
        this.durationMs = durationMs;
        this.volumePercent = volumePercent;
        this.onError = onError;
    }

    @Override
    public final void run() {
        ToneGenerator.playTones(this.freqs, this.durationMs, this.volumePercent, this.onError);
    }
}
