/*
 * Static helpers. vibratePulses builds a one-shot waveform from two stored timings and plays it on
 * the device vibrator, finding the vibrator in a way that depends on the API level.
 * findChildViewById is a direct findViewById.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;

import app.ui.AppPreferences;

/**
 * The app's own helpers: the vibration pulses of the talk and join/leave events, and the view
 * lookup of the main-screen binding.
 */
public final class AppHelpers {

    /**
     * Vibrates {@code pulses} pulses (3 for talk start/end, 2 for join/leave), each
     * "vibrate_pulse" ms long (default 100) with a "vibrate_pause" ms gap (default 50).
     */
    public static void vibratePulses(Context context, AppPreferences prefs, int pulses) {
        // Zero or negative counts return before touching preferences or the vibrator, which also
        // keeps the timings array non-empty.
        if (pulses <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = (SharedPreferences) prefs.prefs;
        // Both keys must hold ints, or SharedPreferences.getInt throws ClassCastException; the
        // ints widen to long for the waveform.
        long pulse = sharedPreferences.getInt("vibrate_pulse", 100);
        long pause = sharedPreferences.getInt("vibrate_pause", 50);
        // Timings alternate off/on from an initial 0 ms delay: 0, pulse, pause, pulse, ... pulse.
        long[] timings = new long[pulses * 2];
        for (int i = 0; i < pulses; i++) {
            // With 3 pulses and the defaults, timings become {0, 100, 50, 100, 50, 100}, about 350
            // ms in all.
            timings[i * 2] = i == 0 ? 0 : pause;
            timings[i * 2 + 1] = pulse;
        }
        Vibrator vibrator;
        // From API 31 the vibrator comes from VibratorManager's default vibrator; older devices
        // fall back to the direct VIBRATOR_SERVICE lookup.
        if (Build.VERSION.SDK_INT >= 31) {
            vibrator = ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // With no vibrator service or no vibrator hardware, the pattern is skipped without an
        // error.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // -1: play the pattern once.
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
    }

    /** The view with this id under root, or null (the binding reports a missing id itself). */
    public static View findChildViewById(View root, int id) {
        return root.findViewById(id);
    }
}
