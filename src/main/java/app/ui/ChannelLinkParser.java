/*
 * Turns invite text into an address plus an optional ChannelKey, and creates random ids and keys
 * for new links. parseInvite finds the first known prefix anywhere in the text and cuts the text
 * at whitespace. It then URL-decodes the address part and validates it through
 * AddressUtil.parseAddress with self-hosted regions allowed. A key part, when present, needs an id
 * matching channelIdPattern and a key that decodes to 32 bytes. generateChannelLink builds ids in
 * the same 26-character base32 form, with the "~" prefix that parsed ids also get.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Channel-invite ("channel link") parsing and generation.
 *
 * <p>A link is one of the known prefixes followed by an address, optionally with
 * {@code /<id>.<base64url-key>} that carries the channel key.
 */
public abstract class ChannelLinkParser {
    /**
     * One SecureRandom supplies both the id bytes and the key bytes of generated links.
     */
    public static final SecureRandom random = new SecureRandom();

    // Link ids are 26 lowercase base32 characters.
    public static final Regex channelIdPattern = new Regex("[a-z2-7]{26}");

    public static Pair parseInvite(String raw) {
        try {
            String text = null;

            // Prefixes are tried in list order and the first one found anywhere in raw wins, so
            // any text before the link is ignored.
            Iterable prefixes = CollectionsKt.listOf(new String[]{"https://talkapp.example/join#", "talkapp://join#"});
            ArrayList<Pair> candidates = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(prefixes, 10));
            for (String s : (Iterable<String>) prefixes) {
                Integer idx = StringsKt.indexOf(raw, s, 0, false);
                candidates.add(new Pair(idx, s));
            }

            Pair match = null;
            Iterator<Pair> it = candidates.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Pair next = it.next();
                // indexOf gives -1 for an absent prefix; on a match the text after the prefix is
                // kept, so a prefix followed by "bob@eu/abc.xyz more" leaves "bob@eu/abc.xyz
                // more".
                if (((Number) next.getFirst()).intValue() >= 0) {
                    match = next;
                    text = raw.substring(((Number) next.getFirst()).intValue() + ((String) next.getSecond()).length());
                    Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
                    break;
                }
            }
            if (match == null) return null;
            // Everything from the first whitespace character on is dropped, so a link pasted
            // inside a sentence still parses; the example becomes "bob@eu/abc.xyz".
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (CharsKt.isWhitespace(c)) {
                    text = text.substring(0, i);
                    Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
                    break;
                }
            }
            // The first '/' separates the address from the key part; a '/' at position 0 means an
            // empty address, which is rejected.
            int slash = StringsKt.indexOf(text, '/', 0, false);
            if (slash < 0) {
                // No key part: the link carries only an address.
                String whisperHost = URLDecoder.decode(text, "UTF-8");
                Intrinsics.checkNotNullExpressionValue(whisperHost, "decode(...)");
                // Decoding happens before parsing, so "%40" in a link acts as '@'; without a key
                // part the pair's second element is null.
                String channel = AddressUtil.parseAddress(whisperHost, "us", true);
                return channel != null ? new Pair(channel, null) : null;
            } else if (slash == 0) {
                return null;
            }
            String host = text.substring(0, slash);
            Intrinsics.checkNotNullExpressionValue(host, "substring(...)");
            String decodedHost = URLDecoder.decode(host, "UTF-8");
            Intrinsics.checkNotNullExpressionValue(decodedHost, "decode(...)");
            String channel = AddressUtil.parseAddress(decodedHost, "us", true);
            if (channel == null) return null;
            String fragment = text.substring(slash + 1);
            Intrinsics.checkNotNullExpressionValue(fragment, "substring(...)");
            // The fragment must split into exactly two pieces on '.'; no dot, or more than one,
            // ends at the final return null.
            List<String> parts = StringsKt.split(fragment, new String[]{"."}, false, 0);
            if (parts.size() == 2) {
                if (!channelIdPattern.toPattern().matcher((CharSequence) parts.get(0)).matches()) return null;

                byte[] key;
                try {
                    // The URL-safe decoder expects '-' and '_' in place of '+' and '/'; invalid
                    // input is caught here and returns null.
                    key = Base64.getUrlDecoder().decode(parts.get(1));
                } catch (IllegalArgumentException unused) {
                    return null;
                }
                // Only a 32-byte key is accepted; for example, 43 unpadded base64url characters
                // carry 258 bits and decode to 32 bytes.
                if (key.length == 32) {
                    Object channelKey = new ChannelKey("~" + (String) parts.get(0), key);
                    return new Pair(channel, (ChannelKey) channelKey);
                }
            }
            return null;
        } catch (IllegalArgumentException badEscape) {
            // URLDecoder rejects a bad "%" escape; such a link is malformed, not a crash.
            return null;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java runtime, so this path only satisfies the
            // checked exception of URLDecoder.decode.
            throw rethrow(e);
        }
    }

    // A new link with a random 26-character base32 id and a random 32-byte key.
    public static ChannelKey generateChannelLink() {
        // 17 random bytes give 136 bits, enough for 27 base32 characters; take(26) keeps 26 of
        // them, i.e. 130 bits, the length channelIdPattern requires.
        byte[] nameBytes = new byte[17];
        random.nextBytes(nameBytes);
        byte[] keyBytes = new byte[32];
        random.nextBytes(keyBytes);

        StringBuilder linkId = new StringBuilder();
        int buffer = 0;
        int bitsInBuffer = 0;
        for (byte b : nameBytes) {
            int value = b & 255;
            // Each byte adds 8 bits and every 5 available bits emit one character; e.g. a first
            // byte 0xFF gives index 31 ('7') and leaves 3 bits. High bits shifted out of the int
            // are never read, because at most 12 unread bits remain.
            buffer = (buffer << 8) | value;
            bitsInBuffer += 8;
            while (bitsInBuffer >= 5) {
                int shift = bitsInBuffer - 5;
                int fiveBits = (buffer >> shift) & 31;
                linkId.append("abcdefghijklmnopqrstuvwxyz234567".charAt(fiveBits));
                bitsInBuffer -= 5;
            }
        }
        String idPart = linkId.toString();
        Intrinsics.checkNotNullExpressionValue(idPart, "toString(...)");
        String id = "~".concat(StringsKt.take(idPart, 26));
        return new ChannelKey(id, keyBytes);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
