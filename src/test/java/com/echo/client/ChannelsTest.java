/*
 * Robolectric tests of the main screen's channel UI, driven through real views: the overflow
 * popup, the channels sheet and its row menus, listening and swapping, the log and users panels,
 * and monitor muting. Each test seeds preferences through user and launches MainActivity through
 * Harness. Where a live link is needed, it presses connect, runs the service and adds other
 * members as WebSocket clients on Harness.PORT. Menus are read from the latest PopupWindow's
 * ListView, and every click is followed by idling the main looper so posted work has run.
 */
package com.echo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui.ChannelSnapshot;
import app.ui.ConnectionState;
import app.ui.MonitorSnapshot;
import app.ui.VoicePlayer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * A fresh list for each test, since JUnit creates a new instance per test method. tearDown
     * runs its undo actions in insertion order, whether the test passed or failed.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @After
    public void tearDown() {
        for (Runnable r : cleanup) r.run();
    }

    @Test
    public void overflowMenuShowsTickedItemsAndRunsThem() {
        user("menu1@us");
        // show_log is committed before launch, so the first menu already shows Show log ticked.
        Harness.prefs().edit().putBoolean("show_log", true).commit();
        MainActivity a = Harness.launch().get();
        Map<String, MenuItem> items = openMenu(a);
        assertEquals(Arrays.asList("Channels", "Invite", "Show users", "Show log", "Settings", "Exit"), new ArrayList<>(items.keySet()));
        assertTrue(items.get("Show log").isChecked());
        // Show users is ticked without being set here, so it defaults to on; picking it stores
        // false.
        assertTrue(items.get("Show users").isChecked());
        pick("Show users");
        assertFalse(Harness.prefs().getBoolean("show_users", true));
        assertFalse(openMenu(a).get("Show users").isChecked());
        pick("Channels");
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        // Picking an item closes the popup, so each further pick has to reopen the menu first.
        openMenu(a);
        pick("Invite");
        // The invite text must contain the channel in its full form with the region, as
        // join#menu1@us.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("join#menu1@us"));
        openMenu(a);
        pick("Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        openMenu(a);
        pick("Exit");
        assertTrue(a.isFinishing());
        // Exit both finishes the activity and leaves the STOP action as the last started service
        // intent.
        assertEquals("com.echo.client.STOP", lastStartedService().getAction());
        // Once channel is saved as empty, Exit is no longer offered.
        Harness.prefs().edit().putString("channel", "").commit();
        assertFalse(openMenu(a).containsKey("Exit"));
    }

    @Test
    public void channelsSheetListsRolesRowMenusAndCreatesChannel() {
        user("main2@us");
        // known_channels is newline-separated. encrypted_channels marks secret2@us, which shows
        // with a prefix and, as the menus below show, without Invite.
        Harness.prefs().edit().putString("monitor_channel", "side2@us")
                .putString("known_channels", "main2@us\nold2@us\nsecret2@us")
                .putStringSet("encrypted_channels", Collections.singleton("secret2@us")).commit();
        MainActivity a = Harness.launch().get();
        Dialog sheet = openSheet(a);
        Map<String, LinearLayout> rows = rows(sheet);
        // Rows are keyed "name|role" in sheet order. The main and listening channels come first
        // with their roles; other known channels have an empty role.
        assertEquals(Arrays.asList("#main2|main", "#side2|listening", "#old2|", "\ud83d\udd12 #secret2|"), new ArrayList<>(rows.keySet()));
        // The items depend on the role. The main row offers Leave instead of Talk and Listen, the
        // listening row offers Stop listening, and only the encrypted row lacks Invite.
        assertEquals(Arrays.asList("Leave", "Invite", "Forget"), rowMenu(rows, "#main2|main"));
        assertEquals(Arrays.asList("Talk", "Stop listening", "Invite", "Forget"), rowMenu(rows, "#side2|listening"));
        assertEquals(Arrays.asList("Talk", "Listen", "Forget"), rowMenu(rows, "\ud83d\udd12 #secret2|"));
        assertEquals(Arrays.asList("Talk", "Listen", "Invite", "Forget"), rowMenu(rows, "#old2|"));
        // pick acts on the latest popup, which is the #old2 row menu opened by the last rowMenu
        // call.
        pick("Talk");
        assertFalse(sheet.isShowing());
        assertEquals("old2@us", Harness.prefs().getString("channel", null));
        // Talking in another channel saves it as channel and starts the service with it as the
        // channel extra.
        assertEquals("old2@us", lastStartedService().getStringExtra("channel"));
        // "+ New channel": the join dialog, set open, Create joins the new channel
        sheet = openSheet(a);
        find(sheet.getWindow().getDecorView(), v -> v instanceof TextView && "+ New channel".contentEquals(((TextView) v).getText())).performClick();
        idle();
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        find(join.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Open")).performClick();
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String created = Harness.prefs().getString("channel", null);
        // The created name is generated, so the test only checks that it differs from the previous
        // channel and reached the service.
        assertFalse(created, created.equals("old2@us"));
        assertEquals(created, lastStartedService().getStringExtra("channel"));
    }

    @Test
    public void listenSetsMonitorThenSwapAndLeaveKeepIt() {
        user("talk3@us");
        Harness.prefs().edit().putString("known_channels", "hear3@us").commit();
        // bob joins hear3 before launch, so the monitor can count two users once mia's listening
        // link joins.
        WebSocket bob = member("hear3", "bob");
        MainActivity a = Harness.launch().get();
        ServiceController<PttService> s = connect(a);
        Map<String, LinearLayout> rows = rows(openSheet(a));
        rowMenu(rows, "#hear3|");
        pick("Listen");
        // Listen only records a service intent; deliver hands it to the running service, since
        // Robolectric records started services instead of running them.
        deliver(s);
        Harness.waitFor("monitor", () -> {
            MonitorSnapshot m = a.channelState.monitor;
            return m != null && m.state == ConnectionState.CONNECTED && ((List<?>) m.users).size() == 2;
        });
        assertEquals("hear3@us", Harness.prefs().getString("monitor_channel", null));
        assertEquals(View.VISIBLE, a.binding.monitorRow.getVisibility());
        // A bare tx_start from bob's socket is enough for the monitor row to show him as speaker.
        bob.send("{\"type\":\"tx_start\"}");
        Harness.waitFor("speaker", () -> a.binding.monitorChannelText.getText().toString().contains("\u25b8 bob"));
        assertTrue(a.binding.monitorChannelText.getText().toString().contains("#hear3 (2 users)"));
        // The toast shows the new pair at once, but the swap itself completes only after 400 ms of
        // main-looper time has been advanced.
        a.binding.channelBar.performClick();
        assertEquals("Talking in #hear3\nListening to #talk3", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Harness.waitFor("swap", () -> a.channelState.channel.equals("hear3@us") && a.channelState.monitor != null
                && a.channelState.monitor.channel.equals("talk3@us"));
        rowMenu(rows(openSheet(a)), "#hear3|main");
        // Leaving the main channel while monitoring makes the monitor channel the main one and
        // clears the monitor, while the service stays CONNECTED.
        pick("Leave");
        deliver(s);
        Harness.waitFor("leave", () -> a.channelState.channel.equals("talk3@us") && a.channelState.monitor == null);
        assertEquals("talk3@us", Harness.prefs().getString("channel", null));
        assertEquals(ConnectionState.CONNECTED, s.get().state.state);
        // A link's close may publish a snapshot without a main link just before the newer one: the newer one stays shown.
        s.get().getStateListener().invoke(new ChannelSnapshot());
        s.get().getStateListener().invoke(s.get().state);
        idle();
        assertTrue(a.binding.statusText.getText().toString().endsWith("#talk3 (only you)"));
    }

    @Test
    public void logPanelCopiesAndUsersPanelListsNames() {
        user("log4@us");
        Harness.prefs().edit().putBoolean("show_log", true).commit();
        MainActivity a = Harness.launch().get();
        ServiceController<PttService> s = connect(a);
        s.get().log("hello panel");
        Harness.waitFor("log line", () -> {
            // Holding logLock keeps logLines from changing between reading the view and joining
            // the lines.
            synchronized (s.get().logLock) {
                String shown = a.binding.logText.getText().toString();
                return shown.contains("] hello panel") && shown.equals(String.join("\n", s.get().logLines));
            }
        });
        assertEquals(View.VISIBLE, a.binding.logScroll.getVisibility());
        // performLongClick returns true only if the long click was handled; the handler copies the
        // whole log and confirms with a toast.
        assertTrue(a.binding.logText.performLongClick());
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(a.binding.logText.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast());
        openMenu(a);
        // Picking Show log again turns the log off, so the users panel takes its place.
        pick("Show log");
        WebSocket bob = member("log4", "bob");
        Harness.waitFor("users", () -> a.binding.usersText.getText().toString().split("\n").length == 2);
        assertEquals(View.VISIBLE, a.binding.usersScroll.getVisibility());
        assertEquals(View.GONE, a.binding.logScroll.getVisibility());
        assertTrue(Arrays.asList(a.binding.usersText.getText().toString().split("\n")).containsAll(Arrays.asList("mia", "bob")));
        bob.send("{\"type\":\"tx_start\"}");
        // The speaker is the only name with a ForegroundColorSpan; the end index 100 simply lies
        // past the short list.
        Harness.waitFor("speaker", () -> ((Spanned) a.binding.usersText.getText()).getSpans(0, 100, ForegroundColorSpan.class).length == 1);
        Spanned users = (Spanned) a.binding.usersText.getText();
        ForegroundColorSpan span = users.getSpans(0, users.length(), ForegroundColorSpan.class)[0];
        assertEquals("bob", users.subSequence(users.getSpanStart(span), users.getSpanEnd(span)).toString());
    }

    /** monitor_priority: the monitor slot's track gets no voice while the main channel has a speaker. */
    @Test
    public void monitorIsMutedWhileMainChannelHasASpeaker() throws Exception {
        user("prio5@us");
        Harness.prefs().edit().putString("monitor_channel", "side5@us").commit();
        WebSocket ann = member("prio5", "ann");
        WebSocket bob = member("side5", "bob");
        MainActivity a = Harness.launch().get();
        ServiceController<PttService> s = connect(a);
        Harness.waitFor("monitor", () -> a.channelState.monitor != null && a.channelState.monitor.state == ConnectionState.CONNECTED);
        // The monitor's player is whichever of the two stream slots the main channel does not use,
        // which relies on mainIndex being 0 or 1.
        VoicePlayer monitor = s.get().streams[1 - s.get().mainIndex];
        AtomicInteger played = new AtomicInteger();
        // Counts the bytes written to the monitor player's AudioTrack only, through Robolectric's
        // audio data listener.
        ShadowAudioTrack.OnAudioDataWrittenListener l = (t, d, f) -> { if (t == monitor.track) played.addAndGet(d.length); };
        ShadowAudioTrack.addAudioDataListener(l);
        // ShadowAudioTrack keeps its listeners statically, so removal is queued in cleanup to keep
        // this one from reaching later tests.
        cleanup.add(() -> ShadowAudioTrack.removeAudioDataListener(l));
        ann.send("{\"type\":\"tx_start\"}");
        Harness.waitFor("ann talks", () -> "ann".equals(a.channelState.speaker));
        Harness.voice(bob);
        bob.send("{\"type\":\"tx_start\"}"); // once bob shows, his frames are queued
        // The wait ends when bob is the monitor speaker and the queue has fallen below the target
        // level, meaning frames were taken off while ann talked.
        Harness.waitFor("played out", () -> "bob".equals(a.channelState.monitor.speaker) && monitor.pending.size() < monitor.targetLevel());
        assertEquals("muted while ann talks", 0, played.get());
        ann.send("{\"type\":\"tx_stop\"}");
        Harness.waitFor("ann stopped", () -> a.channelState.speaker == null);
        Harness.voice(bob);
        Harness.waitFor("heard once ann stopped", () -> played.get() > 0);
        ann.send("{\"type\":\"tx_start\"}");
        Harness.waitFor("ann talks again", () -> "ann".equals(a.channelState.speaker));
        // Turning monitor_priority off while ann still talks must let bob's voice through, so the
        // setting takes effect on a running connection.
        Harness.prefs().edit().putBoolean("monitor_priority", false).commit();
        played.set(0);
        Harness.voice(bob);
        Harness.waitFor("heard with the setting off", () -> played.get() > 0);
    }

    /** A returning user on the US server, so channel names show without the region. */
    private static void user(String channel) {
        Harness.returningUser("mia", channel);
        Harness.prefs().edit().putString("server", "us").commit();
    }

    private ServiceController<PttService> connect(MainActivity a) {
        // Presses connect, starts the service through Harness, and waits until the snapshot is
        // CONNECTED with at least one user.
        a.binding.connectButton.performClick();
        ServiceController<PttService> s = Harness.runService(a);
        // destroy is queued before the wait, so tearDown stops the service even if the wait fails.
        cleanup.add(s::destroy);
        Harness.waitFor("connected", () -> {
            ChannelSnapshot st = a.channelState;
            return st.state == ConnectionState.CONNECTED && !st.users.isEmpty();
        });
        return s;
    }

    private WebSocket member(String channel, String nick) {
        OkHttpClient client = new OkHttpClient();
        // Each member is its own OkHttp socket to the local test server. It sends channel without
        // the region, a uuid built from the nick, slot 0 and the nick, plus the X-Echo-Build
        // header.
        WebSocket ws = client.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + Harness.PORT
                + "/ws/audio?channel=" + channel + "&uuid=u-" + nick + "&slot=0&nick=" + nick)
                .header("X-Echo-Build", "128").build(), new WebSocketListener() { });
        // tearDown closes the socket with the normal closure code 1000.
        cleanup.add(() -> ws.close(1000, null));
        return ws;
    }

    /** Hands the service intents the activity sent on to the running service. */
    private static void deliver(ServiceController<PttService> s) {
        // Each queued intent is passed to onStartCommand by hand with startId 2. The looper is
        // then idled so work the service posts to the main thread runs.
        Intent i;
        while ((i = shadowOf(Harness.app()).getNextStartedService()) != null) s.get().onStartCommand(i, 0, 2);
        idle();
    }

    private static Intent lastStartedService() {
        Intent last = null;
        // Drains the whole queue of started intents and keeps the last one, so the earlier ones
        // are consumed and no later call sees them.
        for (Intent i; (i = shadowOf(Harness.app()).getNextStartedService()) != null; ) last = i;
        return last;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, MenuItem> openMenu(MainActivity a) {
        a.binding.menuButton.performClick();
        idle();
        return popupItems();
    }

    private static Dialog openSheet(MainActivity a) {
        openMenu(a);
        pick("Channels");
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of the sheet, keyed "name|role". */
    private static Map<String, LinearLayout> rows(Dialog sheet) {
        Map<String, LinearLayout> rows = new LinkedHashMap<>();
        collect(sheet.getWindow().getDecorView(), rows);
        return rows;
    }

    private static void collect(View v, Map<String, LinearLayout> rows) {
        // A row is a clickable LinearLayout with exactly two children, name and role, and its
        // children are not searched further. Rows keep tree order in the LinkedHashMap.
        if (v instanceof LinearLayout && v.isClickable() && ((LinearLayout) v).getChildCount() == 2) {
            LinearLayout row = (LinearLayout) v;
            // Two rows with the same key would collapse into one, keeping the later row.
            rows.put(((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText(), row);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), rows);
        }
    }

    private static List<String> rowMenu(Map<String, LinearLayout> rows, String key) {
        // The failure message lists all keys, so a renamed row is easy to spot.
        assertNotNull(key + " in " + rows.keySet(), rows.get(key));
        rows.get(key).performClick();
        idle();
        return new ArrayList<>(popupItems().keySet());
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(Harness.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) find(popup.getContentView(), v -> v instanceof ListView);
    }

    private static Map<String, MenuItem> popupItems() {
        ListView list = popupList();
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            items.put(item.getTitle().toString(), item);
        }
        return items;
    }

    private static void pick(String title) {
        ListView list = popupList();
        // The title is looked up in adapter order and that position is clicked; performItemClick
        // accepts the null view.
        int i = new ArrayList<>(popupItems().keySet()).indexOf(title);
        assertTrue(title, i >= 0);
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        idle();
    }

    private static View find(View v, Predicate<View> p) {
        // Depth-first search in child order, returning the first match or null.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // The predicate always returns false, so find walks the whole tree while the lambda
        // collects every TextView's text, one per line.
        find(v, x -> {
            if (x instanceof TextView) sb.append(((TextView) x).getText()).append('\n');
            return false;
        });
        return sb.toString();
    }
}
