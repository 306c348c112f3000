package app.ui;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import packet.PacketHeader;

/**
 * Packet parsing. A packet whose first byte is 2 and that is at least 37 bytes long carries a
 * header of two longs around an int right after that byte.
 */
public abstract class PacketParser {
    public static final SecureRandom random = new SecureRandom();

    public static PacketHeader parseHeader(byte[] data) {
        // Packets under 37 bytes or with another first byte give null.
        if (data.length >= 37 && data[0] == 2) {
            // The 20-byte window from offset 1 holds exactly long, int, long (8 + 4 + 8), read in
            // ByteBuffer's default big-endian order.
            ByteBuffer buffer = ByteBuffer.wrap(data, 1, 20);
            long networkSession = buffer.getLong();
            int cmd2Session = buffer.getInt();
            long isAudio = buffer.getLong();
            PacketHeader header = new PacketHeader();
            header.networkSession = networkSession;
            header.cmd2Session = cmd2Session;
            header.isAudio = isAudio;

            return header;
        } else {
            return null;
        }
    }
}
