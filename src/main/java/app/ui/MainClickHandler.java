/*
 * A click listener whose variant picks one of three main-screen actions. Variant 0 opens the
 * overflow popup, with check and visibility states read from preferences, and passes item clicks
 * to MainMenuHandler. Variant 1 toggles the connection. Any other variant swaps the talk and
 * monitor channels, animating the two rows when they are laid out apart, and refuses while
 * transmitting.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.echo.client.MainActivity;
import com.echo.client.PttService;
import com.echo.client.R;

import app.anim.SwapEndAction;
import databinding.MainBinding;
import kotlin.jvm.internal.Intrinsics;

public final class MainClickHandler implements View.OnClickListener {
    /**
     * 0 opens the menu, 1 toggles the connection, and any other value swaps channels.
     */
    public final int variant;
    public final MainActivity activity;

    public MainClickHandler(MainActivity mainActivity, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                MainActivity mainActivity = this.activity;
                int zero = MainActivity.ZERO;
                // The themed context makes the popup use the given style resource.
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mainActivity, 2131886733);
                PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                menuInflater.inflate(2131558400, menu);
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
                MenuItem showLogItem = menu.findItem(R.id.menu_show_log);
                AppPreferences prefs = mainActivity.prefs;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // When the keys were never written, the log defaults to hidden (false) and the
                // user list to shown (true).
                showLogItem.setChecked(((SharedPreferences) prefs.prefs).getBoolean("show_log", false));
                MenuItem showUsersItem = menu.findItem(R.id.menu_show_users);
                AppPreferences prefs2 = mainActivity.prefs;
                if (prefs2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                showUsersItem.setChecked(((SharedPreferences) prefs2.prefs).getBoolean("show_users", true));
                MenuItem leaveItem = menu.findItem(R.id.menu_leave);
                AppPreferences prefs3 = mainActivity.prefs;
                if (prefs3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // Leave is offered only while a non-empty channel name is stored.
                leaveItem.setVisible(prefs3.getChannel().length() > 0);
                popupMenu.setOnMenuItemClickListener(new MainMenuHandler(mainActivity));
                popupMenu.show();
                break;
            case 1:
                MainActivity mainActivity2 = this.activity;
                // Disconnects only when the activity is bound and the service reports started;
                // bound but not started still starts a new connection.
                if (mainActivity2.bound && PttService.started) {
                    mainActivity2.disconnect();
                } else {
                    mainActivity2.startConnection();
                }
                break;
            default:
                MainActivity mainActivity3 = this.activity;
                ChannelSnapshot channelSnapshot = mainActivity3.channelState;
                MonitorSnapshot monitorSnapshot = channelSnapshot.monitor;
                // A swap needs a monitor channel and a connected state; otherwise the click does
                // nothing, not even a toast.
                if (monitorSnapshot != null) {
                    if (!channelSnapshot.isConnected()) {
                        monitorSnapshot = null;
                    }
                    if (monitorSnapshot != null) {
                        ChannelSnapshot channelSnapshot2 = mainActivity3.channelState;
                        String str = channelSnapshot2.channel;
                        TalkState talk = channelSnapshot2.talkState;
                        // While transmitting or ending a transmission the swap is refused, and
                        // only a toast is shown.
                        if (talk != TalkState.TRANSMITTING && talk != TalkState.TX_ENDING) {
                            // mainActions performs the actual switch, either at once or when the
                            // animation ends.
                            MainActions mainActions = new MainActions(mainActivity3, 0);
                            MainBinding mainBinding = mainActivity3.binding;
                            if (mainBinding == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            View topView = mainBinding.monitorRow;
                            if (mainBinding == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            View bottomView = mainBinding.channelBar;
                            // Distance from the monitor row down to the channel bar: rows at 100
                            // and 180 px give 80, so the row moves down 80 and the bar up 80,
                            // trading places.
                            float top = bottomView.getTop() - topView.getTop();
                            // With no positive gap or a monitor row that isn't visible, the switch
                            // runs immediately without animation.
                            if (top <= 0.0f || topView.getVisibility() != 0) {
                                mainActions.invoke();
                            } else {
                                // Swap the two channel rows, then apply the switch
                                topView.animate().translationY(top).alpha(1.0f).setDuration(250L).start();
                                // Only the bar's animation carries the end action, so the switch
                                // runs once; both animations last 250 ms.
                                bottomView.animate().translationY(-top).alpha(0.5f).setDuration(250L).withEndAction(new SwapEndAction(mainActions, topView, bottomView, 1)).start();
                            }
                            // The names are captured before the switch: the monitor channel is
                            // reported as the new talk channel and the current one as the listen
                            // channel.
                            Toast.makeText(mainActivity3, "Talking in #" + mainActivity3.formatChannelName(monitorSnapshot.channel) + "\nListening to #" + mainActivity3.formatChannelName(str), Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            Toast.makeText(mainActivity3, "Finish talking first", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }
}
