/*
 * Relays volume seek bar changes to the settings screen. Every progress change refreshes the
 * percent labels, including changes the activity makes while populating. onChange receives
 * progress only when the activity is not populating, whether the user or the code moved the bar.
 * onCommit receives the final progress when a touch ends, and that path has no populating check.
 */
package app.ui;

import android.widget.SeekBar;

import com.echo.client.SettingsActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsActivity activity;
    public final Function1 onChange;
    public final Function1 onCommit;

    public VolumeSeekBarListener(SettingsActivity settingsActivity, Function1 onChange, Function1 onCommit) {
        this.activity = settingsActivity;
        this.onChange = onChange;
        this.onCommit = onCommit;
    }

    @Override
    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(s, "s");
        this.activity.updatePercentLabels();
        // The labels are refreshed before this check, so they stay current even while values are
        // loaded without being passed to onChange.
        if (this.activity.isPopulating) return;
        this.onChange.invoke(Integer.valueOf(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar s) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar s) {
        Intrinsics.checkNotNullParameter(s, "s");
        this.onCommit.invoke(Integer.valueOf(s.getProgress()));
    }
}
