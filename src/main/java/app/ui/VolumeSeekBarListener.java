package app.ui;

import android.widget.SeekBar;

import com.echo.client.SettingsActivity;

import kotlin.jvm.functions.Function1;

public final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsActivity activity;
    public final g1.l_2 onChange;
    public final Function1 onCommit;

    public VolumeSeekBarListener(SettingsActivity settingsActivity, g1.l_2 onChange, Function1 onCommit) {
        this.activity = settingsActivity;
        this.onChange = onChange;
        this.onCommit = onCommit;
    }

    @Override
    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        h1.e.e(s, "s");
        // Labels refresh on every change, even while populating. Only the change callback is
        // suppressed then.
        this.activity.updatePercentLabels();
        if (this.activity.isPopulating) return;
        this.onChange.d(Integer.valueOf(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar s) {
        h1.e.e(s, "s");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar s) {
        h1.e.e(s, "s");
        // Commit fires once when the drag ends, with the final progress, and even while
        // populating.
        this.onCommit.invoke(Integer.valueOf(s.getProgress()));
    }
}
