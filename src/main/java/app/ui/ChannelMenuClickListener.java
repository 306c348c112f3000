package app.ui;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.echo.client.MainActivity;

/**
 * Kind 0 opens a share menu for the QR code anchored on the clicked view. Any other kind opens the
 * per-channel action menu anchored on the row layout.
 */
public final class ChannelMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String channel;
    public final String role;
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
                h1.e.b(view);
                String name = mainActivity.formatChannelName((String) this.payload);
                String shareText = (String) this.target + "\u2060#" + name;
                A.k_2 popup = new A.k_2(new ContextThemeWrapper(mainActivity, 2131886733), view);
                m.m_2 menu = (m.m_2) popup.a;
                menu.a(0, 1, 0, "Share QR code");
                menu.a(0, 2, 1, "Show full screen");
                popup.d = new ChannelMenuListener(mainActivity, this.channel, this.role, shareText);
                m.w_2 helper = (m.w_2) popup.c;
                // When b() returns true the menu is not shown again. Otherwise a null anchor
                // throws before showing.
                if (helper.b()) {
                    return;
                }
                if (helper.e == null) {
                    throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                }
                helper.d(0, 0, false, false);
                return;
            }
            default: {
                A.k_2 popup = new A.k_2(new ContextThemeWrapper(mainActivity, 2131886733), (LinearLayout) this.target);
                AppPreferences prefs = mainActivity.prefs;
                if (prefs == null) {
                    h1.e.h("prefs");
                    throw null;
                }
                boolean encrypted = prefs.isEncryptedChannel(this.channel);
                // A key is only looked up for encrypted channels
                boolean hasKey = encrypted && KeyVault.loadKey(mainActivity, this.channel) != null;
                m.m_2 menu = (m.m_2) popup.a;
                // The role picks the entries. An empty role gets Talk and Listen, monitor gets
                // Talk and Stop listening, main gets Leave, and any other role gets only Talk.
                if (!this.role.equals("main")) {
                    menu.a(0, 0, 0, "Talk");
                }
                if (this.role.equals("")) {
                    menu.a(0, 0, 0, "Listen");
                }
                if (this.role.equals("monitor")) {
                    menu.a(0, 0, 0, "Stop listening");
                }
                if (this.role.equals("main")) {
                    menu.a(0, 0, 0, "Leave");
                }
                // Invite needs either an unencrypted channel or a stored key for an encrypted one.
                if (!encrypted || hasKey) {
                    menu.a(0, 0, 0, "Invite");
                }
                // New key appears only for encrypted channels that hold a key and are not password
                // channels. Encrypted password channels get Change password, with or without a
                // key.
                if (hasKey) {
                    AppPreferences prefs2 = mainActivity.prefs;
                    if (prefs2 == null) {
                        h1.e.h("prefs");
                        throw null;
                    }
                    if (!prefs2.isPasswordChannel(this.channel)) {
                        menu.a(0, 0, 0, "New key");
                    }
                }
                if (encrypted) {
                    AppPreferences prefs3 = mainActivity.prefs;
                    if (prefs3 == null) {
                        h1.e.h("prefs");
                        throw null;
                    }
                    if (prefs3.isPasswordChannel(this.channel)) {
                        menu.a(0, 0, 0, "Change password");
                    }
                }
                // Restore previous appears only while a backup/<channel> entry exists. Forget is
                // always added, and always last.
                if (mainActivity.getSharedPreferences("echo_vault", 0).contains("backup/".concat(this.channel))) {
                    menu.a(0, 0, 0, "Restore previous");
                }
                menu.a(0, 0, 0, "Forget");
                popup.d = new ChannelMenuListener((w0.e) this.payload, mainActivity, this.channel, this.role);
                m.w_2 helper = (m.w_2) popup.c;
                if (helper.b()) {
                    return;
                }
                if (helper.e == null) {
                    throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                }
                helper.d(0, 0, false, false);
                return;
            }
        }
    }
}
