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
    public final void onCheckedChanged(RadioGroup radioGroup, int i2) {
        SettingsActivity this$0 = this.activity;
        // Ignore changes made while the views are being filled in.
        if (this$0.isPopulating) {
            return;
        }
        AppPreferences appPreferences = this$0.prefs;
        if (appPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // Any id other than the two tested ids is stored as PHONE.
        AudioDevice value = i2 == 2131231114 ? AudioDevice.WIRED : i2 == 2131231112 ? AudioDevice.ANY : AudioDevice.PHONE;
        SharedPreferences sharedPreferences = (SharedPreferences) appPreferences.prefs;
        // The value is stored by enum constant name, so renaming a constant changes the persisted
        // value.
        sharedPreferences.edit().putString("audio_device", value.name()).apply();
    }
}
