/*
 * Immutable value for a monitored channel, held in ChannelSnapshot.monitor, so its field-wise
 * equals and hashCode feed into that snapshot's equality and hash.
 */
package app.ui;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class MonitorSnapshot {
    public final String channel;

    public final ConnectionState state;

    /**
     * Typed Object although the constructor takes a List; equality and hashing still use the
     * list's own equals and hashCode.
     */
    public final Object users;

    public final String speaker;

    public final boolean locked;

    /**
     * connection is stored as state, members as users and encrypted as locked; channel, connection
     * and members must be non-null, and speaker may be null.
     */
    public MonitorSnapshot(String channel, ConnectionState connection, List members, String speaker, boolean encrypted) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(connection, "connection");
        Intrinsics.checkNotNullParameter(members, "members");
        this.channel = channel;
        this.state = connection;
        this.users = members;
        this.speaker = speaker;
        this.locked = encrypted;
    }

    @Override
    public final boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof MonitorSnapshot)) {
            return false;
        } else {
            MonitorSnapshot other = (MonitorSnapshot)obj;
            if (!Intrinsics.areEqual(channel, other.channel)) {
                return false;
            } else if (state != other.state) {
                return false;
            } else if (!Intrinsics.areEqual(users, other.users)) {
                return false;
            } else if (!Intrinsics.areEqual(speaker, other.speaker)) {
                return false;
            } else {
                return locked == other.locked;
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = channel.hashCode();
        // Uses the same 31-multiplier scheme as ChannelSnapshot in field order, and a null speaker
        // adds 0.
        result = (result * 31 + state.hashCode()) * 31 + users.hashCode();
        int speakerHash;
        if (speaker == null) {
            speakerHash = 0;
        } else {
            speakerHash = speaker.hashCode();
        }
        result = result * 31 + speakerHash;
        return result * 31 + Boolean.hashCode(locked);
    }

    @Override
    public final String toString() {
        // Prints field names, e.g. "Monitor(channel=bob@eu, state=CONNECTED, users=[],
        // speaker=null, locked=false)".
        return "Monitor(channel=" + channel + ", state=" + state + ", users=" + users + ", speaker=" + speaker + ", locked=" + locked + ")";
    }
}
