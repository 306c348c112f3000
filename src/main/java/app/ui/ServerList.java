/*
 * Holds the two configured servers and the measured ping per region, and answers which server to
 * use. findServer looks up a region in list order. getServerUrl falls back to the first server,
 * and getHomeRegion tries the stored server, then a home_region preference, then fastestServer.
 * pingTimes is a concurrent map so it can be read while another thread writes it; measurePings
 * starts a PingRunner on a new thread.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class ServerList {
    /**
     * Region to ping in milliseconds as a Long; a missing key means that region has no recorded
     * answer.
     */
    public static final ConcurrentHashMap pingTimes;
    public static final Lazy pinger;
    /** Clock skew to the server in milliseconds. */
    public static volatile Long clockSkew;
    public static final List<ServerInfo> servers;

    static {
        ServerInfo[] arr_server = new ServerInfo[2];
        // Each URL can be replaced through a system property (server.us, server.ru). List order
        // matters, because every fallback takes the first entry.
        arr_server[0] = new ServerInfo("us", "US-New York", System.getProperty("server.us", "wss://us.server.example"));
        arr_server[1] = new ServerInfo("ru", "RU-Moscow", System.getProperty("server.ru", "wss://ru.server.example"));
        servers = CollectionsKt.listOf(arr_server);
        pingTimes = new ConcurrentHashMap();
        pinger = LazyKt.lazy(new ClientConfigFactory(1));
    }

    /**
     * Linear scan returning the first server whose region equals the argument exactly
     * (case-sensitive), or null.
     */
    public static ServerInfo findServer(String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        Iterator iterator = ServerList.servers.iterator();
        while (true) {
            Object server;
            if (iterator.hasNext()) {
                server = iterator.next();
                if (!((ServerInfo) server).region.equals(region)) {
                    continue;
                }
            } else {
                server = null;
            }
            return (ServerInfo) server;
        }
    }

    /** Clock skew in whole minutes, or null when unknown or within five minutes. */
    public static Long getClockSkewMinutes() {
        Number amount = ServerList.clockSkew;
        Long minutes = null;
        if (amount != null) {
            // A skew of 300000 ms or less in size counts as none; larger ones are truncated toward
            // zero, e.g. 450000 ms gives 7 and -450000 gives -7.
            if (Math.abs(amount.longValue()) <= 300000L) {
                amount = null;
            }
            if (amount != null) {
                minutes = amount.longValue() / 60000;
            }
        }
        return minutes;
    }

    /**
     * Uses the server whose region equals prefs.getServer(), then a known home_region preference,
     * then fastestServer, which itself falls back to the first server.
     */
    public static String getHomeRegion(AppPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        ServerInfo server = ServerList.findServer(prefs.getServer());
        String region;
        if (server != null) {
            region = server.region;
        } else {
            String string = ((SharedPreferences) prefs.prefs).getString("home_region", "");
            ServerInfo server2 = ServerList.findServer(string != null ? string : "");
            region = server2 != null ? server2.region : ServerList.fastestServer().region;
        }
        return region;
    }

    /**
     * Returns at once; the work runs on a new thread, and done is handed to the PingRunner along
     * with prefs and 3.
     */
    public static void measurePings(AppPreferences prefs, Function0 done) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(done, "done");
        new Thread(new PingRunner(prefs, 3, done)).start();
    }

    /** Server with the lowest measured ping, or the first server when none answered. */
    public static ServerInfo fastestServer() {
        // Only servers with a recorded ping compete and the lowest wins. Ties keep the earlier
        // server, e.g. us 80 ms and ru 80 ms gives us.
        ArrayList arrayList = new ArrayList();
        Iterator iterator = ServerList.servers.iterator();
        while (iterator.hasNext()) {
            Object server = iterator.next();
            if (ServerList.pingTimes.get(((ServerInfo) server).region) == null) {
                continue;
            }

            arrayList.add(server);
        }

        Iterator iterator2 = arrayList.iterator();
        Object minByOrNull;
        if (!iterator2.hasNext()) {
            minByOrNull = null;
        } else {
            minByOrNull = iterator2.next();
            if (iterator2.hasNext()) {
                Object firstPing = ServerList.pingTimes.get(((ServerInfo) minByOrNull).region);
                Intrinsics.checkNotNull(firstPing);
                long best = ((Number) firstPing).longValue();
                do {
                    Object next = iterator2.next();
                    Object ping = ServerList.pingTimes.get(((ServerInfo) next).region);
                    Intrinsics.checkNotNull(ping);
                    long value = ((Number) ping).longValue();
                    if (best > value) {
                        minByOrNull = next;
                        best = value;
                    }
                } while (iterator2.hasNext());
            }
        }

        // With no ping recorded at all, the first server is returned, so the result is never null.
        if (minByOrNull == null) {
            minByOrNull = CollectionsKt.first(ServerList.servers);
        }

        return (ServerInfo) minByOrNull;
    }

    /**
     * An unknown region such as "eu" gets the first server's URL instead of failing.
     */
    public static String getServerUrl(String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        ServerInfo server = ServerList.findServer(region);
        if (server == null) {
            server = (ServerInfo) CollectionsKt.first(ServerList.servers);
        }

        return server.url;
    }
}
