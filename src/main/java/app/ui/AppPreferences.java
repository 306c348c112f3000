/*
 * Keeps the app's saved settings in SharedPreferences and, in a second form, reacts to one
 * channel's WebSocket. The ContextWrapper constructor runs one-time upgrades of saved data before
 * any getter is used; the getters and setters then read and write single keys, copying string sets
 * before changing them. The ChannelConnection constructor leaves prefs null, and its callbacks
 * first check that they still belong to the connection's current listener, then update the
 * connection's reason, status text and state, log through the service, and schedule or cancel
 * reconnects on the connection's handler. Voice frames on keyed channels are checked for age and
 * replay, then opened with AES-GCM before playback.
 */
package app.ui;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.echo.client.PttService;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tasks.ChannelTask;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;

import packet.PacketHeader;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Reads and writes the app's local choices, such as channel,
// nickname, audio device, and which channels are encrypted or
// password protected. Built with a ChannelConnection, it instead
// handles that connection's WebSocket events (the replay map it
// once also held is ChannelConnection.cache, a LongKeyLruMap).
public final class AppPreferences extends WebSocketListener {

    /**
     * One shared filter instance for channel name fields; the filter has no fields of its own, so
     * a single instance can serve any number of inputs.
     */
    public static final ChannelNameFilter channelFilter = new ChannelNameFilter();

    /**
     * The app's SharedPreferences ("echo_prefs"); null in the listener form, which uses
     * connection instead, so only the WebSocket callbacks may be called on that form.
     */
    public final SharedPreferences prefs;
    /** The connection whose WebSocket events this listener handles (the listener form). */
    public ChannelConnection connection;

    /**
     * The upgrade steps run in a fixed order and each ends with commit, so it is written before
     * the next step and before the constructor returns; the region and delay steps each have their
     * own flag so they run at most once.
     */
    public AppPreferences(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("echo_prefs", 0);
        this.prefs = sharedPreferences;

        // A store with neither "uuid" nor "channel" is treated as a fresh install and marked
        // first_run; a store that already holds either key is left unmarked.
        if (!((SharedPreferences) this.prefs).contains("uuid") && !((SharedPreferences) this.prefs).contains("channel")) {
            ((SharedPreferences) this.prefs).edit().putBoolean("first_run", true).commit();
        }

        // Addresses saved without a region get the "@us" region, once.
        if (!((SharedPreferences) this.prefs).getBoolean("regions_migrated", false)) {
            // Vault keys without '@' whose values are strings move to key plus "@us" with the same
            // value, e.g. "team" becomes "team@us"; keys that already carry a region, and
            // non-string values, stay as they are. Edits go to the editor while the map from
            // getAll is walked, so the loop never changes the map it iterates.
            SharedPreferences vault = context.getSharedPreferences("echo_vault", 0);
            SharedPreferences.Editor editor = vault.edit();
            Map all = vault.getAll();
            for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                if (!StringsKt.contains(key, '@', false) && value instanceof String) {
                    editor.remove(key);
                    if (!StringsKt.contains(key, '@', false)) {
                        key = key.concat("@us");
                    }
                    editor.putString(key, (String) value);
                }
            }
            editor.commit();

            // The encrypted set is rebuilt the same way, e.g. {"ops", "news@eu"} becomes
            // {"ops@us", "news@eu"}; if two entries end up equal, toSet keeps one.
            Iterable storedChannels = ((SharedPreferences) this.prefs).getStringSet("encrypted_channels", EmptySet.INSTANCE);
            ArrayList updatedChannels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(storedChannels, 10));
            for (String address : (Iterable<String>) storedChannels) {
                if (!StringsKt.contains(address, '@', false)) {
                    address = address.concat("@us");
                }
                updatedChannels.add(address);
            }
            Set encryptedChannels = CollectionsKt.toSet(updatedChannels);

