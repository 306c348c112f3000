package app.ui;

import java.util.List;

/**
 * Value type for a monitored channel; equals and hashCode cover all five fields in the same order.
 */
public final class MonitorSnapshot {
    public final String channel;

    public final ConnectionState connection;

    /**
     * Stored as Object although the constructor takes a List; equality relies on the list's own
     * equals.
     */
    public final Object members;

    public final String speaker;

    public final boolean encrypted;

    public MonitorSnapshot(String channel, ConnectionState connection, List members, String speaker, boolean encrypted) {
        h1.e.e(channel, "channel");
        h1.e.e(connection, "connection");
        h1.e.e(members, "members");
        this.channel = channel;
        this.connection = connection;
        this.members = members;
        // speaker is the only reference field the constructor does not check, and it may be null.
        this.speaker = speaker;
        this.encrypted = encrypted;
    }

    @Override
    public final boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof MonitorSnapshot)) {
            return false;
        } else {
            MonitorSnapshot other = (MonitorSnapshot)obj;
            if (!h1.e.a(channel, other.channel)) {
                return false;
            } else if (connection != other.connection) {
                return false;
            } else if (!h1.e.a(members, other.members)) {
                return false;
            } else if (!h1.e.a(speaker, other.speaker)) {
                return false;
            } else {
                return encrypted == other.encrypted;
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = channel.hashCode();
        // Hash with multiplier 31 in field order; a field added to equals must also be added here.
        result = (result * 31 + connection.hashCode()) * 31 + members.hashCode();
        int speakerHash;
        // A null speaker hashes as 0.
        if (speaker == null) {
            speakerHash = 0;
        } else {
            speakerHash = speaker.hashCode();
        }
        result = result * 31 + speakerHash;
        return result * 31 + Boolean.hashCode(encrypted);
    }

    @Override
    public final String toString() {
        return "Monitor(channel=" + channel + ", connection=" + connection + ", members=" + members + ", speaker=" + speaker + ", encrypted=" + encrypted + ")";
    }
}
