/*
 * Runs Robolectric tests of the client's self-update. Each test sets the updates.host and
 * downloads.host system properties to local EchoServer or MockWebServer instances, launches
 * MainActivity through Harness, then finds shown AlertDialogs by their title text and clicks their
 * buttons. The tests cover download, hash check and installer hand-off; a hash mismatch that
 * deletes the file and offers the browser; no check on first run and at most one a day; a server
 * close that blocks the app once; and cancel. Servers a test starts stay in servers until restore
 * closes them.
 */
package com.echo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui.ServerInfo;
import app.ui.ServerList;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import standin.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Every EchoServer a test starts, kept so restore can shut each one down and no port or server
     * thread outlives the test.
     */
    private final List<EchoServer> servers = new ArrayList<>();

    /** FileProvider keeps its roots in a static cache, but Robolectric gives every test another cache dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of FileProvider reached by reflection; if the library
        // renames it, getDeclaredField throws NoSuchFieldException and every test fails at setup.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void restore() throws Exception {
        // Calls Harness.pointAt with Harness.PORT, closes this test's servers, then clears the
        // FileProvider roots again so the next test does not inherit this test's cache directory.
        Harness.pointAt(Harness.PORT);
        for (EchoServer s : servers) s.close();
        forgetFileProviderRoots();
    }

    /** Publishes version 1.0.0129 with the hash of {@code published}; the download serves {@code served}. */
    private String serve(byte[] published, byte[] served) throws Exception {
        // The arrays are compared by reference, so passing the same array starts one server, and
        // two equal but distinct arrays start two. In the tampered test, version.json comes from
        // the first server with the hash of the published bytes, while the APK comes from the
        // second, whose bytes hash differently.
        String updates = "http://127.0.0.1:" + start(published), downloads = updates;
        if (served != published) downloads = "http://127.0.0.1:" + start(served);
        System.setProperty("updates.host", updates);
        System.setProperty("downloads.host", downloads);
        return downloads;
    }

    /**
     * EchoServer reads its APK from a File, so the bytes go through a temp file. Min build 0
     * accepts any client on the WebSocket, and start(0) takes a free port.
     */
    private int start(byte[] apk) throws Exception {
        File file = File.createTempFile("echo", ".apk");
        file.deleteOnExit();
        // The server is added to the list before start, so restore still closes it if start
        // throws.
        servers.add(new EchoServer(0, Files.write(file.toPath(), apk).toFile(), "1.0.0129"));
        return servers.get(servers.size() - 1).start(0);
    }

    private static List<AlertDialog> dialogs(String title) {
        List<AlertDialog> found = new ArrayList<>();
        // Robolectric keeps every dialog shown during the test, dismissed ones too. So a count of
        // matches tells how many times a title appeared.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            // Dialogs without an appcompat alert title give null and are skipped; contentEquals
            // compares the CharSequence that getText returns.
            if (t != null && title.contentEquals(t.getText())) found.add((AlertDialog) d);
        }
        return found;
    }

    private static AlertDialog dialog(String title) {
        List<AlertDialog> found = dialogs(title);
        // The most recently shown match, or null when none was shown.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static AlertDialog awaitDialog(String title) {
        Harness.waitFor(title, () -> !dialogs(title).isEmpty());
        return dialog(title);
    }

    private static Intent awaitActivity(String what) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's record of started activities,
        // so an intent already taken is not seen again; the one-element array carries it out of
        // the lambda.
        Harness.waitFor(what, () -> (next[0] = shadowOf(Harness.app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Idles the main looper for half a second, time enough for a check on loopback to answer. */
    private static void settle() throws InterruptedException {
        // 25 rounds of 20 ms make the half second; idling between sleeps runs whatever background
        // work has posted to the main thread meanwhile.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the work the click posts runs before the test looks at dialogs or files.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A returning user allowed to install: the check on start offers the update, and Download starts it. */
    private static MainActivity startDownload() {
        Harness.returningUser("bob", "room@us");
        // With no last check stored, the once-a-day limit cannot hold the check back.
        Harness.prefs().edit().remove("last_update_check").commit();
        // With the install permission granted, the "Allow updates" step is skipped, unlike in the
        // tampered test.
        shadowOf(Harness.app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Harness.launch().get();
        click(awaitDialog("Update available"), AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void updateFoundOnResumeIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "PK echo 1.0.0129".getBytes();
        // The same array for both, so one server publishes exactly the hash of what it serves and
        // the check passes.
        serve(apk, apk);
        MainActivity activity = startDownload();
        AlertDialog progress = dialog("Updating Echo");
        assertNotNull("no progress dialog", progress);

        Intent install = awaitActivity("the installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK reaches the installer as a content URI under the app's FileProvider authority,
        // with a read grant so the installer can open it.
        assertEquals("com.echo.client.files", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The verified file stays at cache/update/echo.apk with the served bytes unchanged.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "update/echo.apk").toPath()));
        assertFalse(progress.isShowing());
        assertNull(dialog("Update failed"));
    }

    @Test
    public void tamperedDownloadIsDeletedAndTheBrowserOffered() throws Exception {
        String downloads = serve("PK the published build".getBytes(), "PK something else".getBytes());
        Harness.returningUser("bob", "room@us");
        Harness.prefs().edit().remove("last_update_check").commit();
        ActivityController<MainActivity> controller = Harness.launch();
        click(awaitDialog("Update available"), AlertDialog.BUTTON_POSITIVE);
        // Without the install permission: "Allow updates" sends the user to the settings screen.
        click(awaitDialog("Allow updates"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", awaitActivity("settings").getAction());
        assertNull(dialog("Updating Echo"));
        // Back with the permission given, the download resumes.
        shadowOf(Harness.app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Stands in for the user coming back from the settings screen; the resume picks the
        // download up again.
        controller.pause().resume();
        assertNotNull("download did not resume", dialog("Updating Echo"));

        AlertDialog failed = awaitDialog("Update failed");
        // After the mismatch the downloaded file is gone and no installer was started.
        assertFalse(new File(controller.get().getCacheDir(), "update/echo.apk").exists());
        assertNull("installer opened", shadowOf(Harness.app()).getNextStartedActivity());
        click(failed, AlertDialog.BUTTON_POSITIVE);
        Intent browser = awaitActivity("the browser");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the downloads host plus /client.apk, a path EchoServer also serves.
        assertEquals(downloads + "/client.apk", browser.getDataString());
    }

    @Test
    public void noCheckDuringFirstRunAndAtMostOnceADay() throws Exception {
        byte[] apk = "PK echo 1.0.0129".getBytes();
        serve(apk, apk);
        // No returningUser here, so this is the first run and the welcome dialog shows instead of
        // a check.
        Harness.launch();
        assertNotNull(dialog("Welcome to Echo"));
        settle();
        assertNull("checked during first run", dialog("Update available"));

        Harness.returningUser("bob", "room@us");
        // An hour ago is within a day, so the launch below must not check.
        long hourAgo = System.currentTimeMillis() - 3600000;
        Harness.prefs().edit().remove("first_run").putLong("last_update_check", hourAgo).commit();
        ActivityController<MainActivity> controller = Harness.launch();
        settle();
        assertNull("checked twice a day", dialog("Update available"));

        // hourAgo minus 86400000 ms is 25 hours ago, more than a day, so this resume checks and
        // stores a new time.
        Harness.prefs().edit().putLong("last_update_check", hourAgo - 86400000).commit();
        controller.pause().resume();
        awaitDialog("Update available");
        assertTrue(Harness.prefs().getLong("last_update_check", 0) > hourAgo);
        controller.pause().resume();
        settle();
        // The count includes dismissed dialogs, so 1 means the second resume within the day showed
        // no new offer.
        assertEquals(1, dialogs("Update available").size());
    }

    @Test
    public void serverWithAHigherMinimumBuildBlocksTheAppOnce() throws Exception {
        // Min build 200 with no APK: ping and the WebSocket answer, version.json gets 404. The
        // test expects the client's build to be below 200, so the socket is closed with 4001 and
        // "update the app".
        EchoServer gate = new EchoServer(200, null, null);
        servers.add(gate);
        int port = gate.start(0);
        ServerInfo us = ServerList.servers.get(0);
        // ServerList.servers is static, so the first entry is swapped for the local WebSocket and
        // put back in finally for the tests that follow.
        ServerList.servers.set(0, new ServerInfo(us.region, us.title, "ws://127.0.0.1:" + port));
        ServiceController<PttService> service = null;
        try {
            Harness.returningUser("carol", "room@us");
            MainActivity activity = Harness.launch().get();
            service = Harness.runService(activity);
            AlertDialog blocking = awaitDialog("Update required");
            assertFalse(shadowOf(blocking).isCancelable());
            assertEquals("update the app", service.get().currentLink().reason);
            // Rendering the same state again must not stack a second blocking dialog.
            activity.renderState(service.get().state);
            settle();
            assertEquals(1, dialogs("Update required").size());
            assertEquals("Server requires a newer app version", activity.binding.statusText.getText().toString());
        } finally {
            ServerList.servers.set(0, us);
            if (service != null) service.destroy();
        }
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception {
        byte[] apk = new byte[512 * 1024];
        StringBuilder hash = new StringBuilder();
        // MockWebServer does not hash anything, so the SHA-256 of the 512 KiB of zeros is computed
        // here for version.json.
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        okhttp3.mockwebserver.MockWebServer slow = new okhttp3.mockwebserver.MockWebServer();
        String version = "{\"version\":\"1.0.0129\",\"sha256\":\"" + hash + "\"}";
        // MockWebServer serves queued responses in order whatever the path, so the queue has to
        // follow the client's requests: check, download's own look, then the APK.
        slow.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(version)); // the check on resume
        slow.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(version)); // the download's own look
        slow.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(new okio.Buffer().write(apk))
                .throttleBody(16 * 1024, 100, java.util.concurrent.TimeUnit.MILLISECONDS));
        slow.start();
        try {
            System.setProperty("updates.host", "http://127.0.0.1:" + slow.getPort());
            System.setProperty("downloads.host", "http://127.0.0.1:" + slow.getPort());
            MainActivity activity = startDownload();
            AlertDialog progress = dialog("Updating Echo");
            File file = new File(activity.getCacheDir(), "update/echo.apk");
            // Waits for bytes on disk so the cancel lands on a download in progress.
            Harness.waitFor("download under way", () -> file.length() > 0);
            click(progress, AlertDialog.BUTTON_NEGATIVE);
            Harness.waitFor("file deleted", () -> !file.exists());
            settle();
            // A cancel must end quietly: no failure dialog and no installer.
            assertNull("a cancel reported as a failure", dialog("Update failed"));
            assertNull("installer opened", shadowOf(Harness.app()).getNextStartedActivity());
        } finally {
            slow.shutdown();
        }
    }
}
