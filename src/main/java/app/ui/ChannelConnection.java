/*
 * Keeps one audio WebSocket link for one slot and reports each change of its state to the
 * PttService through onLinkChanged. connect builds the URL and opens the socket through OkHttp.
 * The URL is made from the region's server URL, the channel, a uuid kept in preferences, the slot
 * and the nickname. scheduleReconnect posts reconnectTask on the handler with a growing delay, and
 * sendCommand writes JSON text frames only while CONNECTED. replace swaps the address and either
 * moves to another server with a fresh connect, or re-joins over the open socket. close sets
 * closed, which stops later reconnect scheduling.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;

import com.echo.client.PttService;

import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** One audio WebSocket session for one slot. */
public final class ChannelConnection {
    /** Counts reconnect attempts; reset when the server changes. */
    public int reconnectAttempt;

    /**
     * Sent as the slot query parameter in every connect URL.
     */
    public final int slot;
    /** Whole address string as last applied ("room" or "room@region"). */
    public volatile String address;

    /** When it carries a name, that name is used as the channel instead of the address. */
    public volatile ChannelKey hostOverride;

    /** Until this time (ms) the server is treated as restarting. */
    public volatile long busyUntil;
    /**
     * Set by replace to the newly joined channel while connected; cleared by setState.
     */
    public volatile String joinedChannel;
    /**
     * Cleared by replace and by every setState.
     */
    public volatile String pendingChannel;
    public volatile String statusDetail;
    public volatile String reason;
    /**
     * Set by close; while true, scheduleReconnect schedules nothing.
     */
    public volatile boolean closed;

    public final OkHttpClient client;
    public final AppPreferences prefs;
    public final Handler handler;
    public final PttService service;

    /**
     * connect sets CONNECTING and setState sets any value; isConnected compares against CONNECTED
     * to gate commands and re-joins.
     */
    public volatile ConnectionState state;
    /**
     * Reset to an empty list by setState and by replace.
     */
    public volatile List users;
    /**
     * Rewritten by connect and scheduleReconnect before they notify the service, e.g. "Connecting
     * (#3)".
     */
    public volatile String statusText;
    /** Base URL of the server for the address's region. */
    public volatile String serverUrl;

    /**
     * Access-ordered map starting at capacity 16; LongKeyLruMap evicts its eldest entry once it
     * holds more than 256.
     */
    public final LongKeyLruMap cache;
    /**
     * Collections.synchronizedSet makes single adds, removes and lookups thread-safe; iterating
     * still needs a lock on the set itself.
     */
    public final Set listeners;
    /**
     * Posted on the handler by scheduleReconnect and removed before every repost, on close and on
     * a server change, so this class never leaves two copies queued.
     */
    public final tasks.TaskRunnable reconnectTask;

