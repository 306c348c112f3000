/*
 * Robolectric tests that drive MainActivity and PttService end to end: permission and battery
 * prompts before connecting, stopping from the button or the notification, member lists and
 * join/leave vibration, reconnect backoff, server close codes, monitor-channel switching, and the
 * latency and clock checks. Most tests use the Harness server at Harness.PORT. useMock instead
 * points the first entries of the static ServerList.servers at a local MockWebServer, which the
 * fields answer, delayMs and leadSeconds steer. Controllers made by start() and the mock's sockets
 * are collected so tearDown can end them and put ServerList's statics back, since those outlive a
 * test.
 */
package com.echo.client;

import static com.echo.client.Harness.app;
import static com.echo.client.Harness.prefs;
import static com.echo.client.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui.ConnectionState;
import app.ui.ServerInfo;
import app.ui.ServerList;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.net.InetAddress;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Order matters: answerPermissions reports results in this order, and the first test checks
     * that the request asks for exactly this list.
     */
    private static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Every controller made by start(), destroyed in tearDown. A test that destroys one itself
     * removes it from the list first, so it is not destroyed twice.
     */
    private final List<ServiceController<PttService>> services = new ArrayList<>();
    /** Peers on the stand-in, or the mock's side of the app's connections; the mock's /ws/audio answer, its clock lead. */
    private final List<WebSocket> peers = new CopyOnWriteArrayList<>();
    private MockWebServer mock;
    private List<ServerInfo> saved;
    /**
     * Read by the mock's dispatcher on MockWebServer's thread while the test thread changes it
     * mid-test (503, then 429), hence volatile. 101 means the upgrade succeeds; any other value is
     * sent back as a plain status code.
     */
    private volatile int answer = 101;
    /**
     * Delay before the upgrade's headers are sent, which holds the app in its connecting state
     * long enough to be seen.
     */
    private long delayMs;
    /**
     * Seconds that the mock's /ping Date header runs ahead of this clock. The clock test sets 630
     * and expects a warning of 10 min.
     */
    private long leadSeconds;

    @After
    public void tearDown() throws Exception {
        for (ServiceController<PttService> s : services) s.destroy();
        for (WebSocket ws : peers) ws.close(1000, null);
        if (saved != null) for (int i = 0; i < saved.size(); i++) ServerList.servers.set(i, saved.get(i));
        if (mock != null) mock.shutdown();
        // These ServerList values are static, so they are reset here to keep one test's clock and
        // ping results from reaching the next test.
        ServerList.clockSkew = null;
        ServerList.pingTimes.clear();
        // statusTextsAndCloseCodesReachTheScreen pauses the Choreographer. It is unpaused here so
        // later tests draw normally.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void connectAsksPermissionsThenBatteryAndDisableGoesOnWhenBack() {
        user("alice", "conn1@us");
        shadowOf(app()).denyPermissions(PERMS);
        notExempt();
        var ctl = Harness.launch();
        MainActivity a = ctl.get();
        // -1 is PackageManager.PERMISSION_DENIED, and 0 further down is PERMISSION_GRANTED. Denial
        // must give a toast and start nothing.
        answerPermissions(a, -1);
        assertEquals("Microphone and notification permissions are required", ShadowToast.getTextOfLatestToast());
        a.binding.connectButton.performClick();
        assertEquals(Arrays.asList(PERMS), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(app()).grantPermissions(PERMS);
        answerPermissions(a, 0);
        // The battery dialog appears only after the permissions are granted, because notExempt
        // left the app under battery optimization.
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Work on locked screen", ((TextView) battery.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent settings;
        // Other activities may have been started before this one, so started intents are skipped
        // until the battery-optimization settings request is found.
        do settings = shadowOf(a).getNextStartedActivity(); while (!"android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(settings.getAction()));
        // The service must not start while the settings screen is in front. It starts only when
        // pause().resume() brings the screen back.
        assertNull(shadowOf(app()).getNextStartedService());
        ctl.pause().resume();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(PttService.ACTION_START, start.getAction());
        assertEquals("conn1@us", start.getStringExtra("channel"));
        // The battery dialog is still the only dialog shown: coming back from settings does not
        // ask again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void skipGoesOnWithoutAskingAgainAndNoSavedChannelOpensChannels() {
        // An empty saved channel, so once the battery question is passed, the channels sheet has
        // to open instead of a service starting.
        user("alice", "");
        notExempt();
        MainActivity a = Harness.launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        a.binding.connectButton.performClick();
        // Battery dialog, sheet, sheet again: three in all. Pressing Connect opened the sheet a
        // second time, and the battery question was not asked again.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void connectedButtonDisconnectsAndTheOwnCloseAnnouncesNoLeave() throws Exception {
        MainActivity a = announcing("conn2@us");
        var s = connect(a);
        // The 3 s let the join vibration from connecting run out before the vibrator is reset.
        idleFor(3000);
        ShadowVibrator.reset();
        // With this off, unbinding does not call onServiceDisconnected, so the screen has to show
        // Disconnected from its own button handling alone.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        a.binding.connectButton.performClick();
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(PttService.ACTION_STOP, stop.getAction());
        assertFalse(a.bound);
        idleFor(0);
        assertEquals("Disconnected", status(a));
        // The test hands the stop intent to the service itself, since Robolectric only records
        // started services.
        s.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        services.remove(s.destroy());
        waitFor("closed", () -> logged(s.get(), "Disconnected from #conn2@us") && s.get().state.state == ConnectionState.DISCONNECTED);
        // Gives the closing socket time to announce a leave, if it were going to, before checking
        // that nothing vibrates.
        Thread.sleep(200);
        assertFalse("no leave announced", vibrator().isVibrating());
    }

    @Test
    public void startRunsInTheForegroundWithLocksAndStop() throws Exception {
        user("alice", "conn3@us");
        MainActivity a = Harness.launch().get();
        var s = connect(a);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertEquals("Echo PTT", nm.getNotificationChannel("echo_service").getName().toString());
        // Notification id 1 is the foreground notification. Its text is filled in once the channel
        // is known, so it is waited for.
        waitFor("notification", () -> "Channel: conn3@us".equals(text(shadowOf(nm).getNotification(1))));
        assertEquals(s.get().statusText(), text(shadowOf(nm).getNotification(1)));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(app().getSystemService(WifiManager.class)).getActiveLockCount() > 0);
        // Every registered network callback is told that the network was lost. The service has to
        // log it.
        shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().forEach(cb -> cb.onLost(null));
        assertTrue(logged(s.get(), "Network: lost"));
        var action = shadowOf(nm).getNotification(1).actions[0];
        assertEquals("Stop", action.title.toString());
        waitFor("on screen", () -> status(a).endsWith("#conn3 (only you)"));
        action.actionIntent.send();
        // Passes the Stop action's intent, recorded as a started service, to the running service.
        deliver(s);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        // Android unbinds and ends a service that stopped itself, without telling its bound screens.
        s.get().onUnbind(new Intent());
        services.remove(s.destroy());
        // Nothing tells the screen that the service went away, so Disconnected and the Connect
        // description have to come from the service's own last published state. A later click must
        // start it again.
        waitFor("the last state shown", () -> "Disconnected".equals(status(a)) && "Connect".contentEquals(a.binding.connectButton.getContentDescription()));
        a.binding.connectButton.performClick();
        assertEquals(PttService.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void aScreenBackAfterTheServiceStoppedShowsDisconnected() throws Exception {
        user("alice", "conn5@us");
        var ctl = Harness.launch();
        MainActivity a = ctl.get();
        var s = connect(a);
        waitFor("on screen", () -> status(a).endsWith("#conn5 (only you)"));
        // As above, unbinding gives the screen no callback. The screen is also stopped while the
        // service ends, so resume alone must find it gone.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        ctl.pause().stop();
        s.get().onUnbind(new Intent());
        shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1).actions[0].actionIntent.send();
        deliver(s);
        services.remove(s.destroy());
        ctl.start().resume();
        idleFor(0);
        assertEquals("Disconnected", status(a));
    }

    @Test
    public void receivesMemberListsAndJoinLeaveEvents() {
        var s = connect(announcing("conn4@us"));
        idleFor(3000);
        ShadowVibrator.reset();
        // A second client, bob, joins the Harness server with a real OkHttp socket. The header and
        // query build the same kind of audio URL that the app connects to.
        Request request = new Request.Builder().header("X-Echo-Build", "128")
                .url("ws://127.0.0.1:" + Harness.PORT + "/ws/audio?channel=conn4&uuid=bob&slot=0&nick=bob").build();
        WebSocket bob = new OkHttpClient().newWebSocket(request, new WebSocketListener() { });
        peers.add(bob);
        waitFor("bob listed", () -> Arrays.asList("alice", "bob").equals(s.get().state.users));
        waitFor("join announced", () -> vibrator().isVibrating());
        // Lets the join vibration end, so the vibration after bob closes is known to come from the
        // leave.
        idleFor(3000);
        ShadowVibrator.reset();
        bob.close(1000, null);
        waitFor("bob gone", () -> Arrays.asList("alice").equals(s.get().state.users));
        waitFor("leave announced", () -> vibrator().isVibrating());
    }

    @Test
    public void screenShowsConnectingThenChannelWithUsersAndRegion() throws Exception {
        user("alice", "state1@us");
        useMock(1);
        // A 1000 ms upgrade delay keeps "Connecting…" on screen and in the notification. The
        // mock's member list ["alice","bob"] then gives "(2 users)".
        delayMs = 1000;
        MainActivity a = Harness.launch().get();
        start(a);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        waitFor("connecting", () -> "Connecting\u2026".equals(status(a)) && "Connecting\u2026".equals(text(shadowOf(nm).getNotification(1))));
        waitFor("connected", () -> status(a).endsWith("#state1 (2 users)"));
        assertEquals("US", a.binding.connectLangText.getText().toString());
    }

    @Test
    public void failuresBackOffUpTo30sAnd429SaysBusy() throws Exception {
        user("alice", "fail1@us");
        useMock(1);
        answer = 503;
        MainActivity a = Harness.launch().get();
        var s = start(a);
        // Expected backoff bases in seconds, doubling from 1 and capped at 30. Each logged wait
        // may be within 20 % of its base. For example, base 8 accepts round(6.4)=6 through
        // round(9.6)=10, and base 30 accepts 24 through 36.
        int[] base = {1, 2, 4, 8, 16, 30, 30};
        for (int k = 0; k < base.length; k++) {
            String tail = " s (attempt " + (k + 1) + ")";
            // The clock moves 1 s a round until the log shows that attempt's "reconnecting in N s
            // (attempt k)" line. The number is then cut out of that line.
            advanceUntil("attempt " + (k + 1), 1000, () -> logged(s.get(), tail));
            long secs = Long.parseLong(line(s.get(), tail).replaceAll(".*reconnecting in (\\d+) s .*", "$1"));
            assertTrue(tail + ": " + secs, secs >= Math.round(base[k] * 0.8) && secs <= Math.round(base[k] * 1.2));
            // After the seventh failure the mock answers 429. The screen must say busy, with a
            // wait that is still within 20 % of the 30 s cap (24-36 s).
            if (k == base.length - 1) answer = 429;
        }
        advanceUntil("busy", 1000, () -> status(a).matches("Server is busy, retrying in (2[4-9]|3[0-6]) s"));
    }

    @Test
    public void statusTextsAndCloseCodesReachTheScreen() throws Exception {
        user("alice", "close1@us");
        useMock(1);
        MainActivity a = Harness.launch().get();
        // Unpaused, each frame of the connecting pulse moves the clock, and the 1-3 s restart wait could pass unseen.
        // Paused, the screen draws only when the clock moves, so its waits move it one frame (16 ms) a turn.
        ShadowChoreographer.setPaused(true);
        var s = connect(a);
        // A text frame from the server reaches the screen prefixed with the channel name without
        // its region.
        mockPeer(1).send("Maintenance at noon");
        advanceUntil("status", 16, () -> status(a).equals("#close1: Maintenance at noon"));
        // Close 1008 with a reason is logged as a rejection. The test then waits for a second
        // connection from the app's reconnect.
        mockPeer(1).close(1008, "full");
        waitFor("rejected", () -> logged(s.get(), "Server rejected #close1@us: full"));
        advanceUntil("reconnected", 200, () -> peers.size() == 2);
        // 1001 shows a restarting status, and the app is expected to reconnect a third time.
        mockPeer(2).close(1001, "restart");
        advanceUntil("restarting", 16, () -> status(a).equals("Server restarting\u2026"));
        advanceUntil("reconnected", 200, () -> peers.size() == 3);
        String until = "2030-01-01T12:00:00Z";
        // For 4003, the reason holds an ISO instant. The screen must show it in this device's
        // short local time format.
        mockPeer(3).close(4003, "blocked until " + until);
        String expected = "Blocked by the server until " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(Instant.parse(until).toEpochMilli()));
        advanceUntil("blocked", 16, () -> status(a).equals(expected));
    }

    @Test
    public void savedMonitorJoinsThenSwitchSwapsOrMovesTheMainLink() {
        user("alice", "act1@us");
        // The saved monitor channel makes the service join act2@us as a second link alongside the
        // main channel.
        prefs().edit().putString("monitor_channel", "act2@us").commit();
        MainActivity a = Harness.launch().get();
        var s = connect(a);
        PttService svc = s.get();
        waitFor("monitor joined", () -> svc.state.monitor != null && svc.state.monitor.state == ConnectionState.CONNECTED);
        // Switching to the channel already monitored swaps the roles: link 1 becomes main, and the
        // saved channel and monitor prefs trade places.
        a.switchChannel("act2@us");
        deliver(s);
        assertEquals(1, svc.mainIndex);
        assertEquals("act2@us", svc.prefs.getChannel());
        assertEquals("act1@us", svc.prefs.getMonitorChannel());
        // Switching to a channel not yet joined moves the main link there, keeps act1@us as
        // monitor, and adds act3@us to the known channels.
        a.switchChannel("act3@us");
        deliver(s);
        waitFor("moved", () -> "act3@us".equals(svc.state.channel) && Arrays.asList("alice").equals(svc.state.users)
                && "act1@us".equals(svc.state.monitor.channel));
        assertTrue("listed in Channels", svc.prefs.getKnownChannels().contains("act3@us"));
    }

    @Test
    public void startLogsLatencyAndAClockWarning() throws Exception {
        user("alice", "lat1@us");
        // With the server pref "ru" and both of the first two servers pointing at the mock, the
        // latency line must list US and RU, with RU chosen for new channels.
        prefs().edit().putString("server", "ru").commit();
        useMock(2);
        leadSeconds = 630;
        var s = start(Harness.launch().get());
        waitFor("clock warning", () -> logged(s.get(), "This phone's clock is off by 10 min"));
        String latency = line(s.get(), "Latency: ");
        assertTrue(latency, latency.matches(".*Latency: US \\d+ ms, RU \\d+ ms \u2192 new channels: RU \\(chosen\\)"));
        assertEquals(Long.valueOf(10), s.get().state.clockOffMinutes);
    }

    /** A returning user; the home region is fixed so channel names show without their region. */
    private static void user(String nick, String channel) {
        // Fixing the home region to us, and marking regions as migrated, makes channel names such
        // as conn3@us appear as #conn3 on screen.
        Harness.returningUser(nick, channel);
        prefs().edit().putString("home_region", "us").putBoolean("regions_migrated", true).commit();
    }

    /** alice, who has joins and leaves announced by vibration, opens the main screen. */
    private static MainActivity announcing(String channel) {
        user("alice", channel);
        prefs().edit().putBoolean("vibrate_join", true).commit();
        return Harness.launch().get();
    }

    /**
     * Makes the battery-exemption dialog appear once permissions are in place.
     */
    private static void notExempt() {
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), false);
    }

    private ServiceController<PttService> start(MainActivity a) {
        // The controller is registered so tearDown destroys it even if the test fails.
        ServiceController<PttService> s = Harness.runService(a);
        services.add(s);
        return s;
    }

    private ServiceController<PttService> connect(MainActivity a) {
        var s = start(a);
        // The pings end in a state published from their own thread: waited for, so it cannot land after a stop.
        waitFor("connected", () -> s.get().state.state == ConnectionState.CONNECTED && !s.get().state.users.isEmpty()
                && logged(s.get(), "Latency: "));
        return s;
    }

    /** Answers the permission request in flight as the system does, every permission with result. */
    private static void answerPermissions(MainActivity a, int result) {
        // The permission request's intent is answered with the extras that the system's permission
        // screen returns, so the activity's result handling sees one result per entry in PERMS.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
    }

    private static void deliver(ServiceController<PttService> s) {
        // Robolectric only records startService calls. This hands the next recorded intent to the
        // already running service, as the system would.
        s.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 5);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, moving the clock on by step ms each round, so the app's delayed reconnects come due. */
    private static void advanceUntil(String what, long step, BooleanSupplier condition) {
        waitFor(what, () -> {
            idleFor(step);
            return condition.getAsBoolean();
        });
    }

    private static String status(MainActivity a) {
        return a.binding.statusText.getText().toString();
    }

    private static ShadowVibrator vibrator() {
        return shadowOf(app().getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    private static String text(Notification n) {
        // A missing notification gives null, so predicates can compare with a literal's equals
        // while they wait for the notification to appear.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static boolean logged(PttService s, String part) {
        return line(s, part) != null;
    }

    private static String line(PttService s, String part) {
        // The scan holds the service's logLock, the same lock the service's log list is guarded
        // by, so it does not read the list while another thread appends.
        synchronized (s.logLock) {
            for (String l : s.logLines) if (l.contains(part)) return l;
        }
        return null;
    }

    private WebSocket mockPeer(int n) {
        // peers fills in the order in which the mock's sockets open, so connection n is at index
        // n-1 once it exists.
        waitFor("connection " + n, () -> peers.size() >= n);
        return peers.get(n - 1);
    }

    /** Points the first count servers at a local MockWebServer (restored after the test). */
    private void useMock(int count) throws Exception {
        // A copy of every entry, so tearDown can restore each one after it is replaced.
        saved = new ArrayList<>(ServerList.servers);
        mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /ping gets only a Date header, shifted by leadSeconds, from which the app can
                // judge its clock.
                if (request.getPath().startsWith("/ping")) {
                    return new MockResponse().setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(leadSeconds)));
                }
                if (answer != 101) return new MockResponse().setResponseCode(answer);
                // The upgrade is delayed by delayMs. Once open, the socket is recorded and
                // immediately sent a two-name member list.
                return new MockResponse().setHeadersDelay(delayMs, TimeUnit.MILLISECONDS).withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        peers.add(ws);
                        ws.send("[\"alice\",\"bob\"]");
                    }
                });
            }
        });
        // Port 0 lets the system pick a free port on loopback. getPort() then gives it to the
        // server URLs.
        mock.start(InetAddress.getLoopbackAddress(), 0);
        for (int i = 0; i < count; i++) {
            ServerInfo old = saved.get(i);
            // Region and title are kept, so region choice and display behave as for the real
            // entry. Only the address changes.
            ServerList.servers.set(i, new ServerInfo(old.region, old.title, "ws://127.0.0.1:" + mock.getPort()));
        }
    }
}
