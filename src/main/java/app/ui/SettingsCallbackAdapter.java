package app.ui;

import com.echo.client.SettingsActivity;

/**
 * Only keeps a reference to the settings activity.
 */
public final class SettingsCallbackAdapter implements O0.d_2 {
    public final SettingsActivity activity;

    public SettingsCallbackAdapter(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
