/*
 * Shows a popup menu for a channel when a view is clicked, and kind picks which menu. Kind 0
 * anchors to the clicked view and offers two fixed items; their handler gets a share text built
 * from target and the formatted payload name. Any other kind anchors to the target layout. It
 * builds channel actions from the role, the channel's encrypted and password flags, whether a key
 * is stored and whether a backup entry exists. Both menus hand the chosen item to a
 * ChannelMenuListener.
 */
package app.ui;

import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.echo.client.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelMenuClickListener implements View.OnClickListener {
    /**
     * Kind 0 builds the share menu; every other value builds the channel actions menu.
     */
    public final int kind;
    public final MainActivity activity;
    public final String channel;
    public final String role;
    /**
     * In kind 0, target and payload are strings. In other kinds, target must be a LinearLayout and
     * payload a BottomSheetDialog, or the casts in onClick throw ClassCastException.
     */
    public final Object target;
    public final Object payload;

    public ChannelMenuClickListener(MainActivity mainActivity, String channel, String role, Object target, Object payload, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.channel = channel;
        this.role = role;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNull(view);
                String name = mainActivity.formatChannelName((String) this.payload);
                // A word joiner (U+2060) sits before the hash; for example, target "Join" and name
                // "lobby" give "Join", the joiner, then "#lobby".
                String shareText = (String) this.target + "\u2060#" + name;
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(mainActivity, 2131886733), view);
                Menu menu = popup.getMenu();
                menu.add(0, 1, 0, "Share QR code");
                menu.add(0, 2, 1, "Show full screen");
                popup.setOnMenuItemClickListener(new ChannelMenuListener(mainActivity, this.channel, this.role, shareText));
                popup.show();
                return;
            }
            default: {
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(mainActivity, 2131886733), (LinearLayout) this.target);
                AppPreferences prefs = mainActivity.prefs;
                if (prefs == null) {
                    // The helper always throws, so the throw null after it never runs; it only
                    // marks that the branch ends here.
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                boolean encrypted = prefs.isEncryptedChannel(this.channel);
                // A key is only looked up for encrypted channels
                boolean hasKey = encrypted && KeyVault.loadKey(mainActivity, this.channel) != null;
                Menu menu = popup.getMenu();
                // The role decides the first items: "" gets Talk and Listen, "monitor" gets Talk
                // and Stop listening, "main" gets only Leave, and any other role gets only Talk.
                if (!this.role.equals("main")) {
                    menu.add(0, 0, 0, "Talk");
                }
                if (this.role.equals("")) {
                    menu.add(0, 0, 0, "Listen");
                }
                if (this.role.equals("monitor")) {
                    menu.add(0, 0, 0, "Stop listening");
                }
                if (this.role.equals("main")) {
                    menu.add(0, 0, 0, "Leave");
                }
                // An encrypted channel with no stored key gets no Invite item; an unencrypted
                // channel always gets one.
                if (!encrypted || hasKey) {
                    menu.add(0, 0, 0, "Invite");
                }
                if (hasKey) {
                    AppPreferences prefs2 = mainActivity.prefs;
                    if (prefs2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    // With a stored key, New key appears only when the channel is not a password
                    // channel.
                    if (!prefs2.isPasswordChannel(this.channel)) {
                        menu.add(0, 0, 0, "New key");
                    }
                }
                // Unlike New key, this item does not need a stored key, only the encrypted and
                // password flags.
                if (encrypted) {
                    AppPreferences prefs3 = mainActivity.prefs;
                    if (prefs3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    if (prefs3.isPasswordChannel(this.channel)) {
                        menu.add(0, 0, 0, "Change password");
                    }
                }
                // This item appears when the echo_vault preferences hold "backup/" plus the
                // channel name, the same entry that ForgetChannelClickListener removes on forget.
                if (mainActivity.getSharedPreferences("echo_vault", 0).contains("backup/".concat(this.channel))) {
                    menu.add(0, 0, 0, "Restore previous");
                }
                menu.add(0, 0, 0, "Forget");
                // The bottom sheet from payload goes to the listener, so the choice can act on the
                // sheet that opened this menu.
                popup.setOnMenuItemClickListener(new ChannelMenuListener((BottomSheetDialog) this.payload, mainActivity, this.channel, this.role));
                popup.show();
                return;
            }
        }
    }
}
