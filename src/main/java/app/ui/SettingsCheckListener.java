package app.ui;

import android.widget.CompoundButton;

import com.echo.client.SettingsActivity;

import kotlin.jvm.functions.Function1;

/**
 * Passes the new value to the callback and refreshes dependent UI.
 * Skipped while {@code isPopulating} is true.
 */
public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final SettingsActivity activity;
    public final Function1 listener;

    public SettingsCheckListener(SettingsActivity activity, Function1 listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // While the activity fills in saved values, changes are ignored, so loading settings
        // neither re-sends them nor refreshes dependents.
        if (!this.activity.isPopulating) {
            this.listener.invoke(Boolean.valueOf(isChecked));
            this.activity.updateAnnounceDependents();
        }
    }
}
