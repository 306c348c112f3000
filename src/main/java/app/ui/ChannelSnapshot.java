package app.ui;

import java.util.List;

/**
 * Full state of one channel as a value; equals and hashCode cover all ten fields.
 */
public final class ChannelSnapshot {
    public final String channel;

    public final ConnectionState connection;

    public final TalkState talk;

    public final List members;
    public final String speaker;
    public final MonitorSnapshot monitor;
    public final boolean encrypted;
    public final String passwordNeeded;
    public final String serverError;
    /**
     * speaker, monitor, passwordNeeded, serverError and clockOffMinutes may be null; only channel,
     * connection, talk and members are checked.
     */
    public final Long clockOffMinutes;

    public ChannelSnapshot(String channel, ConnectionState connection, TalkState talk, List members, String speaker, MonitorSnapshot monitor, boolean encrypted, String passwordNeeded, String serverError, Long clockOffMinutes) {
        h1.e.e(channel, "channel");
        h1.e.e(connection, "connection");
        h1.e.e(talk, "talk");
        h1.e.e(members, "members");
        this.channel = channel;
        this.connection = connection;
        this.talk = talk;
        this.members = members;
        this.speaker = speaker;
        this.monitor = monitor;
        this.encrypted = encrypted;
        this.passwordNeeded = passwordNeeded;
        this.serverError = serverError;
        this.clockOffMinutes = clockOffMinutes;
    }

    /**
     * Default: empty channel, DISCONNECTED, IDLE, Y0.r_2.a as members, every optional field null
     * and encrypted false.
     */
    public ChannelSnapshot() {
        this("", ConnectionState.DISCONNECTED, TalkState.IDLE, Y0.r_2.a, null, null, false, null, null, null);
    }

    public final boolean isConnected() {
        return this.connection == ConnectionState.CONNECTED;
    }

    @Override
    public final boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof ChannelSnapshot)) {
            return false;
        } else {
            ChannelSnapshot other = (ChannelSnapshot)obj;
            if (!h1.e.a(channel, other.channel)) {
                return false;
            } else if (connection != other.connection) {
                return false;
            } else if (talk != other.talk) {
                return false;
            } else if (!h1.e.a(members, other.members)) {
                return false;
            } else if (!h1.e.a(speaker, other.speaker)) {
                return false;
            } else if (!h1.e.a(monitor, other.monitor)) {
                return false;
            } else if (encrypted != other.encrypted) {
                return false;
            } else if (!h1.e.a(passwordNeeded, other.passwordNeeded)) {
                return false;
            } else if (!h1.e.a(serverError, other.serverError)) {
                return false;
            } else {
                return h1.e.a(clockOffMinutes, other.clockOffMinutes);
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = channel.hashCode();
        // Hash with multiplier 31 in field order, null fields counting as 0; keep this order in
        // step with equals.
        result = (((result * 31 + connection.hashCode()) * 31 + talk.hashCode()) * 31 + members.hashCode()) * 31 + (speaker == null ? 0 : speaker.hashCode());
        result = result * 31;
        // fieldHash is reused for each nullable field, so each assignment must stay directly
        // before the line that adds it.
        int fieldHash;
        int clockHash;
        if (monitor == null) {
            fieldHash = 0;
        } else {
            fieldHash = monitor.hashCode();
        }

        result = (result + fieldHash) * 31 + Boolean.hashCode(encrypted);
        result = result * 31;
        if (passwordNeeded == null) {
            fieldHash = 0;
        } else {
            fieldHash = passwordNeeded.hashCode();
        }

        result = (result + fieldHash) * 31;
        if (serverError == null) {
            fieldHash = 0;
        } else {
            fieldHash = serverError.hashCode();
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
        return "Snapshot(channel=" + channel + ", connection=" + connection + ", talk=" + talk + ", members=" + members + ", speaker=" + speaker + ", monitor=" + monitor + ", encrypted=" + encrypted + ", passwordNeeded=" + passwordNeeded + ", serverError=" + serverError + ", clockOffMinutes=" + clockOffMinutes + ")";
    }
}
