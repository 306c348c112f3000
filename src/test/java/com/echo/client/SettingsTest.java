/*
 * Drives the settings screen end to end under Robolectric. Each test sets up a returning user,
 * opens Settings from the main screen's menu popup, works its widgets, and then checks the shared
 * preferences, toasts, dialogs and started intents that result. open() builds SettingsActivity
 * from the intent the main screen really starts, so the menu wiring is covered too. Popup lists
 * and dialogs are found by walking window roots and view trees. idle() moves the main looper clock
 * so that posted work, popups and timed playback run.
 */
package com.echo.client;

import static com.echo.client.Harness.prefs;
import static com.echo.client.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import databinding.SettingsBinding;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Material's id for the end-icon view inside a TextInputLayout. The nickname layout uses it as
     * its apply button, reached with findViewById on the layout.
     */
    private static final int END_ICON = com.google.android.material.R.id.text_input_end_icon;

    @Test
    public void tabsShowTheirPanelAndTheTabSurvivesRecreate() {
        var c = open(null);
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE), panels(c));
        c.get().binding.tabs.getTabAt(1).select();
        assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE), panels(c));
        c.get().binding.tabs.getTabAt(2).select();
        c.recreate();
        assertEquals(2, c.get().binding.tabs.getSelectedTabPosition());
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), panels(c));
    }

    @Test
    public void nicknameAppliesByDoneIconAndDiceAndRenamesInTheRunningService() {
        // The saved nickname is "alice". The wait below needs the live service to list her before
        // the rename, so the rename is seen in a running session.
        Harness.returningUser("alice", "room@us");
        MainActivity main = Harness.launch().get();
        main.binding.connectButton.performClick();
        ServiceController<PttService> service = Harness.runService(main);
        try {
            waitFor("connected", () -> service.get().state != null && service.get().state.users.contains("alice"));
            SettingsBinding b = open(main).get().binding;
            // The padded text is trimmed on apply, so "  bob " is stored as "bob". The end icon
            // appears once the text differs from the applied nickname and hides again after
            // applying.
            b.nicknameField.setText("  bob ");
            assertTrue(b.nicknameLayout.isEndIconVisible());
            b.nicknameField.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("bob", str("nickname"));
            assertEquals("Nickname applied", ShadowToast.getTextOfLatestToast());
            assertFalse(b.nicknameLayout.isEndIconVisible());
            // Robolectric records started services instead of running them. Intents are drained
            // until the RENAME one turns up, then it is delivered to the live service by hand with
            // start id 2.
            Intent rename;
            do rename = shadowOf(Harness.app()).getNextStartedService();
            while (!"com.echo.client.RENAME".equals(rename.getAction()));
            service.withIntent(rename).startCommand(0, 2);
            waitFor("renamed", () -> service.get().state.users.contains("bob"));

            // An empty nickname shows an error and leaves the saved value alone. The start icon
            // fills in a random nickname, which the end icon then applies.
            b.nicknameField.setText("");
            b.nicknameLayout.findViewById(END_ICON).performClick();
            assertEquals("Enter a nickname", String.valueOf(b.nicknameLayout.getError()));
            assertEquals("bob", str("nickname"));
            b.nicknameLayout.findViewById(com.google.android.material.R.id.text_input_start_icon).performClick();
            String dice = text(b.nicknameField);
            assertFalse(dice.isEmpty());
            b.nicknameLayout.findViewById(END_ICON).performClick();
            assertEquals(dice, str("nickname"));
        } finally {
            // Destroyed in finally so that a timed-out wait does not leave the service running
            // into the next test.
            service.destroy();
        }
    }

    @Test
    public void backWithAnUnsavedNicknameAsksToApplyOrLeave() {
        // With nothing edited, back finishes at once and shows no dialog.
        var c = open(null);
        c.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(c.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // Negative comes first, while the saved value is still "alice". Each round uses a fresh
        // activity from the same intent, and either button finishes the screen, but only positive
        // saves "carol".
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, c.getIntent()).setup().get();
            a.binding.nicknameField.setText("carol");
            a.getOnBackPressedDispatcher().onBackPressed();
            assertFalse(a.isFinishing());
            assertTrue(click(button, "Apply nickname?"));
            assertTrue(a.isFinishing());
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? "alice" : "carol", str("nickname"));
        }
    }

    @Test
    public void channelFieldsSaveValidNamesAndFlagTheRest() {
        // With channel "room@us" and server "us", the field shows only the part before "@".
        prefs().edit().putString("server", "us").commit();
        SettingsBinding b = open(null).get().binding;
        assertEquals("room", text(b.serverField));
        // "ops" is saved with the server suffix as "ops@us". "bad/name" is then flagged, and the
        // saved channel stays at the last valid value.
        b.serverField.setText("ops");
        b.serverField.setText("bad/name");
        assertTrue(error(b.serverField).startsWith("Letters, digits"));
        assertEquals("ops@us", str("channel"));
        // The monitor field takes a full name with its own suffix. A name equal to the talk
        // channel is flagged and not saved, and a blank entry saves an empty string.
        b.altServerField.setText("news@ru");
        b.altServerField.setText("ops");
        assertEquals("Already the talk channel", error(b.altServerField));
        assertEquals("news@ru", str("monitor_channel"));
        b.altServerField.setText(" ");
        assertEquals("", str("monitor_channel"));
    }

    @Test
    public void connectionOptionsSaveWithinTheirRanges() {
        var c = open(null);
        SettingsBinding b = c.get().binding;
        // Each row holds the field, the preference key, two valid values, one value just below the
        // range, one just above it, and the expected error text.
        Object[][] fields = {{b.jitterBufferField, "jitter_buffer_ms", "20", "300", "19", "301", "20–300"},
            {b.maxDelayField, "max_delay_ms", "2000", "100", "99", "2001", "100–2000"}};
        for (Object[] f : fields) {
            TextView field = (TextView) f[0];
            for (int i = 2; i <= 5; i++) {
                field.setText((String) f[i]);
                // Indices 2 and 3 save their own value. Indices 4 and 5 are out of range and leave
                // index 3's value, so for the jitter field 20, 300, 19, 301 leaves 300. The error
                // checked after the loop comes from the last entry.
                assertEquals(Integer.parseInt((String) f[i < 4 ? i : 3]), num((String) f[1]));
            }
            assertEquals(f[6], error(field));
        }
        // All three switches start checked. Defaulting getBoolean to true means a key that was
        // never written would fail the check, so one click must store false.
        View[] switches = {b.autoReconnectSwitch, b.monitorPrioritySwitch, b.releaseAudioIdleSwitch};
        String[] keys = {"auto_reconnect", "monitor_priority", "release_audio_idle"};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(((Checkable) switches[i]).isChecked());
            switches[i].performClick();
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
        }
        // Recreate reloads the switch from the stored false.
        c.recreate();
        assertFalse(c.get().binding.autoReconnectSwitch.isChecked());
    }

    @Test
    public void audioDeviceRadioWritesTheDeviceName() {
        var c = open(null);
        assertEquals(R.id.radio_phone, c.get().binding.audioDeviceGroup.getCheckedRadioButtonId());
        // Wired is clicked again last, so the recreate below must restore a non-default choice.
        int[] ids = {R.id.radio_wired, R.id.radio_any, R.id.radio_phone, R.id.radio_wired};
        String[] names = {"WIRED", "ANY", "PHONE", "WIRED"};
        for (int i = 0; i < ids.length; i++) {
            c.get().findViewById(ids[i]).performClick();
            assertEquals(names[i], str("audio_device"));
        }
        c.recreate();
        assertEquals(R.id.radio_wired, c.get().binding.audioDeviceGroup.getCheckedRadioButtonId());
    }

    @Test
    public void serverListShowsPingTimesAndSavesTheChoice() {
        var c = open(null);
        // Waits for both real server rows, 1 and 2, to show times, so earlier pings have finished
        // before the cache is cleared.
        waitFor("first pings", () -> label(c, 1).endsWith(" ms)") && label(c, 2).endsWith(" ms)"));
        // A new screen with no ping known: only its own ping callback can bring the times in.
        app.ui.ServerList.pingTimes.clear();
        c.recreate();
        // Row 0 is "Auto" and names whichever server answered. While the list is empty, label()
        // returns "", so the patterns fail until the adapter is refilled.
        waitFor("ping times", () -> label(c, 0).matches("Auto \\((US-New York|RU-Moscow), \\d+ ms\\)")
                && label(c, 1).matches("US-New York \\(\\d+ ms\\)") && label(c, 2).matches("RU-Moscow \\(\\d+ ms\\)"));
        SettingsBinding b = c.get().binding;
        b.serverDropdown.showDropDown();
        ListView list = popupList();
        // The row view at position 2 is built so the click looks like a real tap on the RU entry.
        // It stores "ru" and updates the summary with the local test port.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("ru", str("server"));
        assertEquals("Server: RU-Moscow (ws://127.0.0.1:" + Harness.PORT + ")", text(b.serverSummary));
        assertEquals(label(c, 2), text(b.serverDropdown));
    }

    @Test
    public void receiveVolumePreviewPlaysTheSampleAtTheSquaredGain() {
        // Robolectric's MediaInfo gives every source a 300 ms duration and no preparation delay,
        // so playback ends within the later 500 ms idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        SettingsActivity a = open(null).get();
        SeekBar bar = a.binding.rxVolumeBar;
        // Progress 50 is saved as 50 and shown as "50%". The player volume is (50/100)² = 0.25.
        bar.setProgress(50);
        assertEquals(50, num("rx_volume"));
        assertEquals("50%", text(a.binding.rxVolumeLabel));
        // The preview plays only when the touch stops, not on each progress change.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowMediaPlayer player = shadowOf(a.mediaPlayer);
        assertEquals(R.raw.rx_preview, player.getSourceResId());
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(0.25f, player.getLeftVolume(), 1e-6f);
        idle(500);
        // After the sample ends, the activity releases the player and clears its field.
        assertNull(a.mediaPlayer);
    }

    @Test
    public void toneAndVibrationSettingsSaveAndPreview() {
        // The listener collects every AudioTrack write. The list is copy-on-write because audio
        // may be written off the test thread.
        List<byte[]> tones = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tones.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SettingsBinding b = open(null).get().binding;
            // The join-tone bar is disabled until the join announcement is turned on. Turning it
            // on also plays tones, which the wait below detects.
            assertFalse(b.joinToneBar.isEnabled());
            b.announceJoinSwitch.performClick();
            assertTrue(prefs().getBoolean("announce_join", false));
            assertTrue(b.joinToneBar.isEnabled());
            waitFor("join tones", () -> !tones.isEmpty());
            // Each row holds a bar, its label and its key. Progress 35 must be stored as 35 and
            // shown as "35%".
            Object[][] bars = {{b.txVolumeBar, b.txVolumeLabel, "tx_tone_vol"}, {b.joinToneBar, b.joinVolumeLabel, "join_tone_vol"},
                {b.monitorVolumeBar, b.monitorVolumeLabel, "monitor_volume"}, {b.vibratePulseBar, b.vibratePulseLabel, "vibrate_pulse"}};
            for (Object[] s : bars) {
                ((SeekBar) s[0]).setProgress(35);
                assertEquals(35, num((String) s[2]));
                assertEquals("35%", text((TextView) s[1]));
            }
            // 120 is saved. 9 is below 10–500, so it is flagged and 120 stays.
            b.toneDurationField.setText("120");
            b.toneDurationField.setText("9");
            assertEquals("10–500", error(b.toneDurationField));
            assertEquals(120, num("tone_duration"));
            b.vibratePauseField.setText("70");
            assertEquals(70, num("vibrate_pause"));
            // Turning on join vibration gives a preview on the default vibrator.
            b.vibrateJoinSwitch.performClick();
            assertTrue(prefs().getBoolean("vibrate_join", false));
            VibratorManager vm = (VibratorManager) Harness.app().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            assertTrue(shadowOf(vm.getDefaultVibrator()).isVibrating());
        } finally {
            // The audio listener is static shadow state, so it is removed even if an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void restoreSoundDefaultsAsksWritesAndReloads() {
        // Non-default values in four keys, so the restore has something to change.
        prefs().edit().putInt("rx_volume", 10).putString("audio_device", "WIRED").putInt("jitter_buffer_ms", 200)
                .putBoolean("announce_rx_start", true).commit();
        SettingsBinding b = open(null).get().binding;
        assertEquals(10, b.rxVolumeBar.getProgress());
        b.buttonD.performClick();
        // The dialog text is checked and confirmed. The expected defaults are rx volume 80, device
        // PHONE, rx-start announce off, join announce on and jitter 80.
        assertTrue(click(DialogInterface.BUTTON_POSITIVE, "Restore sound defaults?"));
        assertEquals(80, num("rx_volume"));
        assertEquals("PHONE", str("audio_device"));
        assertFalse(prefs().getBoolean("announce_rx_start", true));
        assertTrue(prefs().getBoolean("announce_join", false));
        // The widgets reload at once, with no recreate.
        assertEquals("80%", text(b.rxVolumeLabel));
        assertEquals(R.id.radio_phone, b.audioDeviceGroup.getCheckedRadioButtonId());
        assertEquals("80", text(b.jitterBufferField));
        // The jitter and delay fields sit on tab 1, so isShown is true only after that tab is
        // selected.
        b.tabs.getTabAt(1).select();
        assertTrue("reset fields on the Sound tab", b.jitterBufferField.isShown() && b.maxDelayField.isShown());
        assertTrue(b.announceJoinSwitch.isChecked() && !b.announceRxStartSwitch.isChecked());
    }

    @Test
    public void aboutPanelBatteryUpdateLicencesAndLinks() {
        var c = open(null);
        SettingsBinding b = c.get().binding;
        // The harness starts with the app exempt from battery optimisation, so the request button
        // is disabled.
        assertEquals("\u2713 Battery optimization disabled", text(b.batteryStatus));
        assertFalse(b.batteryButton.isEnabled());
        PowerManager power = (PowerManager) Harness.app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(Harness.app().getPackageName(), false);
        // The status is read again on resume, so pause and resume pick up the shadow change.
        c.pause().resume();
        assertTrue(text(b.batteryStatus).startsWith("\u2717 Battery optimization enabled"));
        b.batteryButton.performClick();
        Intent battery = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        // The request intent targets this app through a package URI.
        assertEquals("package:com.echo.client", battery.getDataString());

        b.buttonB.performClick();
        // buttonB opens the licences dialog, checked by one of its lines before it is confirmed.
        assertTrue(click(DialogInterface.BUTTON_POSITIVE, "OkHttp (com.squareup.okhttp3:okhttp) 4.12.0, Apache License 2.0"));
        // A tiny stored timestamp lets the test see that the check writes a newer one.
        prefs().edit().putLong("last_update_check", 1).commit();
        b.checkUpdateButton.performClick();
        // The button stays disabled while the check runs and is enabled again when it finishes.
        assertFalse(b.checkUpdateButton.isEnabled());
        waitFor("update check", () -> b.checkUpdateButton.isEnabled());
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getLong("last_update_check", 0) > 1);

        // The help and link buttons each start a view intent, and only its data string is
        // compared.
        b.helpButton.performClick();
        assertEquals("https://project-site.example", shadowOf(c.get()).getNextStartedActivity().getDataString());
        b.linkButton.performClick();
        assertEquals("https://t.me/example_dev", shadowOf(c.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoSpinsOnADoubleTapOnly() {
        // One click does not spin the logo; a second click, as a double tap, does. Extra clicks
        // during a spin keep the same animator. After 2500 ms the spin has ended on whole turns,
        // 360° or 720°.
        Icon3DView logo = open(null).get().binding.spinView;
        logo.performClick();
        assertFalse(logo.getSpinning());
        logo.performClick();
        assertTrue(logo.getSpinning());
        long duration = logo.spinAnimator.getDuration();
        assertTrue(String.valueOf(duration), duration >= 1200 && duration <= 2400);
        Object spin = logo.spinAnimator;
        logo.performClick();
        logo.performClick();
        assertEquals(spin, logo.spinAnimator);
        idle(2500);
        assertFalse(logo.getSpinning());
        assertTrue(String.valueOf(logo.spinX), Math.abs(logo.spinX) == 360f || Math.abs(logo.spinX) == 720f);
    }

    /** Main screen, menu, Settings; then the activity Android starts for that intent. */
    private static ActivityController<SettingsActivity> open(MainActivity main) {
        // With null, a fresh returning user is launched. A running main screen is passed in only
        // when a test needs its service alive.
        if (main == null) {
            Harness.returningUser("alice", "room@us");
            main = Harness.launch().get();
        }
        main.binding.menuButton.performClick();
        ListView menu = popupList();
        // The Settings item is matched by id rather than by position, so menu order does not
        // matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_settings) menu.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the main
        // screen produced.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** The list of the popup window shown last. */
    private static ListView popupList() {
        // idle(0) runs pending posts so the popup is attached. The last view-root name is the
        // newest window.
        idle(0);
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return find(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
    }

    /**
     * Depth-first search that returns the first ListView, or null when the tree has none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Whether the latest dialog shows the text; then taps its button. */
    private static boolean click(int button, String text) {
        // The text is read before the click, because the click dismisses the dialog. idle(0) then
        // runs work the button posted.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        boolean shown = texts(d.getWindow().getDecorView()).contains(text);
        d.getButton(button).performClick();
        idle(0);
        return shown;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String str(String key) {
        return prefs().getString(key, null);
    }

    private static int num(String key) {
        // -1 tells a missing key apart from any stored value.
        return prefs().getInt(key, -1);
    }

    private static String text(TextView v) {
        return String.valueOf(v.getText());
    }

    private static String error(TextView v) {
        return String.valueOf(v.getError());
    }

    private static String texts(View v) {
        // Joins every TextView's text in tree order, one per line. contains() in click() therefore
        // matches any single shown line or part of one.
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    private static List<Integer> panels(ActivityController<SettingsActivity> c) {
        SettingsBinding b = c.get().binding;
        // The order B, C, A maps the panels to tabs 0, 1 and 2, as the tab test expects.
        return List.of(b.panelB.getVisibility(), b.panelC.getVisibility(), b.panelA.getVisibility());
    }

    private static String label(ActivityController<SettingsActivity> c, int i) {
        android.widget.ListAdapter adapter = c.get().binding.serverDropdown.getAdapter();
        return adapter.getCount() > i ? String.valueOf(adapter.getItem(i)) : ""; // empty while the list refreshes
    }
}
