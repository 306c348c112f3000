/*
 * Saves the audio device picked in a settings radio group as the enum name under the audio_device
 * preference, and ignores changes made while the screen fills its views.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

import com.echo.client.SettingsActivity;
import kotlin.jvm.internal.Intrinsics;

public final class AudioDeviceListener implements RadioGroup.OnCheckedChangeListener {

    public final SettingsActivity activity;

    public AudioDeviceListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        SettingsActivity activity = this.activity;
        // Ignore changes made while the views are being filled in.
        if (activity.isPopulating) {
            return;
        }
        AppPreferences appPreferences = activity.prefs;
        // prefs must be initialized before any user change arrives, or this throws
        // UninitializedPropertyAccessException.
        if (appPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // Two specific checked ids map to WIRED and ANY. Every other id, including -1 when the
        // group is cleared, falls back to PHONE.
        AudioDevice value = checkedId == 2131231114 ? AudioDevice.WIRED : checkedId == 2131231112 ? AudioDevice.ANY : AudioDevice.PHONE;
        SharedPreferences sharedPreferences = (SharedPreferences) appPreferences.prefs;
        sharedPreferences.edit().putString("audio_device", value.name()).apply();
    }
}
