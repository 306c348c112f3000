/*
 * Handles the settings screen's dialog buttons by kind; which button was pressed is ignored, so
 * the kind alone decides. Kind 0 writes a fixed set of defaults into preferences, reloads them
 * into the views and shows a toast. Kind 1 closes the screen. Any other kind applies the nickname
 * and closes the screen only if that succeeds. Kind 0 needs prefs to be initialized, or it throws
 * UninitializedPropertyAccessException at the first write.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.echo.client.SettingsActivity;
import kotlin.jvm.internal.Intrinsics;
import util.CommonCalls;

/* Settings dialog buttons: kind 0 restores defaults, 1 leaves, others save and leave. */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsDialogClickListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.kind) {
            case 0:
                AppPreferences appPreferences = settingsActivity.prefs;
                if (appPreferences == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // Not every key is reset: auto_reconnect and server are left untouched and keep
                // their current values.
                CommonCalls.putInt((SharedPreferences) appPreferences.prefs, "rx_volume", 80);
                // audio_device is stored by enum name, the same form AudioDeviceListener writes,
                // so the radio group maps PHONE back from it.
                AppPreferences appPreferences2 = settingsActivity.prefs;
                if (appPreferences2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                ((SharedPreferences) appPreferences2.prefs).edit().putString("audio_device", AudioDevice.PHONE.name()).apply();
                AppPreferences appPreferences3 = settingsActivity.prefs;
                if (appPreferences3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences3.prefs, "release_audio_idle", true);
                AppPreferences appPreferences4 = settingsActivity.prefs;
                if (appPreferences4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences4.prefs, "announce_join", true);
                AppPreferences appPreferences5 = settingsActivity.prefs;
                if (appPreferences5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences5.prefs, "announce_leave", true);
                AppPreferences appPreferences6 = settingsActivity.prefs;
                if (appPreferences6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences6.prefs, "join_tone_vol", 60);
                AppPreferences appPreferences7 = settingsActivity.prefs;
                if (appPreferences7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences7.prefs, "tx_tone_vol", 60);
                AppPreferences appPreferences8 = settingsActivity.prefs;
                if (appPreferences8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences8.prefs, "tone_duration", 33);
                AppPreferences appPreferences9 = settingsActivity.prefs;
                if (appPreferences9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences9.prefs, "vibrate_join", false);
                AppPreferences appPreferences10 = settingsActivity.prefs;
                if (appPreferences10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // The defaults are uneven: announcements at reception start are off while those at
                // reception stop are on.
                CommonCalls.putBoolean((SharedPreferences) appPreferences10.prefs, "announce_rx_start", false);
                AppPreferences appPreferences11 = settingsActivity.prefs;
                if (appPreferences11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences11.prefs, "announce_rx_stop", true);
                AppPreferences appPreferences12 = settingsActivity.prefs;
                if (appPreferences12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences12.prefs, "jitter_buffer_ms", 80);
                AppPreferences appPreferences13 = settingsActivity.prefs;
                if (appPreferences13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences13.prefs, "max_delay_ms", 1000);
                AppPreferences appPreferences14 = settingsActivity.prefs;
                if (appPreferences14 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // vibrate_tx defaults to on while vibrate_join defaults to off.
                CommonCalls.putBoolean((SharedPreferences) appPreferences14.prefs, "vibrate_tx", true);
                AppPreferences appPreferences15 = settingsActivity.prefs;
                if (appPreferences15 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences15.prefs, "vibrate_pulse", 100);
                AppPreferences appPreferences16 = settingsActivity.prefs;
                if (appPreferences16 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences16.prefs, "vibrate_pause", 50);
                AppPreferences appPreferences17 = settingsActivity.prefs;
                if (appPreferences17 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences17.prefs, "monitor_priority", true);
                AppPreferences appPreferences18 = settingsActivity.prefs;
                if (appPreferences18 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences18.prefs, "monitor_volume", 60);
                AppPreferences appPreferences19 = settingsActivity.prefs;
                if (appPreferences19 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences19.prefs, "monitor_tones", true);
                // The last default is written directly through the editor rather than through
                // CommonCalls, into the same preferences.
                AppPreferences appPreferences20 = settingsActivity.prefs;
                if (appPreferences20 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                ((SharedPreferences) appPreferences20.prefs).edit().putBoolean("monitor_vibration", false).apply();
                // Reloading only after every write makes the controls show the new defaults.
                settingsActivity.loadSettingsIntoViews();
                Toast.makeText(settingsActivity, "Defaults restored", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                int i3 = SettingsActivity.DEFAULT_STREAM;
                // Closes without calling applyNickname, so a pending nickname edit is not applied
                // on this path.
                settingsActivity.finish();
                break;
            default:
                int i4 = SettingsActivity.DEFAULT_STREAM;
                // applyNickname reports success as a boolean; on false the screen stays open and
                // nothing else happens here.
                if (settingsActivity.applyNickname()) {
                    settingsActivity.finish();
                }
                break;
        }
    }
}
