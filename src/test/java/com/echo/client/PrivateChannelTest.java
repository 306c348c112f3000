/*
 * Robolectric tests of private channels. They check password channels whose key and id are derived
 * from name and password, voice that travels sealed with AES-GCM between the app and a raw socket
 * peer, the password prompt after a restart, and the replacing, restoring and forgetting of a
 * private key. derive, seal, open and gcm rebuild the wire format on their own, so the tests
 * compare the app against that format, not against its own code. restart and runService set the
 * service field, and deliverStarts and the After method use it; deliverStarts forwards the start
 * intents that Robolectric only queues.
 */
package com.echo.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui.ChannelKey;
import app.ui.KeyVault;
import app.ui.VoicePlayer;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import keystore.AndroidKeyStoreProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateChannelTest {
    /**
     * The label of the join dialog's password option, including its leading symbol.
     */
    private static final String WITH_PASSWORD = "\ud83d\udd12 With password";
    /**
     * Set only after the app has connected to a service (restart, or a test calling runService);
     * null otherwise, so the After method skips it.
     */
    private ServiceController<PttService> service;

    @Before
    public void keystore() {
        // Android hosts the app with its Keystore provider; Robolectric has none.
        AndroidKeyStoreProvider.install();
        // The key cache is static and would otherwise carry keys from an earlier test.
        KeyVault.cache.clear();
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void withPasswordTheSamePasswordNamesTheSameChannel() {
        MainActivity activity = firstJoin("den@us", WITH_PASSWORD, "correct horse", true).get();
        // After firstJoin has waited for the derivation, the cache holds the channel's key.
        ChannelKey first = (ChannelKey) KeyVault.cache.get("den@us");
        ChannelKey expected = derive("den", "correct horse");
        assertEquals(expected.id, first.id);
        assertArrayEquals(expected.keyBytes, first.keyBytes);
        assertTrue(activity.prefs.isPasswordChannel("den@us"));
        // Another password is another channel, which replaces this one only when confirmed.
        rowMenu(activity, "den", "Change password");
        fillJoinDialog(null, null, "wrong horse", true);
        // The replace question appears only once the new key has been derived off the UI thread;
        // its title has U+2060 between the symbol and the '#'.
        Harness.waitFor("the replace question", () -> shows(ShadowDialog.getLatestDialog(), "Replace \ud83d\udd12\u2060#den?"));
        confirm();
        // After confirming, the channel's key is the one derived from the new password.
        assertEquals(derive("den", "wrong horse").id, KeyVault.loadKey(activity, "den@us").id);
    }

    @Test
    public void membersOfAPasswordChannelHearEachOtherAfterARestart() throws Exception {
        MainActivity activity = restart(firstJoin("den@us", WITH_PASSWORD, "correct horse", true));
        ChannelKey key = derive("den", "correct horse");
        // locked shows that the connection runs with the channel key.
        Harness.waitFor("connected", () -> service.get().state.isConnected() && service.get().state.locked);
        // The oscilloscope asks for a frame on every frame while voice plays: frames come only when time is advanced.
        ShadowChoreographer.setPaused(true);
        LinkedBlockingQueue<ByteString> heard = new LinkedBlockingQueue<>();
        // bob connects with the derived id as the channel name, so he joins the same channel as
        // alice.
        WebSocket bob = peer(key.id, heard);
        Harness.waitFor("bob in the channel", () -> service.get().state.users.contains("bob"));
        AtomicInteger played = new AtomicInteger();
        // Only bytes written to the track of the main stream count as played voice.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            VoicePlayer player = service.get().streams[service.get().mainIndex];
            if (player != null && track == player.track) played.addAndGet(data.length);
        });
        // Same id, other key bytes: a frame sealed with it fails authentication under the real
        // key.
        ChannelKey stranger = new ChannelKey(key.id, new byte[32]);
        for (int i = 0; i < 8; i++) bob.send(ByteString.of(seal(stranger, 7L, i, 0)));
        // Fixed waits give dropped frames time to arrive before the counter is checked.
        Thread.sleep(600);
        assertEquals("a frame sealed with another key is dropped", 0, played.get());
        for (int i = 0; i < 8; i++) bob.send(ByteString.of(seal(key, 9L, i, 0)));
        Harness.waitFor("bob heard", () -> played.get() > 0);
        int before;
        // Waits until the count stops growing for 300 ms, so before is a settled baseline for the
        // replay check.
        do {
            before = played.get();
            Thread.sleep(300);
        } while (played.get() != before);
        // The same nonce and counters 0..7 are sent again and must be dropped as replays.
        for (int i = 0; i < 8; i++) bob.send(ByteString.of(seal(key, 9L, i, 0)));
        // A fresh nonce, but a timestamp 600000 ms (10 minutes) in the past: these must be dropped
        // for their age.
        for (int i = 0; i < 8; i++) bob.send(ByteString.of(seal(key, 11L, i, -600000)));
        Thread.sleep(600);
        assertEquals("replayed and 10-minute-old frames are dropped", before, played.get());
        // And the other way (the microphone gives silence): alice's voice opens with the password's key.
        activity.binding.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ByteString frame = heard.poll(10, TimeUnit.SECONDS);
        activity.binding.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // open succeeds only when alice sealed the frame with the password's key and this header
        // layout.
        assertTrue("alice's voice reached bob", frame != null && open(key, frame.toByteArray()).length > 0);
        bob.close(1000, null);
    }

    @Test
    public void aPasswordNotRememberedIsAskedForAfterARestart() {
        // The password is not remembered, so after the restart there is no key and the app asks
        // for it.
        MainActivity activity = restart(firstJoin("den@us", WITH_PASSWORD, "correct horse", false));
        Harness.waitFor("the password prompt", () -> shows(ShadowDialog.getLatestDialog(), "Password for #den"));
        assertEquals("den@us", activity.passwordPromptChannel);
        fillJoinDialog(null, null, "correct horse", false);
        Harness.waitFor("connected", () -> {
            // Submitting the password starts the service again; those start intents are only
            // queued, so each poll delivers them before checking.
            deliverStarts();
            return service.get().state.isConnected();
        });
        assertTrue(service.get().state.locked);
        // The pending prompt channel is cleared once the password is given.
        assertNull(activity.passwordPromptChannel);
    }

    @Test
    public void talkOnALockedRowFromAnotherChannelAsksUntilAPasswordIsGivenThenJoins() {
        Harness.returningUser("alice", "lobby@us");
        // cave@us is known, encrypted and password-protected, but no key is stored for it.
        Harness.prefs().edit().putBoolean("regions_migrated", true).putString("known_channels", "cave@us")
                .putStringSet("encrypted_channels", Set.of("cave@us")).putStringSet("password_channels", Set.of("cave@us")).commit();
        MainActivity activity = Harness.launch().get();
        activity.binding.connectButton.performClick();
        service = Harness.runService(activity);
        Harness.waitFor("on #lobby", () -> service.get().state.isConnected());
        rowMenu(activity, "cave", "Talk");
        deliverStarts();
        Harness.waitFor("the password prompt", () -> shows(ShadowDialog.getLatestDialog(), "Password for #cave@us"));
        // An empty password is refused with a toast, and the prompt comes back.
        fillJoinDialog(null, null, "", false);
        assertEquals("Enter the channel password", ShadowToast.getTextOfLatestToast());
        Harness.waitFor("asked again", () -> shows(ShadowDialog.getLatestDialog(), "Password for #cave@us"));
        fillJoinDialog(null, null, "correct horse", false);
        Harness.waitFor("on #cave", () -> {
            deliverStarts();
            return service.get().state.isConnected() && service.get().state.channel.equals("cave@us");
        });
        assertTrue(service.get().state.locked);
    }

    @Test
    public void replacingAPrivateKeyKeepsItAsBackup() {
        // With no option picked, the new channel gets a generated private key instead of a
        // password.
        MainActivity activity = firstJoin("vault@us", null, null, false).get();
        ChannelKey made = KeyVault.loadKey(activity, "vault@us");
        // The id is '~' and 26 base32 characters; the key is 32 bytes.
        assertTrue(made.id.matches("~[a-z2-7]{26}"));
        assertEquals(32, made.keyBytes.length);
        assertTrue(activity.prefs.isEncryptedChannel("vault@us"));
        // "Open" on it asks first; the private key goes to backup/vault@us.
        activity.binding.menuButton.performClick();
        clickMenu("Channels");
        clickText(ShadowDialog.getLatestDialog(), "+ New channel");
        // Switching the same name to Open must first ask to replace the private key.
        fillJoinDialog("vault@us", "Open \u2014 anyone with the name", null, false);
        assertTrue(shows(ShadowDialog.getLatestDialog(), "Replace \ud83d\udd12\u2060#vault?"));
        confirm();
        // After the replace, the channel has no key and the old one sits under backup/vault@us.
        assertNull(KeyVault.loadKey(activity, "vault@us"));
        assertEquals(made.id, KeyVault.readKey(activity, "backup/vault@us").id);
        // Restore previous brings back the backed-up key and the encrypted flag.
        rowMenu(activity, "vault", "Restore previous");
        assertArrayEquals(made.keyBytes, KeyVault.loadKey(activity, "vault@us").keyBytes);
        assertTrue(activity.prefs.isEncryptedChannel("vault@us"));
        // Forget, once confirmed, removes the key and its backup from echo_vault and clears the
        // encrypted flag.
        rowMenu(activity, "vault", "Forget");
        confirm();
        assertNull(KeyVault.loadKey(activity, "vault@us"));
        assertFalse(activity.getSharedPreferences("echo_vault", 0).contains("backup/vault@us"));
        assertFalse(activity.prefs.isEncryptedChannel("vault@us"));
    }

    /** A returning user (regions migrated, home region known) who has left every channel. */
    private static ActivityController<MainActivity> noChannelYet() {
        // An empty saved channel is what makes Connect open the Channels sheet.
        Harness.returningUser("alice", "");
        Harness.prefs().edit().putBoolean("regions_migrated", true).putString("home_region", "us").commit();
        return Harness.launch();
    }

    /** No channel yet: Connect opens the Channels sheet, then "+ New channel". */
    private static ActivityController<MainActivity> firstJoin(String channel, String option, String password, boolean remember) {
        ActivityController<MainActivity> controller = noChannelYet();
        controller.get().binding.connectButton.performClick();
        clickText(ShadowDialog.getLatestDialog(), "+ New channel");
        fillJoinDialog(channel, option, password, remember);
        if (password != null) {
            // Checked right after confirming: an empty cache shows the derivation did not run on
            // the main thread.
            assertFalse("derived off the UI thread", KeyVault.cache.containsKey(channel));
            Harness.waitFor("the derived key", () -> KeyVault.cache.containsKey(channel));
        }
        return controller;
    }

    /** The process ends (activity, service, memory); the app starts again and connects. */
    private MainActivity restart(ActivityController<MainActivity> before) {
        // Destroying the activity and clearing the static key cache stand for a process that ended
        // and lost its memory.
        before.pause().stop().destroy();
        KeyVault.cache.clear();
        // Leftover start intents are dropped so that runService picks the start made by the new
        // activity.
        shadowOf(Harness.app()).clearStartedServices();
        MainActivity activity = Harness.launch().get();
        activity.binding.connectButton.performClick();
        service = Harness.runService(activity);
        return activity;
    }

    /** Started-service intents reach the running service, as Android delivers them. */
    private void deliverStarts() {
        Intent next;
        while ((next = shadowOf(Harness.app()).getNextStartedService()) != null) {
            // startId 2 follows the 1 used by Harness.runService; each queued intent goes to the
            // same running service.
            service.withIntent(next).startCommand(0, 2);
        }
    }

    /**
     * A null argument leaves that part as it is; the first field is the name, the second the
     * password, and the first checkbox is remember.
     */
    private static void fillJoinDialog(String name, String option, String password, boolean remember) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<EditText> fields = find(root, EditText.class);
        if (name != null) fields.get(0).setText(name);
        // The option is picked before the password is typed, since the password field is filled in
        // after it.
        if (option != null) clickText(ShadowDialog.getLatestDialog(), option);
        if (password != null) fields.get(1).setText(password);
        find(root, CheckBox.class).get(0).setChecked(remember);
        confirm();
    }

    /** The positive button of the dialog on top. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rowMenu(MainActivity activity, String channel, String item) {
        activity.binding.menuButton.performClick();
        clickMenu("Channels");
        clickText(ShadowDialog.getLatestDialog(), "#" + channel);
        clickMenu(item);
    }

    /** Picks an item in the popup menu that is showing (an androidx PopupMenu's list window). */
    private static void clickMenu(String title) {
        // Idles first so the popup a previous click posted exists.
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every window root is searched, since the popup menu lives in its own window.
        for (String name : windows.getViewRootNames()) {
            for (ListView list : find(windows.getRootView(name), ListView.class)) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (list.getItemAtPosition(i) instanceof MenuItem item && title.equals(String.valueOf(item.getTitle()))) {
                        // The click passes no view and uses the position as the id.
                        list.performItemClick(null, i, i);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void clickText(Dialog dialog, String text) {
        idle();
        // If the text sits in a view that is not clickable, its parent, the row, receives the
        // click.
        TextView view = text(dialog, text);
        (view.isClickable() ? view : (View) view.getParent()).performClick();
        idle();
    }

    private static boolean shows(Dialog dialog, String text) {
        // True when the dialog is showing and any TextView in it contains the text.
        return dialog != null && dialog.isShowing() && text(dialog, text) != null;
    }

    private static TextView text(Dialog dialog, String text) {
        for (TextView view : find(dialog.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().contains(text)) return view;
        }
        return null;
    }

    /**
     * Collects every match in depth-first order, the root included.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static WebSocket peer(String channelId, LinkedBlockingQueue<ByteString> heard) {
        // bob joins the channel id as user bob-1 in slot 0; each binary message he receives goes
        // into the queue for the test to poll.
        Request request = new Request.Builder().header("X-Echo-Build", "128").url("ws://127.0.0.1:" + Harness.PORT
                + "/ws/audio?channel=" + channelId + "&uuid=bob-1&slot=0&nick=bob").build();
        return new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                heard.add(bytes);
            }
        });
    }

    /** The password's channel as the spec gives it: PBKDF2-SHA256, salt "echo-v1|name", 200000, 64 bytes. */
    private static ChannelKey derive(String name, String password) {
        try {
            // 200000 iterations and 512 bits of output give 64 bytes: the first 32 become the AES
            // key, and the last 32 key the HMAC that names the channel.
            byte[] out = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                    new PBEKeySpec(password.toCharArray(), ("echo-v1|" + name).getBytes(UTF_8), 200000, 512)).getEncoded();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(out, 32, 32, "HmacSHA256"));
            byte[] hash = mac.doFinal("channel-id".getBytes(UTF_8));
            // The id is '~' and 26 base32 characters taken from the first 130 bits of the HMAC,
            // five bits per character.
            StringBuilder id = new StringBuilder("~");
            for (int bit = 0; id.length() < 27; bit += 5) {
                // Reads two bytes as one big-endian word and shifts the wanted five bits to the
                // bottom. At bit = 5 it uses bytes 0 and 1 and shifts by 11 - 5 = 6, which gives
                // bits 5..9; at bit = 10 it uses bytes 1 and 2 and shifts by 11 - 2 = 9.
                int word = ((hash[bit / 8] & 255) << 8 | (hash[bit / 8 + 1] & 255)) >> (11 - bit % 8);
                id.append("abcdefghijklmnopqrstuvwxyz234567".charAt(word & 31));
            }
            return new ChannelKey(id.toString(), Arrays.copyOf(out, 32));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] opus() throws Exception {
        short[] pcm = new short[320];
        // One 20 ms frame (320 samples at 16000 Hz) of a sine that advances 0.2 radians per
        // sample, peak 8000.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i / 5.0));
        byte[] out = new byte[400];
        int length = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).encode(pcm, 0, 320, out, 0, out.length);
        return Arrays.copyOf(out, length);
    }

    /** Voice as TaskRunnable case 15 seals it: header 2|nonce|counter|time (now + age), then the sealed Opus. */
    private static byte[] seal(ChannelKey key, long nonce, int counter, long age) throws Exception {
        // The 21-byte header is a version byte 2, an 8-byte nonce, a 4-byte counter and an 8-byte
        // time in milliseconds; a negative age makes the frame look old.
        byte[] header = ByteBuffer.allocate(21).put((byte) 2).putLong(nonce).putInt(counter)
                .putLong(System.currentTimeMillis() + age).array();
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, key, header, opus());
        // The frame is the header followed by the ciphertext with its 16-byte tag.
        return ByteBuffer.allocate(21 + sealed.length).put(header).put(sealed).array();
    }

    private static byte[] open(ChannelKey key, byte[] frame) throws Exception {
        // The whole frame is passed as the header, since gcm reads only its first 21 bytes; the
        // rest is ciphertext with its tag.
        return gcm(Cipher.DECRYPT_MODE, key, frame, Arrays.copyOfRange(frame, 21, frame.length));
    }

    /** AES-256-GCM, IV = header bytes 1..12, associated data = channel id then the 21-byte header. */
    private static byte[] gcm(int mode, ChannelKey key, byte[] header, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte IV is the nonce and counter (header bytes 1..12), so each nonce and counter
        // pair gives a new IV; the tag is 128 bits.
        cipher.init(mode, new SecretKeySpec(key.keyBytes, "AES"), new GCMParameterSpec(128, header, 1, 12));
        // The channel id and the full header are authenticated, so changing either one, or using
        // another key, makes doFinal throw when decrypting.
        cipher.updateAAD(key.id.getBytes(UTF_8));
        cipher.updateAAD(header, 0, 21);
        return cipher.doFinal(data);
    }
}
