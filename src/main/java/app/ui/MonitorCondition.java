package app.ui;

import android.content.SharedPreferences;

import com.echo.client.PttService;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class MonitorCondition implements Function0 {
    public final int slot;

    public final PttService service;

    public MonitorCondition(int slot, PttService service) {
        this.slot = slot;
        this.service = service;
    }

    // True for a slot other than the main one while monitor priority is on and the current link
    // has a pending channel or a transmission is running.
    @Override
    public final Object invoke() {
        boolean monitored = false;
        // The main slot is never monitored.
        if (slot != service.mainIndex) {
            AppPreferences channelPrefs = service.prefs;
            // prefs must be set before this runs; a null prefs ends in a throw.
            if (channelPrefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            // monitor_priority counts as on when it was never stored.
            if (((SharedPreferences) channelPrefs.prefs).getBoolean("monitor_priority", true)) {
                ChannelConnection monitoredLink = service.currentLink();
                // A missing current link counts as having no pending channel, so only transmitting
                // can then make this true.
                if ((monitoredLink != null ? monitoredLink.pendingChannel : null) != null || service.transmitting) {
                    monitored = true;
                }
            }
            return monitored;
        }
        return false;
    }
}