            // An empty monitor channel means none is set and is saved back empty rather than given
            // a region.
            String monitorChannel = ((SharedPreferences) this.prefs).getString("monitor_channel", "");
            SharedPreferences.Editor edit = ((SharedPreferences) this.prefs).edit();
            String channelAddress = ((SharedPreferences) this.prefs).getString("channel", null);
            // A missing channel becomes "general@us" before AddressUtil.withDefaultRegion; the
            // region flag goes in the same commit as the rewritten keys, so they are written
            // together.
            edit.putString("channel",
                    AddressUtil.withDefaultRegion(channelAddress == null ? "general@us" : channelAddress))
                    .putString(
                        "monitor_channel",
                        monitorChannel.length() != 0 ? AddressUtil.withDefaultRegion(monitorChannel)
                            : monitorChannel
                    )
                    .putStringSet("encrypted_channels", encryptedChannels)
                    .putBoolean("regions_migrated", true)
                    .commit();
        }

        SharedPreferences preferences = (SharedPreferences) this.prefs;
        // Only a saved value of exactly 300 is raised; the flag is set either way, so a 300 chosen
        // later is not raised again. A missing value reads as 1000 and is not written.
        if (!preferences.getBoolean("max_delay_raised", false)) {
            SharedPreferences.Editor editor = preferences.edit().putBoolean("max_delay_raised", true);
            if (preferences.getInt("max_delay_ms", 1000) == 300) {
                // Raise a saved 300 ms to 1000 ms
                editor.putInt("max_delay_ms", 1000);
            }
            editor.commit();
        }
    }

    /**
     * Listener form: settings are reached through connection.service.prefs instead, as onOpen does
     * when it records the address.
     */
    public AppPreferences(ChannelConnection connection) {
        this.prefs = null;
        this.connection = connection;
    }

    public void onClosed(WebSocket webSocket, int code, String reason) {
        ChannelConnection connection = this.connection;

        // Callbacks from a socket whose listener is no longer connection.listener return at once,
        // so a superseded socket cannot change state, log or schedule reconnects.
        if (this != connection.listener) return;

        PttService service = connection.service;
        String message;

        // Once connection.closed is set, any close is reported as a plain disconnect whatever the
        // code; otherwise the message is picked by code, with 1008 and unrecognised codes
        // appending a non-blank reason, and a normal 1000 close never showing one.
        if (connection.closed) {
            message = "Disconnected from #" + connection.address;
        } else if (code == 4000 || code == 4001) {
            message = "Server requires a newer app version";
        } else if (code == 4003) {
            message = "Blocked by the server (too many requests): ".concat(reason);
        } else if (code == 1008) {
            message = "Server rejected #" + connection.address
                    + (StringsKt.isBlank(reason) ? "" : ": " + reason);
        } else if (code == 1001) {
            message = "Server is restarting \u2014 #" + connection.address + " disconnected";
        } else {
            message = "Server closed #" + connection.address
                    + ((StringsKt.isBlank(reason) || code == 1000) ? ""
                        : ": " + reason);
        }

        service.log(message);

        if (code != 4000 && code != 4001) {
            if (code == 4003) {
                Long blockedUntil = null;
                try {
                    // The end time is the text after the first "until " in the reason, trimmed and
                    // parsed as an ISO-8601 instant; with no "until " the whole reason is tried.
                    // Any parse error leaves blockedUntil null.
                    java.time.Instant until =
                        Instant.parse(StringsKt.trim(StringsKt.substringAfter(reason, "until ", reason)).toString());
                    blockedUntil = until.toEpochMilli();
                } catch(Throwable exc) {
                    // No readable end time; the minimum wait applies.
                }

                // Wait until the block ends, but at least a minute and at most a day.
                long waitMillis = (blockedUntil == null ? 0L : blockedUntil) - System.currentTimeMillis();
                // Worked values: no end time gives 0 minus now, which is negative and becomes
                // 60,000 ms; an end two hours ahead gives 7,200,000 ms unchanged; an end three
                // days ahead is cut to 86,400,000 ms.
                waitMillis = waitMillis < 60 * 1000L
                    ? 60 * 1000L : waitMillis > 24 * 60 * 60 * 1000L
                    ? 24 * 60 * 60 * 1000L : waitMillis;

                connection.reason = "blocked";
                // The end time is shown in the device's short local time format; without one the
                // text has no time.
                connection.statusText = blockedUntil != null
                        ? "Blocked by the server until "
                                + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(blockedUntil))
                        : "Blocked by the server";
                connection.setState(ConnectionState.ERROR);
                // Any reconnect already queued is removed first, so only the delayed one below
                // stays pending; a connection closed on purpose gets no reconnect at all.
                connection.handler.removeCallbacks(connection.reconnectTask);
                if (!connection.closed) {
                    connection.handler.postDelayed(connection.reconnectTask, waitMillis);
                }
                return;
            }

            // busyUntil is set 30,000 ms ahead, and onOpen resets it to 0. Separately, whenever
            // connection.isBusy() is true, onFailure retries without logging or entering ERROR.
            if (code == 1001 && !connection.closed) {
                // The server is going away, likely restarting: stay busy
                // for a while and reconnect.
                connection.busyUntil = System.currentTimeMillis() + 30 * 1000L;
                connection.setState(ConnectionState.CONNECTING);
                connection.scheduleReconnect(false);
            } else {
                // Any other close code: leave the channel
                connection.setState(ConnectionState.DISCONNECTED);
                // handleLeave runs only when the connection was not closed on purpose.
                if (!connection.closed) connection.service.handleLeave(connection);
                connection.scheduleReconnect(false);
            }
        } else {
            // 4000 or 4001: the app must be updated
            connection.reason = "update the app";
            connection.statusText = message;
            connection.setState(ConnectionState.ERROR);
        }
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        ChannelConnection connection = this.connection;

        if (this != connection.listener) return;
        // Short error text: "HTTP " plus the status when the server answered, e.g. "HTTP 429",
        // otherwise the exception's simple class name, e.g. "SocketTimeoutException".
        String httpInfo = response != null
            ? ("HTTP " + response.code())
            : t.getClass().getSimpleName();

        // If we're in a 'busy' state, don't notify the user on connection
        // failure, unless the server answered 429.
        if (!(!connection.isBusy() || (response != null && response.code() == 429))) {
            // This quiet retry passes false to scheduleReconnect and leaves connection.reason
            // unchanged.
            connection.setState(ConnectionState.CONNECTING);
            connection.scheduleReconnect(false);
            return;
        }

        // Log a diagnostic message ('channel: connection error ... [network]'),
        // keep the short error text and set the error state.
        PttService service = connection.service;
        String diagnosticPrefix = service.linkLabel(connection);
        // The log line prefers the exception's message and falls back to the short text.
        String diagnosticHttp = t.getMessage() != null
            ? t.getMessage()
            : httpInfo;

        String networkTypeInfo = "";
        // Without a network monitor the brackets stay empty. With one they hold the detailed
        // describe label of the active network, then screen state and Doze, e.g. "Wi-Fi 5 GHz -60
        // dBm, screen off, Doze"; with no active network or no capabilities the label is "no
        // network".
        if (service.networkMonitor != null) {
            ConnectivityManager connectivityManager = service.networkMonitor.connectivityManager;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork != null
                    ? connectivityManager.getNetworkCapabilities(activeNetwork)
                    : null;
            networkTypeInfo = capabilities == null
                ? "no network"
                : service.networkMonitor.describe(capabilities, true);
            networkTypeInfo += ", " + (service.networkMonitor.powerManager.isInteractive() ? "screen on" : "screen off");
            if (service.networkMonitor.powerManager.isDeviceIdleMode()) networkTypeInfo += ", Doze";
        }

        service.log(
            diagnosticPrefix + ": connection error \u2014 " + diagnosticHttp +
            " [" +  (networkTypeInfo != null ? networkTypeInfo : "") + "]"
        );

        connection.reason = httpInfo;
        connection.setState(ConnectionState.ERROR);

        // A 429 answer makes the reconnect wait longer.
        boolean shouldSetLimitExpiry = response != null && response.code() == 429;
        // Only a 429 answer passes true here; every other failure passes false.
        connection.scheduleReconnect(shouldSetLimitExpiry);
    }

    public void onOpen(WebSocket webSocket, Response response) {
        ChannelConnection connection = this.connection;

        if (this != connection.listener) return;
        // Read before reconnectAttempt is reset to 0 below; any earlier failed attempt makes this
        // open count as a reconnect.
        boolean wasReconnect = connection.reconnectAttempt > 0;
        connection.reconnectAttempt = 0;
        connection.busyUntil = 0;
        // The per-attempt fields are cleared before onLinkChanged, so the service sees a connected
        // link with no busy time and no pending channel.
        connection.state = ConnectionState.CONNECTED;
        connection.pendingChannel = null;

        connection.service.onLinkChanged(connection);

        PttService service = connection.service;
        String head = "Connected to";
        // Headline: a link that is not the main one says "Listening to"; the main link says
        // "Reconnected to" after failed attempts and "Connected to" otherwise.
        if (!service.isMainLink(connection)) {
            head = "Listening to";
        } else if (wasReconnect) {
            head = "Reconnected to";
        }
        service.log(head + " " + service.linkLabel(connection));
        // The address moves to the front of the known list, through the service's preference
        // instance since this form has none.
        service.prefs.addKnownChannel(connection.address);

        // pendingFlag is set below when the main link hands off a waiting secondary channel; the
        // next non-main link to open clears it, and if it was set, that open skips handleJoin.
        boolean wasTransparent = !service.isMainLink(connection) && service.pendingFlag;

        if (!service.isMainLink(connection)) {
            service.pendingFlag = false;
        }

        // A reconnect never repeats the join handling; only a first open of the main link, or of a
        // non-main link while pendingFlag was clear, calls handleJoin.
        if (!wasReconnect && !wasTransparent) {
            service.handleJoin(connection);
        }

        // If another channel is waiting, move to it now that the main
        // link is up.
        if (service.isMainLink(connection)) {
            // secondaryChannel is cleared before the task is posted, so it is handed off only
            // once; the ChannelTask with kind 2 runs later on the service handler, not inside this
            // callback.
            String reHost = service.secondaryChannel;
            if (reHost != null) {
                service.secondaryChannel = null;
                service.pendingFlag = true;
                service.handler.post(new ChannelTask(service, 2, reHost));
            }
        }
    }

    /**
     * Text from the server: a JSON array of the channel's nicknames is the member list,
     * "event:..." goes to the service (queued while we transmit, TaskRunnable case 15 replays
     * it), anything else is a status text.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        ChannelConnection connection = this.connection;
        if (this != connection.listener) return;
        PttService service = connection.service;
        // A text starting with "[" that does not parse as a JSON array falls through to
        // onLinkStatus like any other status text.
        if (text.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(text);
                // Each entry becomes nickAt.invoke(i); the new list replaces connection.users as a
                // whole before the state is published.
                DataHandler nickAt = new DataHandler(1, array);
                ArrayList users = new ArrayList(array.length());
                for (int i = 0; i < array.length(); i++) {
                    users.add(nickAt.invoke(i));
                }
                connection.users = users;
                service.publishState();
                return;
            } catch (Exception notJson) {
                // Not a member list after all: shown as a status text below.
            }
        } else if (text.startsWith("event:")) {
            // Events are held while service.txState is anything but IDLE, each paired with the
            // connection it arrived on.
            if (service.txState != TxState.IDLE) {
                service.pendingQueue.add(new Pair(connection, text));
            } else {
                service.handleEvent(connection, text);
            }
            return;
        }
        service.onLinkStatus(connection, text);
    }

    /**
     * Voice from the server, for this connection's slot. On a channel with a key the frame is the
     * sealed form TaskRunnable case 15 sends: it is dropped when its time is more than 5 minutes
     * off, when its counter does not move on in its session, or when it does not open.
     */
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        ChannelConnection connection = this.connection;
        if (this != connection.listener) return;
        PttService service = connection.service;
        // Frames go to the player at this connection's slot in service.streams; with no player
        // there, they are dropped before any parsing or decrypting.
        VoicePlayer player = service.streams[connection.slot];
        if (player == null) return;
        byte[] packet = bytes.toByteArray();
        // Without hostOverride the bytes are played as received; with it, every check below must
        // pass or the frame is dropped without a log line.
        ChannelKey key = connection.hostOverride;
        if (key != null) {
            PacketHeader header = PacketParser.parseHeader(packet);
            if (header == null) return;
            // The sender's clock is compared with the server's time (this clock plus the skew
            // measured by the pings).
            Long skew = ServerList.clockSkew;
            long now = System.currentTimeMillis() + (skew != null ? skew : 0L);
            // header.isAudio is used as the sender's time in milliseconds: with a server time T, a
            // frame stamped T minus 299,000 passes, while one stamped T minus 301,000, or 301,000
            // ahead, is dropped.
            if (Math.abs(now - header.isAudio) > 300000L) return;
            Object last = connection.cache.get(header.networkSession);
            // connection.cache maps each networkSession to the highest cmd2Session accepted for
            // it; a counter equal to or below that is a repeat and is dropped. The first frame of
            // a session has no entry and passes.
            if (last != null && header.cmd2Session <= (Integer) last) return;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Frame layout used here: bytes 1 to 12 are the 96-bit GCM nonce, the first 21
                // bytes are authenticated but not encrypted, and the ciphertext starts at byte 21
                // and ends in a 128-bit tag.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.keyBytes, "AES"),
                        new GCMParameterSpec(128, packet, 1, 12));
                // The key id is authenticated before the header bytes; this order must match the
                // sealing side, and a frame sealed under another id fails even with the same key
                // bytes.
                cipher.updateAAD(key.id.getBytes(StandardCharsets.UTF_8));
                cipher.updateAAD(packet, 0, 21);
                // On success packet becomes the plain audio, shorter by the 21 header bytes and
                // the 16-byte tag; a wrong key or altered bytes throw, and the frame is dropped.
                packet = cipher.doFinal(packet, 21, packet.length - 21);
            } catch (Exception notOurs) {
                return;
            }
            // The counter is stored only after the frame opens, so a frame that fails to open
            // cannot push the session's counter forward and shut out later genuine frames.
            connection.cache.put(header.networkSession, header.cmd2Session);
        }
        AudioRouter router = service.audioRouter;
        // The router is asked to start a call before each frame is queued to the player.
        if (router != null) router.requestCallStart();
        player.enqueue(packet);
    }

    /**
     * The server closes: the close is answered, so OkHttp goes on to onClosed with the server's
     * code and reason.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    // Puts the address first in the saved list, drops older copies of it
    // and keeps at most 20 entries.
    public void addKnownChannel(String address) {
        // An empty address is ignored, so the list never gains an empty entry.
        if (address.isEmpty()) return;
        List addressList = CollectionsKt.listOf(address);
        ArrayList knownChannels = this.getKnownChannels();
        ArrayList otherChannels = new ArrayList();

        for (Object element : knownChannels) {
            if (!Intrinsics.areEqual((String) element, address)) {
                otherChannels.add(element);
            }
        }

        // Example: known "a", "b", "c" plus address "b" gives "b", "a", "c"; with 20 known and a
        // new address, the last entry falls off. The list is saved newline-separated with no
        // length limit, asynchronously via apply.
        List known = CollectionsKt.take(CollectionsKt.plus(addressList, otherChannels), 20);
        ((SharedPreferences) this.prefs).edit().putString("known_channels", CollectionsKt.joinToString(known, "\n", "", "", -1, "...", null)).apply();
    }

    public ArrayList getKnownChannels() {
        String saved = ((SharedPreferences) this.prefs).getString("known_channels", "");
        // An empty saved string splits into one empty part, which the length check drops, so
        // nothing saved yields an empty list.
        Iterable parts = StringsKt.split(saved, new char[]{'\n'}, false, 0);
        ArrayList channels = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                channels.add(part);
            }
        }
        return channels;
    }

    public boolean isPasswordChannel(String channel) {
        return (((SharedPreferences) this.prefs).getStringSet("password_channels",
                EmptySet.INSTANCE)).contains(channel);
    }

    public void setPasswordChannel(boolean newValue, String channel) {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        Set passwordChannels = prefs.getStringSet("password_channels", EmptySet.INSTANCE);
        // Changes go to a copy because the set returned by getStringSet must not be modified in
        // place; writing a new set also makes the editor store the change. Adding a present name
        // or removing an absent one leaves the set as it was.
        Set passwordChannels2 = new LinkedHashSet<>(passwordChannels);

        if (newValue) {
            passwordChannels2.add(channel);
        } else {
            passwordChannels2.remove(channel);
        }

        prefs.edit().putStringSet("password_channels", passwordChannels2).apply();
    }

    public void setNickname(String nickname) {
        String nickname2;
        // A blank name, empty or whitespace only, is replaced by a generated one; any other name
        // is kept as given, cut to its first 32 characters.
        if (StringsKt.isBlank(nickname)) {
            nickname2 = NameGenerator.generate().nick;
        } else {
            nickname2 = StringsKt.take(nickname, 32);
        }

        ((SharedPreferences) this.prefs).edit().putString("nickname", nickname2).apply();
    }

    public void setMonitorChannel(String monitorChannel) {
        ((SharedPreferences) this.prefs).edit().putString("monitor_channel", monitorChannel).apply();
    }

    public void setChannel(String address) {
        ((SharedPreferences) this.prefs).edit().putString("channel", address).apply();
    }

    public String getChannel() {
        String channel = ((SharedPreferences) this.prefs).getString("channel", null);
        // With no saved channel the default "general@us" is returned but not written.
        return channel == null ? "general@us" : channel;
    }

    public void setEncryptedChannel(boolean active, String channelAddress) {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        Set encryptedChannels = prefs.getStringSet("encrypted_channels", EmptySet.INSTANCE);
        // Same copy-then-write pattern as setPasswordChannel.
        Set encryptedChannels2 = new LinkedHashSet<>(encryptedChannels);

        if (active) {
            encryptedChannels2.add(channelAddress);
        } else {
            encryptedChannels2.remove(channelAddress);
        }

        prefs.edit().putStringSet("encrypted_channels", encryptedChannels2).apply();
    }

    public boolean isEncryptedChannel(String address) {
        Set<String> encryptedChannels = ((SharedPreferences) this.prefs).getStringSet("encrypted_channels",
                EmptySet.INSTANCE);
        return encryptedChannels.contains(address);
    }

    // An unknown saved value falls back to PHONE.
    public AudioDevice getAudioDevice() {
        // A missing key reads as "", which valueOf rejects, so a fresh install also gets PHONE;
        // saved names must match a constant exactly, including case.
        AudioDevice deviceDefault = AudioDevice.PHONE;
        String key = "audio_device";

        Object deviceValue;
        try {
            String deviceKey = ((SharedPreferences) this.prefs).getString(key, "");
            deviceValue = AudioDevice.valueOf(deviceKey);
        } catch (Throwable throwable) {
            deviceValue = new Result.Failure(throwable);
        }

        AudioDevice deviceReturned = deviceValue instanceof Result.Failure ? deviceDefault : (AudioDevice) deviceValue;
        return deviceReturned;
    }

    public String getMonitorChannel() {
        String value = "";
        String res = ((SharedPreferences) this.prefs).getString("monitor_channel", value);
        return res != null ? res : "";
    }

    public String getServer() {
        String server = ((SharedPreferences) this.prefs).getString("server", "auto");
        return server != null ? server : "auto";
    }

    /**
     * Defaults when unset: tone duration 33, TX and join tone volumes 60.
     */
    public int getToneDuration() {
        return ((SharedPreferences) this.prefs).getInt("tone_duration", 33);
    }

    public int getTxToneVolume() {
        int value = 60;
        return ((SharedPreferences) this.prefs).getInt("tx_tone_vol", value);
    }

    public int getJoinToneVolume() {
        int defaultValue = 60;
        return ((SharedPreferences) this.prefs).getInt("join_tone_vol", defaultValue);
    }

    // A missing or blank nickname is replaced by a generated one, which is saved.
    public String getNickname() {
        String nickname = "nickname";

        SharedPreferences preferences = (SharedPreferences) this.prefs;
        String value2 = preferences.getString(nickname, null);
        if (value2 == null || StringsKt.isBlank(value2)) {
            NickChannel nick = NameGenerator.generate();
            SharedPreferences.Editor editor = preferences.edit();
            String value = nick.nick;
            // The generated name is saved so later calls return the same one; apply writes it in
            // the background while this call returns it at once.
            editor.putString(nickname, value).apply();

            return value;
        }

        return value2;
    }
}
