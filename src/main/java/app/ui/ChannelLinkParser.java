package app.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Channel-invite ("channel link") parsing and generation.
 *
 * <p>A link is one of the known prefixes followed by an address, optionally with
 * {@code /<id>.<base64url-key>} that carries the channel key.
 */
public abstract class ChannelLinkParser {
    public static final SecureRandom random = new SecureRandom();

    // Link ids are 26 lowercase base32 characters.
    public static final h1.i channelIdPattern = new h1.i("[a-z2-7]{26}");

    /**
     * Returns the pair (address, key), where key is null for a link without a key part, or null
     * for any malformed link.
     */
    public static X0.b_2 parseInvite(String raw) {
        try {
            String text = null;

            // The first prefix found in raw wins, in the listed order; only the text after it is
            // parsed.
            Iterable prefixes = Y0.k_2.u0(new String[]{"https://talkapp.example/join#", "talkapp://join#"});
            ArrayList<X0.b_2> candidates = new ArrayList<>(Y0.l_2.w0(prefixes));
            for (String s : (Iterable<String>) prefixes) {
                Integer idx = n1.c_2.s0(raw, s, 0, false, 6);
                candidates.add(new X0.b_2(idx, s));
            }

            X0.b_2 match = null;
            Iterator<X0.b_2> it = candidates.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                X0.b_2 next = it.next();
                // A negative index means that prefix is absent.
                if (((Number) next.a).intValue() >= 0) {
                    match = next;
                    text = raw.substring(((Number) next.a).intValue() + ((String) next.b).length());
                    h1.e.d(text, "substring(...)");
                    break;
                }
            }
            if (match == null) return null;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (z1.l_2.C(c)) {
                    text = text.substring(0, i);
                    h1.e.d(text, "substring(...)");
                    break;
                }
            }
            // A slash at index 0 means an empty address, which is rejected.
            int slash = n1.c_2.v0(text, '/', 0, 6);
            if (slash < 0) {
                // No key part: the link carries only an address.
                String whisperHost = URLDecoder.decode(text, "UTF-8");
                h1.e.d(whisperHost, "decode(...)");
                String channel = AddressUtil.parseAddress(whisperHost, "us", true);
                return channel != null ? new X0.b_2(channel, null) : null;
            } else if (slash == 0) {
                return null;
            }
            String host = text.substring(0, slash);
            h1.e.d(host, "substring(...)");
            String decodedHost = URLDecoder.decode(host, "UTF-8");
            h1.e.d(decodedHost, "decode(...)");
            String channel = AddressUtil.parseAddress(decodedHost, "us", true);
            if (channel == null) return null;
            String fragment = text.substring(slash + 1);
            h1.e.d(fragment, "substring(...)");
            List<String> parts = n1.c_2.C0(fragment, new String[]{"."});
            // The key part must be exactly "id.key"; any other part count, a bad id or a bad key
            // rejects the whole link, even when the address is valid.
            if (parts.size() == 2) {
                if (!((Pattern) channelIdPattern.b).matcher((CharSequence) parts.get(0)).matches()) return null;

                byte[] key;
                try {
                    key = Base64.getUrlDecoder().decode(parts.get(1));
                } catch (IllegalArgumentException unused) {
                    return null;
                }
                // Only 32-byte keys are accepted; the "~" prefix on the id matches
                // generateChannelLink.
                if (key.length == 32) {
                    Object channelKey = new ChannelKey("~" + (String) parts.get(0), key);
                    return new X0.b_2(channel, (ChannelKey) channelKey);
                }
            }
            return null;
        } catch (IllegalArgumentException badEscape) {
            // URLDecoder rejects a bad "%" escape; such a link is malformed, not a crash.
            return null;
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        }
    }

    // A new link with a random 26-character base32 id and a random 32-byte key.
    public static ChannelKey generateChannelLink() {
        // 17 bytes are 136 bits, enough for 27 full base32 characters (135 bits); the final bit is
        // never emitted.
        byte[] nameBytes = new byte[17];
        random.nextBytes(nameBytes);
        byte[] keyBytes = new byte[32];
        random.nextBytes(keyBytes);

        StringBuilder linkId = new StringBuilder();
        int buffer = 0;
        int bitsInBuffer = 0;
        for (byte b : nameBytes) {
            int value = b & 255;
            // High bits may shift out of the int, but only the low bitsInBuffer bits are read, so
            // the output is unaffected.
            buffer = (buffer << 8) | value;
            bitsInBuffer += 8;
            // Emits one character per 5 bits, most significant first; leftover bits wait for the
            // next byte.
            while (bitsInBuffer >= 5) {
                int shift = bitsInBuffer - 5;
                int fiveBits = (buffer >> shift) & 31;
                linkId.append("abcdefghijklmnopqrstuvwxyz234567".charAt(fiveBits));
                bitsInBuffer -= 5;
            }
        }
        String idPart = linkId.toString();
        h1.e.d(idPart, "toString(...)");
        // The "~" prefix matches the ids parseInvite builds.
        String id = "~".concat(n1.c_2.G0(idPart, 26));
        return new ChannelKey(id, keyBytes);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
