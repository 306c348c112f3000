/*
 * Holds the connectivity, Wi-Fi and power services taken from the service at construction, plus
 * the log function and a NetworkMonitorCallback built around this monitor. describe turns network
 * capabilities into short labels: onFailure in AppPreferences uses the detailed form and adds
 * screen and Doze state from powerManager, while the callback compares short labels through
 * lastDescription. wifiLocks starts as an empty list.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.echo.client.PttService;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.collections.EmptyList;

// Describes networks in human-readable form for logs and status
// messages.
public final class NetworkMonitor {
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    public final Function1<String, Unit> log;
    public final PowerManager powerManager;
    public List<WifiManager.WifiLock> wifiLocks;
    public final NetworkMonitorCallback networkCallback;
    /**
     * Last short label logged by the callback; null before the first change and after a loss.
     */
    public String lastDescription;

    public final String describe(NetworkCapabilities caps, boolean detail) {
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            WifiInfo info = null;
            // From API 29 the Wi-Fi details come from the capabilities; when that gives none, the
            // Wi-Fi manager's current connection info is used.
            if (Build.VERSION.SDK_INT >= 29) {
                TransportInfo ti = caps.getTransportInfo();
                if (ti instanceof WifiInfo) info = (WifiInfo) ti;
            }
            if (info == null) info = wifiManager.getConnectionInfo();
            String band = "";
            String signal = "";
            if (info != null) {
                int freq = info.getFrequency();
                // Bands are inclusive MHz ranges: 2437 gives " 2.4 GHz", 5180 gives " 5 GHz", 5955
                // gives " 6 GHz"; a frequency outside all three adds no band.
                if (2400 <= freq && freq < 2500 + 1) band = " 2.4 GHz";
                else if (4900 <= freq && freq < 5900 + 1) band = " 5 GHz";
                else if (5925 <= freq && freq < 7125 + 1) band = " 6 GHz";
                int rssi = info.getRssi();

                // The signal strength is shown only in detail and only when valid.
                Number dbm = -126 <= rssi && rssi < 1
                    ? detail ? Integer.valueOf(rssi) : null
                    : null;

                if (dbm != null) {
                    String dbm_ = dbm + " dBm";
                    if (dbm_ == null) dbm_ = "";
                    signal = " " + dbm_;
                }
                signal = band + signal;
            }
            return "Wi-Fi" + signal;
        }

        // After Wi-Fi, transports are tested in the order cellular, Ethernet, VPN, so a network
        // reporting both VPN and cellular is labelled "mobile".
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        ? "mobile" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ? "Ethernet" : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ? "VPN" : "other network";
    }

    public NetworkMonitor(PttService service, Function1<String, Unit> log) {
        this.log = log;
        this.connectivityManager = service.getSystemService(ConnectivityManager.class);
        this.wifiManager = service.getApplicationContext().getSystemService(WifiManager.class);
        this.powerManager = service.getSystemService(PowerManager.class);
        this.wifiLocks = EmptyList.INSTANCE;
        this.networkCallback = new NetworkMonitorCallback(this);
    }
}
