/*
 * Applies an invite to one channel as a no-argument Kotlin function returning Unit. It first
 * updates the channel's stored password and encryption flags and its key vault entry, then reports
 * the join through the activity, then either monitors or switches, and ends with a toast.
 * Preferences are re-read from the activity before each use, and each read throws
 * UninitializedPropertyAccessException if prefs is not yet set.
 */
package app.ui;

import android.widget.Toast;

import com.echo.client.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Joins a channel by invite.
 *
 * <p>Clears the channel's password flag, stores or removes the channel
 * key in {@link KeyVault}, reports the join, then either adds the channel
 * as a listen-only monitor (when another channel is already current) or
 * switches to it.
 */
public final class InviteJoinAction implements Function0 {

    public final MainActivity activity;
    public final String channel;
    public final ChannelKey invite;
    /**
     * When true, the channel is monitored beside the current one rather than replacing it, but
     * only if a different channel is current.
     */
    public final boolean listenOnly;

    public InviteJoinAction(
            MainActivity activity,
            String channel,
            ChannelKey invite,
            boolean listenOnly
    ) {
        this.activity = activity;
        this.channel = channel;
        this.invite = invite;
        this.listenOnly = listenOnly;
    }

    @Override
    public final Object invoke() {
        AppPreferences prefs = this.activity.prefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // The password flag is cleared unconditionally, before either key branch runs.
        prefs.setPasswordChannel(false, this.channel);
        // A null invite means no key: any stored key for the channel is removed and its encrypted
        // flag cleared, so a key left from an earlier join does not stay attached.
        if (this.invite != null) {
            KeyVault.storeKey(this.activity, this.channel, this.invite, true);
            prefs = this.activity.prefs;
            if (prefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            prefs.setEncryptedChannel(true, this.channel);
        } else {
            KeyVault.removeKey(this.activity, this.channel);
            prefs = this.activity.prefs;
            if (prefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            prefs.setEncryptedChannel(false, this.channel);
        }
        this.activity.forwardToService(
                "Joining #" + this.channel + " by invite"
                + (this.listenOnly ? " (listen only)" : "")
        );
        if (this.listenOnly) {
            prefs = this.activity.prefs;
            if (prefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            String current = prefs.getChannel();
            // An empty current channel, or the same channel, leaves nothing to monitor beside, so
            // the join becomes a plain switch; for example current "" or current equal to channel
            // both reach switchChannel.
            if (!current.isEmpty() && !this.channel.equals(current)) {
                // If the activity is bound, the monitor is set directly; otherwise the monitor
                // channel is first written to prefs and only then is startConnection called.
                if (this.activity.bound) {
                    this.activity.setMonitor(this.channel);
                } else {
                    prefs = this.activity.prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    prefs.setMonitorChannel(this.channel);
                    this.activity.startConnection();
                }
            } else {
                this.activity.switchChannel(this.channel);
            }
        } else {
            this.activity.switchChannel(this.channel);
        }
        // Encrypted joins get a lock prefix, so the toast reads "Joining 🔒#" followed by the
        // formatted name, versus "Joining #" without an invite.
        String lock = (this.invite != null) ? "🔒" : "";
        Toast.makeText(
                this.activity,
                "Joining " + lock + "#" + this.activity.formatChannelName(this.channel),
                Toast.LENGTH_SHORT
        ).show();
        return Unit.INSTANCE;
    }
}
