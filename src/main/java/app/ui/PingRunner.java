/*
 * Pings every server in ServerList.servers in parallel, one TaskRunnable thread per server, and
 * blocks until all of them have finished. Only after that does it read ServerList.pingTimes and
 * fastestServer to choose a home region. done is invoked on this runner's own thread, not on the
 * UI thread, so a done that touches views has to post to the UI thread itself.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import tasks.TaskRunnable;
import kotlin.jvm.functions.Function0;

/**
 * The ping runner that ServerList.measurePings starts on a new thread (kind 3): measures every
 * server at once (TaskRunnable case 16, one thread each), keeps the fastest region as the home
 * region when none is stored yet, then calls done.
 */
public final class PingRunner implements Runnable {
    public final AppPreferences prefs;
    public final int kind;
    public final Function0 done;

    public PingRunner(AppPreferences prefs, int kind, Function0 done) {
        this.prefs = prefs;
        this.kind = kind;
        this.done = done;
    }

    @Override
    public final void run() {
        List<Thread> pingers = new ArrayList<>();
        for (Object server : ServerList.servers) {
            Thread thread = new Thread(new TaskRunnable(16, (ServerInfo) server), "ping");
            thread.start();
            pingers.add(thread);
        }
        for (Thread thread : pingers) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interrupt while waiting sets the interrupt flag again and returns at once, so
                // no home region is stored and done is never called.
                Thread.currentThread().interrupt();
                return;
            }
        }
        SharedPreferences shared = prefs.prefs;
        String home = shared.getString("home_region", "");
        // A missing or empty home_region counts as unset. With an empty pingTimes nothing is
        // stored, so fastestServer is only called when at least one result exists.
        if ((home == null || home.isEmpty()) && !ServerList.pingTimes.isEmpty()) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so code run by done already reads the new region.
            shared.edit().putString("home_region", ServerList.fastestServer().region).apply();
        }
        done.invoke();
    }
}
