/*
 * Robolectric tests of the first run and boot paths. The welcome dialog must generate a nickname
 * and channel, reroll them with the dice, and reject bad input. Start must save the choices and
 * connect, later launches must connect without the welcome, and a boot broadcast must start the
 * service on the saved channel. Each test first installs the Keystore provider. The tests then
 * read the welcome dialog's fields by walking its view tree, so index 0 is the nickname and index
 * 1 the channel. Services are built from the activity or the boot intent and always destroyed in
 * finally.
 */
package com.echo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui.ChannelSnapshot;
import app.ui.ConnectionState;
import com.google.android.material.textfield.TextInputEditText;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Runs before every test. Position 1 gives the provider the highest priority when algorithms
     * are looked up.
     */
    @Before
    public void keystore() {
        // Android hosts the app with its Keystore provider installed; Robolectric has none.
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    /** A fresh install (no prefs) with permissions and battery exemption given. */
    private static void freshInstall() {
        // Both permissions are granted and the battery exemption is given, so the welcome is the
        // only prompt on launch.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        PowerManager power = (PowerManager) Harness.app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(Harness.app().getPackageName(), true);
    }

    /**
     * Welcome dialogs are found by their alert title among all dialogs shown so far in the test.
     * The count therefore tells whether a later launch showed the welcome again.
     */
    private static List<AlertDialog> welcomes() {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (t != null && "Welcome to Echo".contentEquals(t.getText())) found.add((AlertDialog) d);
        }
        return found;
    }

    /** The views of one class in the dialog, in layout order. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A depth-first, pre-order walk: a view comes before its children, so text fields come out
        // in their on-screen order.
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static void start(AlertDialog welcome) {
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click, such as saving or dismissing,
        // has run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitConnected(ServiceController<PttService> service, String nick) {
        Harness.waitFor("connected", () -> {
            ChannelSnapshot s = service.get().state;
            // The state can be null before the service first publishes one, so null counts as not
            // connected yet.
            return s != null && s.state == ConnectionState.CONNECTED && s.users.contains(nick);
        });
    }

    @Test
    public void firstRunWelcomeStartSavesAndConnectsThenNextStartConnectsStraightAway() {
        freshInstall();
        MainActivity activity = Harness.launch().get();
        assertEquals(1, welcomes().size());
        AlertDialog welcome = welcomes().get(0);
        List<TextInputEditText> fields = views(welcome.getWindow().getDecorView(), TextInputEditText.class);
        assertFalse("no generated nickname", fields.get(0).getText().toString().isEmpty());
        assertTrue("no generated channel", fields.get(1).getText().toString().matches("#.+"));
        // The first_run flag is set while the welcome is open. Start must remove it, and nothing
        // may start before then.
        assertTrue(Harness.prefs().getBoolean("first_run", false));
        assertEquals("nothing may connect before Start", null, shadowOf(Harness.app()).peekNextStartedService());

        fields.get(0).setText("Zoe");
        fields.get(1).setText("#garden");
        start(welcome);
        assertFalse(welcome.isShowing());
        String channel = Harness.prefs().getString("channel", "");
        // The entered #garden is saved without the # and with a region suffix, us or ru.
        assertTrue(channel, channel.matches("garden@(us|ru)"));
        assertEquals("Zoe", Harness.prefs().getString("nickname", ""));
        assertFalse(Harness.prefs().contains("first_run"));
        ServiceController<PttService> service = Harness.runService(activity);
        try {
            awaitConnected(service, "Zoe");
            assertEquals(channel, service.get().state.channel);
        } finally {
            service.destroy();
        }

        // The second launch must not add a welcome, and must start the service straight away with
        // the saved channel.
        Harness.launch();
        assertEquals("welcome shown again", 1, welcomes().size());
        Intent next = shadowOf(Harness.app()).getNextStartedService();
        assertNotNull("the next start did not connect", next);
        assertEquals(channel, next.getStringExtra("channel"));
    }

    @Test
    public void startChecksNicknameAndChannelAndTheDiceGivesOthers() {
        freshInstall();
        Harness.launch();
        AlertDialog welcome = welcomes().get(0);
        List<TextInputEditText> fields = views(welcome.getWindow().getDecorView(), TextInputEditText.class);
        String nick = fields.get(0).getText().toString(), channel = fields.get(1).getText().toString();
        ImageButton dice = views(welcome.getWindow().getDecorView(), ImageButton.class).get(0);
        // The dice is random and could give an old value back, so it is pressed up to five times
        // until both fields differ from their first values.
        for (int i = 0; i < 5 && (nick.equals(fields.get(0).getText().toString()) || channel.equals(fields.get(1).getText().toString())); i++) dice.performClick();
        assertNotEquals(nick, fields.get(0).getText().toString());
        assertNotEquals(channel, fields.get(1).getText().toString());

        String saved = Harness.prefs().getString("channel", null);
        // A nickname of only spaces counts as empty.
        fields.get(0).setText("  ");
        start(welcome);
        assertEquals("Enter a nickname", ShadowToast.getTextOfLatestToast());
        fields.get(0).setText("Zoe");
        fields.get(1).setText("#no/slashes!");
        start(welcome);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid channel name"));
        // After a rejected Start, the dialog stays open, first_run stays set and the saved channel
        // is unchanged.
        assertTrue(welcome.isShowing());
        assertTrue(Harness.prefs().getBoolean("first_run", false));
        assertEquals(saved, Harness.prefs().getString("channel", null));
    }

    @Test
    public void bootStartsTheServiceOnTheSavedChannelAndItsNotificationOpensTheApp() throws Exception {
        Harness.returningUser("erin", "deck@us");
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(Harness.app()).getNextStartedService();
        assertNotNull("boot started nothing", start);
        assertEquals("com.echo.client.START", start.getAction());
        assertEquals("deck@us", start.getStringExtra("channel"));

        // The service is built directly from the boot broadcast's start intent, as the system
        // would start it.
        ServiceController<PttService> service = Robolectric.buildService(PttService.class, start).create().startCommand(0, 1);
        try {
            awaitConnected(service, "erin");
            assertEquals("deck@us", service.get().state.channel);
            NotificationManager manager = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1's content intent must open MainActivity.
            PendingIntent tap = shadowOf(manager).getNotification(1).contentIntent;
            tap.send();
            Intent opened = shadowOf(Harness.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }
}
