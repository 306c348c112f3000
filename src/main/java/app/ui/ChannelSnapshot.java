/*
 * Immutable value that describes a channel's UI state: connection and talk state, members, the
 * current speaker, an optional MonitorSnapshot, and password, error and clock-offset fields.
 * equals, hashCode and toString each cover all ten fields in declaration order. Two snapshots are
 * therefore equal exactly when every field matches, with nested lists and the monitor compared
 * through their own equals.
 */
package app.ui;

import java.util.List;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelSnapshot {
    public final String channel;

    public final ConnectionState state;

    public final TalkState talkState;

    /**
     * The members list is held by reference and compared with the list's own equals.
     */
    public final List users;
    public final String speaker;
    public final MonitorSnapshot monitor;
    public final boolean locked;
    public final String passwordChannel;
    public final String error;
    /**
     * Boxed so it can be null; a null value hashes as 0 and equals only another null.
     */
    public final Long clockOffMinutes;

    /**
     * Parameter names differ from the field names: connection becomes state, talk becomes
     * talkState, members becomes users, encrypted becomes locked, passwordNeeded becomes
     * passwordChannel and serverError becomes error. Only channel, connection, talk and members
     * are null-checked; the other reference parameters may be null.
     */
    public ChannelSnapshot(String channel, ConnectionState connection, TalkState talk, List members, String speaker, MonitorSnapshot monitor, boolean encrypted, String passwordNeeded, String serverError, Long clockOffMinutes) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(connection, "connection");
        Intrinsics.checkNotNullParameter(talk, "talk");
        Intrinsics.checkNotNullParameter(members, "members");
        this.channel = channel;
        this.state = connection;
        this.talkState = talk;
        this.users = members;
        this.speaker = speaker;
        this.monitor = monitor;
        this.locked = encrypted;
        this.passwordChannel = passwordNeeded;
        this.error = serverError;
        this.clockOffMinutes = clockOffMinutes;
    }

    /**
     * Default: empty channel, DISCONNECTED, IDLE, EmptyList.INSTANCE as members, every optional field null
     * and encrypted false.
     */
    public ChannelSnapshot() {
        this("", ConnectionState.DISCONNECTED, TalkState.IDLE, EmptyList.INSTANCE, null, null, false, null, null, null);
    }

    /**
     * Only CONNECTED counts, so CONNECTING and ERROR both report false.
     */
    public final boolean isConnected() {
        return this.state == ConnectionState.CONNECTED;
    }

    @Override
    public final boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof ChannelSnapshot)) {
            return false;
        } else {
            ChannelSnapshot other = (ChannelSnapshot)obj;
            // Fields are compared with the null-safe areEqual, while the enums and the boolean are
            // compared directly.
            if (!Intrinsics.areEqual(channel, other.channel)) {
                return false;
            } else if (state != other.state) {
                return false;
            } else if (talkState != other.talkState) {
                return false;
            } else if (!Intrinsics.areEqual(users, other.users)) {
                return false;
            } else if (!Intrinsics.areEqual(speaker, other.speaker)) {
                return false;
            } else if (!Intrinsics.areEqual(monitor, other.monitor)) {
                return false;
            } else if (locked != other.locked) {
                return false;
            } else if (!Intrinsics.areEqual(passwordChannel, other.passwordChannel)) {
                return false;
            } else if (!Intrinsics.areEqual(error, other.error)) {
                return false;
            } else {
                return Intrinsics.areEqual(clockOffMinutes, other.clockOffMinutes);
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = channel.hashCode();
        // The usual 31-multiplier combine in field order, where a null field adds 0 and int
        // overflow simply wraps.
        result = (((result * 31 + state.hashCode()) * 31 + talkState.hashCode()) * 31 + users.hashCode()) * 31 + (speaker == null ? 0 : speaker.hashCode());
        result = result * 31;
        // fieldHash is reused for monitor, passwordChannel and error in turn; each value is added
        // before the variable is reassigned.
        int fieldHash;
        int clockHash;
        if (monitor == null) {
            fieldHash = 0;
        } else {
            fieldHash = monitor.hashCode();
        }

        result = (result + fieldHash) * 31 + Boolean.hashCode(locked);
        result = result * 31;
        if (passwordChannel == null) {
            fieldHash = 0;
        } else {
            fieldHash = passwordChannel.hashCode();
        }

        result = (result + fieldHash) * 31;
        if (error == null) {
            fieldHash = 0;
        } else {
            fieldHash = error.hashCode();
        }

        result = (result + fieldHash) * 31;
        if (clockOffMinutes == null) {
            clockHash = 0;
        } else {
            clockHash = clockOffMinutes.hashCode();
        }

        return result + clockHash;
    }

    @Override
    public final String toString() {
        // Prints field names rather than constructor names; the default snapshot prints
        // "Snapshot(channel=, state=DISCONNECTED, talkState=IDLE, users=[], ...)".
        return "Snapshot(channel=" + channel + ", state=" + state + ", talkState=" + talkState + ", users=" + users + ", speaker=" + speaker + ", monitor=" + monitor + ", locked=" + locked + ", passwordChannel=" + passwordChannel + ", error=" + error + ", clockOffMinutes=" + clockOffMinutes + ")";
    }
}