    /**
     * The initial server URL comes from the region after the last '@' of channel, defaulting to
     * "us"; e.g. "lobby@ru" picks the ru server. No socket is opened until connect runs.
     */
    public ChannelConnection(int slot, String channel, ChannelKey hostOverride, OkHttpClient client,
                             AppPreferences prefs, Handler handler, PttService service) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(client, "client");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(handler, "handler");
        this.slot = slot;
        this.address = channel;
        this.hostOverride = hostOverride;
        this.client = client;
        this.prefs = prefs;
        this.handler = handler;
        this.service = service;
        state = ConnectionState.DISCONNECTED;
        users = EmptyList.INSTANCE;
        statusText = "Connecting\u2026";
        String current = this.address;
        Intrinsics.checkNotNullParameter(current, "address");
        this.serverUrl = ServerList.getServerUrl(StringsKt.contains(current, '@', false) ? StringsKt.substringAfterLast(current, '@', current) : "us");
        this.cache = new LongKeyLruMap(16, 0.75F, true);
        Set synchronizedSet = Collections.synchronizedSet(new HashSet<>());
        Intrinsics.checkNotNullExpressionValue(synchronizedSet, "synchronizedSet(...)");
        this.listeners = synchronizedSet;
        this.reconnectTask = new tasks.TaskRunnable(12, this);
    }

    /**
     * Latest socket; null before the first connect and right after replace moves to another
     * server.
     */
    public WebSocket socket;
    /** The listener of the latest connect(); events of any other listener are stale. */
    public AppPreferences listener;

    /**
     * Marks the link closed, cancels any queued reconnect and sends a normal close with code 1000;
     * the socket field keeps its reference.
     */
    public final void close() {
        this.closed = true;
        this.handler.removeCallbacks(this.reconnectTask);
        WebSocket current = this.socket;
        if (current != null) {
            current.close(1000, "Closed");
        }
    }

    public final void connect() {
        try {
            // Trailing slashes are trimmed so the path never gets a double slash; the channel
            // comes from getChannel, so a host override wins over the address.
            StringBuilder urlBuilder = new StringBuilder().append(StringsKt.trimEnd(serverUrl, '/')).append("/ws/audio?channel=")
                    .append(URLEncoder.encode(getChannel(), "UTF-8")).append("&uuid=");
            SharedPreferences shared = (SharedPreferences) prefs.prefs;
            String uuid = shared.getString("uuid", null);
            // The first connect creates a random uuid and stores it, so later connects reuse the
            // same id.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                shared.edit().putString("uuid", uuid).apply();
            }
            StringBuilder withSlot = urlBuilder.append(uuid).append("&slot=").append(slot).append("&nick=");
            String nick = prefs.getNickname();
            String url = withSlot.append(URLEncoder.encode(StringsKt.isBlank(nick) ? "User" : nick, "UTF-8")).toString();
            Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
            // While busyUntil lies ahead, the connecting line is not logged and the status reads
            // "Server restarting…" instead of the attempt count.
            if (!isBusy()) {
                PttService svc = service;
                svc.log(svc.linkLabel(this) + ": connecting\u2026");
            }
            String status;
            if (isBusy()) {
                status = "Server restarting\u2026";
            } else {
                int attempt = this.reconnectAttempt;
                status = attempt > 0 ? "Connecting (#" + attempt + ")" : "Connecting\u2026";
            }
            statusText = status;
            state = ConnectionState.CONNECTING;
            // The service is notified only after both state and status are set, so it sees one
            // consistent CONNECTING snapshot.
            service.onLinkChanged(this);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("X-Echo-Version", "4");
            requestBuilder.header("X-Echo-Build", "128");
            Request request = requestBuilder.build();
            OkHttpClient httpClient = client;
            AppPreferences listener = new AppPreferences(this);
            // The listener is stored before the connect is queued, so even a failure that arrives
            // at once is recognised as this connection's own.
            this.listener = listener;
            this.socket = httpClient.newWebSocket(request, listener);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any state change wipes the user list and the joined and pending channels, then notifies the
     * service; replace relies on this to reset the link before reconnecting.
     */
    public final void setState(ConnectionState state) {
        this.state = state;
        this.users = EmptyList.INSTANCE;
        this.joinedChannel = null;
        this.pendingChannel = null;
        this.service.onLinkChanged(this);
    }

    public final boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    /**
     * With busyUntil at its default of 0 this is always false.
     */
    public final boolean isBusy() {
        return System.currentTimeMillis() < busyUntil;
    }

    /**
     * A host override with a non-null id wins. Otherwise the text before the first '@' is used,
     * e.g. "lobby@ru" gives "lobby". The region is read after the last '@', so "a@b@ru" means
     * channel "a" on region "ru".
     */
    public final String getChannel() {
        ChannelKey override = this.hostOverride;
        String name;
        if (override != null) {
            name = override.id;
            if (name != null) {
                return name;
            }
        }
        name = this.address;
        Intrinsics.checkNotNullParameter(name, "address");
        int at = StringsKt.indexOf(name, '@', 0, false);
        if (at != -1) {
            name = name.substring(0, at);
            Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
        }
        return name;
    }

    /** Exponential backoff from 1 s up to 30 s with jitter; a flat 30 s when the server is busy. */
    public final void scheduleReconnect(boolean busy) {
        // Nothing is scheduled after close, or when the auto_reconnect preference is off; that
        // preference defaults to on.
        if (!closed && ((SharedPreferences) prefs.prefs).getBoolean("auto_reconnect", true)) {
            // Inside a known restart window, a non-busy failure retries after 1 to 3 s (2000 ms
            // times 0.5 to 1.5). The counter is kept at least 1 but not advanced.
            if (isBusy() && !busy) {
                this.reconnectAttempt = Math.max(this.reconnectAttempt, 1);
                this.statusText = "Server restarting\u2026";
                this.handler.removeCallbacks(this.reconnectTask);
                this.handler.postDelayed(this.reconnectTask, (long) ((Math.random() + 0.5) * 2000L));
                this.service.onLinkChanged(this);
                return;
            }
            // The pre-increment count sets the base: 0 gives 1000 ms, 1 gives 2000, 2 gives 4000,
            // and 5 gives 32000, which is capped to 30000. The shift stops at 5, so later attempts
            // stay at 30000.
            int attempt = this.reconnectAttempt++;
            double base = !busy ? Math.min(30000L, 1000L << Math.min(attempt, 5)) : 30000L;
            // Jitter scales the base by 0.8 to 1.2, e.g. base 4000 gives 3200 to 4800 ms and busy
            // gives 24000 to 36000 ms. seconds rounds to the nearest second, so 4300 ms shows as 4
            // s.
            long delay = (long) ((Math.random() * 0.4 + 0.8) * base);
            long seconds = (500 + delay) / 1000;
            // The status shows the already incremented count, so the first retry reads "Connecting
            // (#1)".
            this.statusText = busy ? "Server is busy, retrying in " + seconds + " s" : "Connecting (#" + this.reconnectAttempt + ")";
            PttService svc = this.service;
            svc.log(svc.linkLabel(this) + ": " + (busy ? "server busy \u2014 " : "") + "reconnecting in " + seconds
                    + " s (attempt " + this.reconnectAttempt + ")");
            this.handler.removeCallbacks(this.reconnectTask);
            this.handler.postDelayed(this.reconnectTask, delay);
            // The new status text reaches the screen and the notification.
            svc.onLinkChanged(this);
        }
    }

    /**
     * Commands are dropped unless connected with a socket. "join:lobby" becomes
     * {"type":"join","name":"lobby"} and "rename:bob" becomes {"type":"rename","nick":"bob"}. Any
     * other string is sent as {"type": command}.
     */
    public final void sendCommand(String command) {
        try {
            Intrinsics.checkNotNullParameter(command, "command");
            if (isConnected()) {
                WebSocket current = this.socket;
                if (current != null) {
                    JSONObject jSONObject = new JSONObject();
                    if (StringsKt.startsWith(command, "join:", false)) {
                        JSONObject typed = jSONObject.put("type", "join");
                        String name = command.substring(5);
                        Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
                        typed.put("name", name);
                    } else if (StringsKt.startsWith(command, "rename:", false)) {
                        JSONObject typed = jSONObject.put("type", "rename");
                        String nick = command.substring(7);
                        Intrinsics.checkNotNullExpressionValue(nick, "substring(...)");
                        typed.put("nick", nick);
                    } else {
                        jSONObject.put("type", command);
                    }
                    String text = jSONObject.toString();
                    Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                    current.send(text);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The region is read after the last '@' as in the constructor. If its server URL differs, the
     * socket field is nulled before the old socket is closed, the link is reset to DISCONNECTED
     * and connect runs at once. Otherwise only the channel changes: if connected, a join is sent;
     * if not, the next connect uses it.
     */
    public final void replace(String address, ChannelKey hostOverride) {
        Intrinsics.checkNotNullParameter(address, "address");
        this.address = address;
        this.hostOverride = hostOverride;
        this.pendingChannel = null;
        String url = ServerList.getServerUrl(StringsKt.contains(address, '@', false) ? StringsKt.substringAfterLast(address, '@', address) : "us");
        if (!url.equals(this.serverUrl)) {
            PttService svc = this.service;
            svc.log(svc.linkLabel(this) + ": moving to " + StringsKt.substringAfter(url, "://", url));
            this.serverUrl = url;
            this.handler.removeCallbacks(this.reconnectTask);
            this.reconnectAttempt = 0;
            WebSocket oldSocket = this.socket;
            this.socket = null;
            if (oldSocket != null) {
                oldSocket.close(1000, "Server change");
            }
            setState(ConnectionState.DISCONNECTED);
            connect();
            return;
        }
        this.users = EmptyList.INSTANCE;
        if (isConnected()) {
            // joinedChannel is recorded when the join is sent, without waiting for the server's
            // answer; the address is then stored as a known channel.
            this.joinedChannel = getChannel();
            sendCommand("join:".concat(getChannel()));
            service.prefs.addKnownChannel(address);
        }
        this.service.onLinkChanged(this);
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the compiler accept a checked throwable here; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
