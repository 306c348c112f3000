/*
 * Each instance carries a fixed kind and its service and does one job per invoke call. Kind 0
 * builds a report line from ServerList and the saved server choice, warns when ServerList reports
 * a clock skew, publishes the state and returns Unit; kinds 1 to 3 return the saved audio device,
 * the idle-release flag and the jitter buffer size, and any higher kind returns the maximum delay.
 */
package app.ui;

import android.content.SharedPreferences;

import com.echo.client.PttService;

import java.util.Locale;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

// Supplies values for the service, picked by kind: kind 0 logs server
// latency and clock skew and publishes the state; the others read
// audio and buffering settings.
public final class ConnectTaskFactory implements Function0 {
    public final PttService service;
    public final int kind;

    public ConnectTaskFactory(int kind, PttService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override public final Object invoke() {
        switch (kind) {
            case 0: {
                PttService service = this.service;

                // Log the latency of each server and the region new channels use
                AppPreferences prefs = service.prefs;
                MappingFunction transform = new MappingFunction(0);
                // Servers are joined with ", " and no length limit, each turned into text by
                // MappingFunction(0).
                String pingStr = CollectionsKt.joinToString(ServerList.servers, ", ", "", "", -1, "...", transform);
                String serverChoice = "home";
                // The label is "chosen" when the saved server setting names a server ServerList
                // can find, and "home" otherwise.
                if (ServerList.findServer(prefs.getServer()) != null) {
                    serverChoice = "chosen";
                }
                String region = ServerList.getHomeRegion(prefs).toUpperCase(Locale.ROOT);
                service.log("Latency: " + pingStr + " \u2192 new channels: " + region + " (" + serverChoice + ")");

                // check for the clock skew
                Number clockSkew = ServerList.getClockSkewMinutes();
                // A null skew means no warning is logged; the state is published either way.
                if (clockSkew != null) {
                    service.log("This phone's clock is off by " + clockSkew.longValue() + " min \u2014 encrypted channels " +
                            "won't hear you. Turn on automatic time.");
                }

                // publish the state
                service.publishState();
                return Unit.INSTANCE;
            }

            case 1: {
                AppPreferences prefs = service.prefs;
                return prefs.getAudioDevice();
            }

            case 2: {
                AppPreferences prefs = service.prefs;
                // Defaults when unset: release on idle true, jitter buffer 80 ms, maximum delay
                // 1000 ms, the same 1000 that the AppPreferences upgrade uses.
                return ((SharedPreferences) prefs.prefs).getBoolean("release_audio_idle", true);
            }

            case 3: {
                AppPreferences prefs = service.prefs;
                return ((SharedPreferences) prefs.prefs).getInt("jitter_buffer_ms", 80);
            }

            default: {
                AppPreferences prefs = service.prefs;
                return ((SharedPreferences) prefs.prefs).getInt("max_delay_ms", 1000);
            }
        }
    }
}
