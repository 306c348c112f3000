/*
 * Shared setup for the Robolectric tests: it starts one EchoServer, or reuses the port named by
 * the echo.test.port property, and points the app's server and host properties at it on loopback.
 * Tests seed a returning user with returningUser and build the activity with launch. They then
 * call runService, which starts the service the activity asked for and hands its binder to the
 * activity's connection by hand, because launch makes ordinary binding find nothing. voice and
 * waitFor let a test feed a socket peer and poll for results that arrive on network threads.
 */
package com.echo.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import standin.EchoServer;

/** Joins the app's parts as Android would, against the stand-in server on loopback. */
final class Harness {
    /** One stand-in server for the whole run; the app finds it through the host properties. */
    static final int PORT = startServer();

    /**
     * Runs once, from the static initializer of PORT; every test sees the same port.
     */
    private static int startServer() {
        String running = System.getProperty("echo.test.port");
        if (running != null) {
            // A server started by hand (README): the app is pointed at it.
            pointAt(Integer.parseInt(running));
            return Integer.parseInt(running);
        }
        // Once the server is up, its port is written to echo.test.port, so a later call of
        // startServer in the same JVM reuses this server instead of starting another.
        try {
            int port = new EchoServer(0, null, null).start(0);
            pointAt(port);
            System.setProperty("echo.test.port", String.valueOf(port));
            return port;
        } catch (Exception e) {
            // A failed start fails class initialization, so every test that touches Harness fails
            // with the cause attached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * All four endpoints get the same loopback port: the two regional servers over ws and the
     * update and download hosts over http. The app reads these system properties to find its
     * servers.
     */
    static void pointAt(int port) {
        System.setProperty("server.us", "ws://127.0.0.1:" + port);
        System.setProperty("server.ru", "ws://127.0.0.1:" + port);
        System.setProperty("updates.host", "http://127.0.0.1:" + port);
        System.setProperty("downloads.host", "http://127.0.0.1:" + port);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("echo_prefs", Context.MODE_PRIVATE);
    }

    /** A user past the first run with a saved nickname and channel, permissions given, battery exempt. */
    static void returningUser(String nick, String channel) {
        // commit() writes synchronously, so the values are in place before launch builds the
        // activity; last_update_check is set to the current time.
        prefs().edit().putString("nickname", nick).putString("channel", channel).putString("home_region", "us")
                .putLong("last_update_check", System.currentTimeMillis()).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    /** Starts the main screen. A bind without BIND_AUTO_CREATE finds no running service yet. */
    static ActivityController<MainActivity> launch() {
        // Bind calls then find no running service, which is why runService has to deliver
        // onServiceConnected itself.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), PttService.class));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the service the activity started, and connects the activity's pending bind to it. */
    static ServiceController<PttService> runService(MainActivity activity) {
        // Takes the intent the activity passed to startService; the test fails here if the
        // activity never started one.
        Intent start = shadowOf(app()).getNextStartedService();
        if (start == null) fail("no service was started");
        ServiceController<PttService> service = Robolectric.buildService(PttService.class, start).create().startCommand(0, 1);
        // Robolectric does not connect the activity's earlier bind, so the activity's connection
        // is called directly with the binder from onBind.
        activity.serviceConnection.onServiceConnected(new ComponentName(app(), PttService.class), service.get().onBind(start));
        return service;
    }

    /** A member's voice: 25 Opus frames (16 kHz mono, 20 ms) of a 440 Hz tone sent on its socket. */
    static void voice(okhttp3.WebSocket ws) throws Exception {
        io.github.jaredmdobson.concentus.OpusEncoder encoder = new io.github.jaredmdobson.concentus.OpusEncoder(
                16000, 1, io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_VOIP);
        // 320 samples at 16000 Hz is one 20 ms frame, so 25 frames carry 500 ms of tone.
        short[] pcm = new short[320];
        byte[] packet = new byte[1275];
        for (int frame = 0; frame < 25; frame++) {
            // The sample index runs on across frames (frame 1 starts at sample 320), so the sine
            // stays continuous from one packet to the next; its peak is 8000.
            for (int i = 0; i < 320; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + i) / 16000));
            // encode returns the packet's length, so only that many bytes of the reused buffer are
            // sent as one binary message.
            ws.send(okio.ByteString.of(packet, 0, encoder.encode(pcm, 0, 320, packet, 0, packet.length)));
        }
    }

    /** Idles the main looper until the condition holds (the network answers on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        // 15-second limit; each pass idles the main looper, then tests the condition, then sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever the network threads posted to the main thread, so the
            // condition sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when the deadline passes without the condition ever holding.
        fail("timed out waiting for " + what);
    }
}
