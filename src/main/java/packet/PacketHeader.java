package packet;

/**
 * The 21-byte header in front of a sealed voice frame (TaskRunnable case 15), as PacketParser.parseHeader
 * reads it: byte 0 is the type 2, then these three big-endian values. Bytes 1..12 (nonce and counter)
 * are the AES-GCM IV, and the whole header is associated data after the channel id.
 */
public final class PacketHeader {
    // Bytes 1..8: the sender's session nonce, drawn anew for each talk cycle.
    public long networkSession;
    // Bytes 9..12: the frame counter within that session, 0, 1, 2, ...
    public int cmd2Session;
    // Bytes 13..20: the sender's clock (System.currentTimeMillis()) when the frame was sealed.
    public long isAudio;
}
