/*
 * Android calls it on each saved setting change; only four keys act, all through the service: the
 * volume keys call applyVolumes, the device key reroutes the audio router, and the idle-release
 * key posts a kind 0 AudioRestartTask onto the router's handler. The router steps are skipped
 * while no router exists.
 */
package app.ui;

import android.content.SharedPreferences;

import com.echo.client.PttService;

// Listens for settings that change while the service is running.
// It updates audio volumes and audio routing.
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final PttService service;

    public PreferenceChangeListener(PttService service) {
        this.service = service;
    }

    @Override public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which Android sends when preferences are cleared, matches no case.
        switch (key != null ? key : "") {
            case "rx_volume":
            case "monitor_volume": {
                service.applyVolumes();
                break;
            }
            case "audio_device": {
                AudioRouter router = service.audioRouter;
                if (router != null) router.routeAudio();
                break;
            }
            case "release_audio_idle": {
                AudioRouter router = service.audioRouter;
                if (router != null) router.handler.post(new AudioRestartTask(router, 0));
                break;
            }
            default:
        }
    }
}
