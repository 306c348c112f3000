/*
 * Robolectric tests of channel invites. They cover the invite dialog (its link text, a QR code
 * that decodes back to the link, copy and share), the QR code's own menu (PNG share through a
 * FileProvider, and a full-screen view), and opening or pasting links, including private links
 * that carry the channel key. They also cover an invite that arrives during the first run. Each
 * test drives the UI through the helpers at the end, which click a view and then idle the main
 * looper so dialogs and popups posted by the click exist before the next lookup.
 */
package com.echo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui.ChannelKey;
import app.ui.ChannelLinkParser;
import app.ui.KeyVault;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.security.Security;
import java.util.Base64;
import java.util.Collections;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * The part after '#' names the channel as name@region; every test that decodes or pastes a
     * link expects exactly this string.
     */
    static final String LINK = "https://talkapp.example/join#lobby@us";

    @Before
    public void keystore() {
        // Android hosts the app with its Keystore provider installed; Robolectric has none.
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        // The cache is static and outlives a test, so a key stored by one test would otherwise be
        // seen by the next.
        KeyVault.cache.clear();
    }

    @Test
    public void inviteDialogShowsLinkAndQrCopiesAndShares() throws Exception {
        Harness.returningUser("alice", "lobby@us");
        MainActivity activity = Harness.launch().get();
        AlertDialog dialog = openInvite(activity);
        // The dialog text ends with a blank line and then the link.
        assertTrue(find(dialog, TextView.class).getText().toString().endsWith("\n\n" + LINK));
        Bitmap qr = ((BitmapDrawable) find(dialog, ImageView.class).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        for (int i = 0; i < px.length; i++) px[i] = ~px[i]; // light modules on the dark theme
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
        // Decoding the bitmap proves the QR code holds exactly the invite link.
        assertEquals(LINK, new QRCodeReader().decode(image).getText());

        // The negative button copies the share text, and the positive button sends the same text
        // through a chooser.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        String share = "Join my Echo channel #lobby@us:\n" + LINK;
        assertEquals(share, clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent send = chooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(share, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void qrShareWritesThePngAndSharesItThroughTheFileProvider() {
        Harness.returningUser("alice", "lobby@us");
        MainActivity activity = Harness.launch().get();
        // Tapping the QR image opens a popup menu with the share and full-screen items.
        find(openInvite(activity), ImageView.class).performClick();
        clickPopup("Share QR code");
        // The PNG is written under the app's cache directory before it is shared, so its length
        // must be non-zero.
        File png = new File(activity.getCacheDir(), "qr/echo-invite.png");
        assertTrue(png.length() > 0);
        Intent send = chooser();
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider, not a file path.
        assertEquals("com.echo.client.files", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/echo-invite.png"));
    }

    @Test
    public void qrShowFullScreenShowsItLargeAndBright() throws Exception {
        Harness.returningUser("alice", "lobby@us");
        MainActivity activity = Harness.launch().get();
        ImageView small = find(openInvite(activity), ImageView.class);
        small.performClick();
        clickPopup("Show full screen");
        AlertDialog full = latestDialog();
        // title() has already stripped U+2060, so the plain text is compared.
        assertEquals("Invite to #lobby", title(full));
        Bitmap qr = ((BitmapDrawable) find(full, ImageView.class).getDrawable()).getBitmap();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The full-screen code is 86% of the shorter screen side, truncated: on a 1080 × 1920
        // screen that is (int) 928.8 = 928 pixels.
        assertEquals((int) (Math.min(screen.widthPixels, screen.heightPixels) * 0.86f), qr.getWidth());
        assertTrue(qr.getWidth() > ((BitmapDrawable) small.getDrawable()).getBitmap().getWidth());
        // The window asks for full brightness while the code is shown.
        assertEquals(1.0f, full.getWindow().getAttributes().screenBrightness, 0f);
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Unlike the small code in the first test, this bitmap decodes without inverting its
        // pixels.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
        assertEquals(LINK, new QRCodeReader().decode(image).getText());
        click(full, DialogInterface.BUTTON_POSITIVE);
        assertFalse(full.isShowing());
    }

    @Test
    public void openedLinkAsksAndJoinsByTalkOrListen() {
        Harness.returningUser("alice", "room@us");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        // The activity is built here with a view intent instead of through Harness.launch, so the
        // service is declared unbindable by hand, as launch would do.
        shadowOf(Harness.app()).declareComponentUnbindable(new ComponentName(Harness.app(), PttService.class));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        AlertDialog ask = latestDialog();
        assertEquals("Join #lobby?", title(ask));
        // The positive button switches the saved channel to the link's channel.
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("lobby@us", Harness.prefs().getString("channel", null));

        // The second pass starts from room@us again and delivers the link through newIntent, as
        // when the activity is already running.
        Harness.prefs().edit().putString("channel", "room@us").commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // The neutral button keeps the talk channel and makes the link's channel the monitor
        // channel instead.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("room@us", Harness.prefs().getString("channel", null));
        assertEquals("lobby@us", controller.get().prefs.getMonitorChannel());
    }

    @Test
    public void pastedLinkJoinsAndMalformedLinksAreRefused() {
        Harness.returningUser("alice", "room@us");
        MainActivity activity = Harness.launch().get();
        // A bad percent escape, a foreign host and then the valid link; the valid one comes last,
        // so the final channel check shows that only it joined.
        String[] bad = {"https://talkapp.example/join#lo%zzby", "https://other.example/join#lobby@us", LINK};
        for (String link : bad) {
            clipboard().setPrimaryClip(ClipData.newPlainText("x", link));
            joinByInvite(activity);
            AlertDialog join = latestDialog();
            TextView field = find(join, TextView.class);
            // The field is prefilled from the clipboard only when the clipboard holds a valid
            // invite; malformed ones leave it empty.
            assertEquals(link.equals(LINK) ? link : "", field.getText().toString());
            // Each link is typed in anyway, so the dialog's own check refuses the bad ones with
            // the toast.
            field.setText(link);
            click(join, DialogInterface.BUTTON_POSITIVE);
            if (!link.equals(LINK)) assertEquals("That's not an Echo invite link", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("lobby@us", Harness.prefs().getString("channel", null));
    }

    @Test
    public void privateLinkCarriesTheKeyAndJoinsWithItWhenPastedOrOpened() {
        Harness.returningUser("alice", "den@us");
        // den@us is marked encrypted but no key is stored, so Invite refuses with a toast instead
        // of showing a link.
        Harness.prefs().edit().putStringSet("encrypted_channels", Collections.singleton("den@us")).commit();
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        activity.binding.menuButton.performClick();
        clickPopup("Invite");
        assertEquals("Enter the channel password first", ShadowToast.getTextOfLatestToast());

        ChannelKey key = ChannelLinkParser.generateChannelLink();
        KeyVault.storeKey(activity, "den@us", key, true);
        AlertDialog invite = openInvite(activity);
        assertEquals("Invite to \ud83d\udd12#den", title(invite));
        // A private link appends /, the key id without its first character, a dot, and the key
        // bytes in URL-safe Base64 without padding.
        String link = "https://talkapp.example/join#den@us/" + key.id.substring(1) + "."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(key.keyBytes);
        assertTrue(find(invite, TextView.class).getText().toString().endsWith("\n\n" + link));
        // The negative button copies the share text holding this link, which is what the later
        // join by invite pastes.
        click(invite, DialogInterface.BUTTON_NEGATIVE);

        // Pasted over a different key of the same name: asked first, the old key kept as a backup.
        ChannelKey other = ChannelLinkParser.generateChannelLink();
        KeyVault.storeKey(activity, "den@us", other, true);
        // The join dialog is prefilled from the clipboard; its positive button then asks before
        // the stored key is overwritten.
        joinByInvite(activity);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog replace = latestDialog();
        assertEquals("Replace \ud83d\udd12#den?", title(replace));
        click(replace, DialogInterface.BUTTON_POSITIVE);
        assertSameKey(key, KeyVault.readKey(activity, "den@us"));
        assertSameKey(other, KeyVault.readKey(activity, "backup/den@us"));

        // Opened with no key kept: joins at once with the link's key.
        KeyVault.removeKey(activity, "den@us");
        Harness.prefs().edit().putString("channel", "room@us").commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        AlertDialog ask = latestDialog();
        assertEquals("Join \ud83d\udd12#den?", title(ask));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("den@us", Harness.prefs().getString("channel", null));
        assertSameKey(key, KeyVault.readKey(activity, "den@us"));
        // Joining through a private link also marks the channel as encrypted.
        assertTrue(activity.prefs.isEncryptedChannel("den@us"));
    }

    @Test
    public void duringFirstRunTheInviteWaitsUntilStart() {
        Harness.returningUser("alice", "room@us");
        // Clearing the prefs and setting first_run puts the app back into its first run, with the
        // us server chosen.
        Harness.prefs().edit().clear().putBoolean("first_run", true).putString("server", "us").commit();
        shadowOf(Harness.app()).declareComponentUnbindable(new ComponentName(Harness.app(), PttService.class));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        AlertDialog welcome = latestDialog();
        assertEquals("Welcome to Echo", title(welcome));
        // The join question appears only after the welcome dialog is closed, so the invite waits
        // for the first run to finish.
        click(welcome, DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = latestDialog();
        assertEquals("Join #lobby?", title(ask));
        assertTrue(find(ask, TextView.class).getText().toString().startsWith("You were invited"));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("lobby@us", Harness.prefs().getString("channel", null));
    }

    /**
     * Keys are compared by id and by their bytes, since the key read from the vault is a different
     * object from the one stored.
     */
    private static void assertSameKey(ChannelKey expected, ChannelKey actual) {
        assertEquals(expected.id, actual.id);
        assertArrayEquals(expected.keyBytes, actual.keyBytes);
    }

    /**
     * Menu, then Channels, then the "Join by invite" entry in the sheet that opens.
     */
    private static void joinByInvite(MainActivity activity) {
        activity.binding.menuButton.performClick();
        clickPopup("Channels");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(sheet, "Join by invite");
    }

    private static AlertDialog openInvite(MainActivity activity) {
        activity.binding.menuButton.performClick();
        clickPopup("Invite");
        return latestDialog();
    }

    /**
     * Idles first, so a dialog posted by the last click is already showing; the cast assumes the
     * top dialog is an appcompat AlertDialog.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // U+2060 characters are removed so titles compare as plain text.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().replace("\u2060", "");
    }

    /**
     * Idling after the click lets the dialog the button opens, and any toast it posts, appear
     * before the test looks.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) Harness.app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The intent inside the last chooser the app started. */
    private static Intent chooser() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next one.
        Intent started = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps the item of the open (appcompat) popup menu with this title. */
    private static void clickPopup(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content is searched for its ListView, and each adapter item is a MenuItem
        // matched by title.
        ListView list = find(shadowOf(Harness.app()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no item has that title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Walks the tree depth first and clicks a TextView whose whole text equals the given text.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * For a dialog, the search starts at its custom content view, so the title and buttons are
     * never found; it returns the first match depth first, or null.
     */
    private static <T extends View> T find(Object root, Class<T> type) {
        View view = root instanceof AlertDialog ? ((AlertDialog) root).findViewById(androidx.appcompat.R.id.custom) : (View) root;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
