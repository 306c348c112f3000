/*
 * Serves the main screen in two roles. As the callback for a multiple-permission request, it
 * starts the connection unless some permission came back denied. As the overflow menu listener, it
 * routes each item id to an action on the MainActivity: it opens the channel or invite dialog,
 * toggles the show_users or show_log preference and refreshes the matching views, opens
 * SettingsActivity, or disconnects and closes the task. The preference-backed items need the
 * activity's prefs to be initialized.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.PopupMenu;

import com.echo.client.MainActivity;
import com.echo.client.PttService;
import com.echo.client.SettingsActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import util.CommonCalls;

/* Handles the permission request result and the main overflow menu. */
public final class MainMenuHandler implements PopupMenu.OnMenuItemClickListener,
        ActivityResultCallback<Map<String, Boolean>> {

    public final MainActivity activity;

    public MainMenuHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> grants) {
        Map<String, Boolean> result = (Map) grants;
        int i2 = MainActivity.ZERO;
        Collection iterableValues = result.values();
        // An empty result has no grants to check, so it skips the loop and connects through the
        // last line.
        if (iterableValues == null || !iterableValues.isEmpty()) {
            // The loop ends at the first false value and shows the toast instead; only running out
            // of values, with all of them true, connects. For example {mic=true, notify=false}
            // stops at the second entry and does not connect.
            Iterator it = iterableValues.iterator();
            // Connect only when every permission was granted.
            do {
                if (!it.hasNext()) {
                    this.activity.startConnection();
                    return;
                }
            } while (((Boolean) it.next()).booleanValue());
            Toast.makeText(this.activity, "Microphone and notification permissions are required", Toast.LENGTH_LONG).show();
            return;
        }
        this.activity.startConnection();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        onMenuItem(item);
        // Always reports the click as consumed, even for an id that no branch matches.
        return true;
    }

    // Every item of the overflow menu is handled here.
    public void onMenuItem(MenuItem item) {
        String channels;
        MainActivity mainActivity = this.activity;
        int i2 = MainActivity.ZERO;
        int itemId = item.getItemId();
        if (itemId == 2131231013) {
            mainActivity.showChannelsDialog();
            return;
        }
        if (itemId == 2131231015) {
            // With no current channel, an empty name, the invite dialog falls back to the channel
            // stored in preferences.
            if (mainActivity.channelState.channel.length() == 0) {
                AppPreferences appPreferences = mainActivity.prefs;
                if (appPreferences != null) {
                    channels = appPreferences.getChannel();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                mainActivity.showInviteDialog(channels);
                return;
            }
            mainActivity.showInviteDialog(mainActivity.channelState.channel);
            return;
        }
        if (itemId == 2131231018) {
            AppPreferences appPreferences2 = mainActivity.prefs;
            if (appPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            // Toggles by reading the stored value with the default true and writing its negation,
            // so a preference that was never set becomes false on the first tap.
            boolean showUsers = !((SharedPreferences) appPreferences2.prefs).getBoolean("show_users", true);
            SharedPreferences sharedPreferences = (SharedPreferences) appPreferences2.prefs;
            CommonCalls.putBoolean(sharedPreferences, "show_users", showUsers);
            PttService pttService = mainActivity.service;
            // The user list is redrawn only when the service is bound and holds a snapshot;
            // otherwise only the preference changes.
            if (pttService == null) {
                return;
            }
            ChannelSnapshot state = pttService.state;
            if (state == null) {
                return;
            }
            mainActivity.updateUserList(state);
            return;
        }
        if (itemId == 2131231017) {
            AppPreferences appPreferences3 = mainActivity.prefs;
            if (appPreferences3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            // show_log defaults to false, so the first tap turns the log on.
            boolean showLog = !((SharedPreferences) appPreferences3.prefs).getBoolean("show_log", false);
            SharedPreferences sharedPreferences2 = (SharedPreferences) appPreferences3.prefs;
            CommonCalls.putBoolean(sharedPreferences2, "show_log", showLog);
            // The panels are laid out again with a flag that is true while not connected.
            mainActivity.updatePanels(!mainActivity.channelState.isConnected());
            return;
        }
        if (itemId == 2131231016) {
            mainActivity.startActivity(new Intent(mainActivity, (Class<?>) SettingsActivity.class));
        } else if (itemId == 2131231014) {
            // Disconnects first, then finishes the activity and removes its task from the recents
            // list.
            mainActivity.disconnect();
            mainActivity.finishAndRemoveTask();
        }
    }
}
