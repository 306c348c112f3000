/*
 * Handles confirmations for a channel's key data; the constructor used fixes the kind. Kind 0
 * copies the stored key under "backup/" plus the channel, posts a notice through forwardToService
 * and then runs the completion callback. Kind 1 forgets the channel. It first leaves the channel
 * or clears the monitor according to the role. Then it deletes the key and the backup entry,
 * clears the encrypted and password flags, removes the channel from the known_channels list and
 * posts a notice.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.echo.client.MainActivity;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ForgetChannelClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * This holds the channel name for kind 0 and the role for kind 1.
     */
    public final String channelOrRole;
    /**
     * For kind 0 this is the Function0 callback; for kind 1 it is the channel name as a String.
     */
    public final Object extra;

    public ForgetChannelClickListener(MainActivity mainActivity, String channel, Function0 onDone) {
        this.kind = 0;
        this.activity = mainActivity;
        this.channelOrRole = channel;
        this.extra = onDone;
    }

    public ForgetChannelClickListener(String role, MainActivity mainActivity, String channel) {
        this.kind = 1;
        this.channelOrRole = role;
        this.activity = mainActivity;
        this.extra = channel;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String channel = this.channelOrRole;
                Intrinsics.checkNotNullParameter(mainActivity, "context");
                Intrinsics.checkNotNullParameter(channel, "channel");
                // With no stored key nothing is backed up, but the notice is still sent and the
                // callback still runs.
                ChannelKey key = KeyVault.loadKey(mainActivity, channel);
                if (key != null) {
                    KeyVault.saveKey(mainActivity, "backup/" + channel, key);
                }
                mainActivity.forwardToService("#" + channel + ": previous key kept as a backup");
                ((Function0) this.extra).invoke();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                String role = this.channelOrRole;
                // Any role other than "main" or "monitor", such as "", skips this step and goes
                // straight to deleting the stored data.
                if (role.equals("main")) {
                    mainActivity.leaveMainChannel();
                } else if (role.equals("monitor")) {
                    mainActivity.setMonitor("");
                }
                String channel = (String) this.extra;
                KeyVault.removeKey(mainActivity, channel);
                // apply() writes in the background, so the removal is visible in memory at once
                // but may reach disk later.
                mainActivity.getSharedPreferences("echo_vault", 0).edit().remove("backup/" + channel).apply();
                AppPreferences prefs = mainActivity.prefs;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                prefs.setEncryptedChannel(false, channel);
                AppPreferences prefs2 = mainActivity.prefs;
                if (prefs2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                prefs2.setPasswordChannel(false, channel);
                AppPreferences prefs3 = mainActivity.prefs;
                if (prefs3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // The known_channels list is rewritten without any entry equal to the channel, so
                // duplicates go too. For example, [a, b, c] forgetting b stores "a\nc". A limit of
                // -1 means no truncation, and an empty result stores "".
                SharedPreferences.Editor edit = ((SharedPreferences) prefs3.prefs).edit();
                ArrayList knownChannels = prefs3.getKnownChannels();
                ArrayList remaining = new ArrayList();
                for (Object known : knownChannels) {
                    if (!Intrinsics.areEqual((String) known, channel)) {
                        remaining.add(known);
                    }
                }
                edit.putString("known_channels", CollectionsKt.joinToString(remaining, "\n", "", "", -1, "...", null)).apply();
                mainActivity.forwardToService("#" + channel + ": forgotten");
                return;
            }
        }
    }
}
