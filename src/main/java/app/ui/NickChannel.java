/*
 * Immutable value pairing a nick with a channel, rejecting null for either. Equality and hashing
 * cover both fields, so it works as a key in sets and maps.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

/** A nick paired with a channel. */
public final class NickChannel {
    public final String nick;
    public final String channel;

    public NickChannel(String nick, String channel) {
        Intrinsics.checkNotNullParameter(nick, "nick");
        Intrinsics.checkNotNullParameter(channel, "channel");
        this.nick = nick;
        this.channel = channel;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NickChannel)) {
            return false;
        }
        NickChannel that = (NickChannel) other;
        if (!Intrinsics.areEqual(this.nick, that.nick)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channel, that.channel)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 31·nick.hashCode() + channel.hashCode(), so swapping the two strings usually changes the
        // hash.
        int hash = this.nick.hashCode() * 31;
        return this.channel.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "Pair(nick=" + this.nick + ", channel=" + this.channel + ")";
    }
}
