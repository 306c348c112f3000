/*
 * Turns Android network callbacks into log lines through the monitor's log function. A
 * capabilities change logs its detailed label only when the short label differs from
 * lastDescription, so signal changes on the same network stay quiet.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import kotlin.jvm.internal.Intrinsics;

// Logs network changes reported by Android: a new kind of network
// and the loss of the network.
public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public NetworkMonitorCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        NetworkMonitor monitor = this.monitor;
        String newDesc = monitor.describe(caps, false);
        if (Intrinsics.areEqual(newDesc, monitor.lastDescription)) return;
        monitor.lastDescription = newDesc;
        monitor.log.invoke("Network: " + monitor.describe(caps, true));
    }

    // Link changes are not logged.
    @Override public final void onLinkPropertiesChanged(
            Network network, LinkProperties linkProperties) {
    }

    @Override public final void onLost(Network network) {
        NetworkMonitor monitor = this.monitor;
        // Clearing it makes the next capabilities report log even when it matches the network from
        // before the loss.
        monitor.lastDescription = null;
        monitor.log.invoke("Network: lost");
    }
}
