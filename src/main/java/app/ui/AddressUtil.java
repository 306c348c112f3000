package app.ui;

import java.util.Locale;

/**
 * Address helpers. Every channel address is {@code name@region}; these are the pure string
 * transforms that build, join, and simplify them — no state, no I/O.
 */

public final class AddressUtil {
    /**
     * Returns the part before '@' when the address's region equals nearRegion, otherwise the
     * address unchanged; when hasRegion is false the region compared is "us".
     */
    public static String stripRegion(String address, String nearRegion) {
        h1.e.e(address, "address");
        h1.e.e(nearRegion, "nearRegion");
        boolean hasRegion = n1.c_2.n0(address, '@');
        if ((hasRegion ? n1.c_2.F0(address, '@') : "us").equals(nearRegion)) {
            int atIndex = n1.c_2.v0(address, '@', 0, 6);
            return atIndex == -1 ? address : address.substring(0, atIndex);
        }
        return address;
    }

    /** The address as shown: the same as stripRegion. */
    public static String format(String address, String nearRegion) {
        return stripRegion(address, nearRegion);
    }

    public static String withDefaultRegion(String address) {
        return !n1.c_2.n0(address, '@') ? joinAddress(address, "us") : address;
    }

    /**
     * No validation; for example "ops" and "eu" give "ops@eu".
     */
    public static String joinAddress(String channel, String region) {
        return channel + "@" + region;
    }

    /**
     * Returns "name@region", or null when the name fails validation, or the region is unknown and
     * allowSelfHosted is false.
     */
    public static String parseAddress(String raw, String defaultRegion, boolean allowSelfHosted) {
        h1.e.e(raw, "raw");
        h1.e.e(defaultRegion, "defaultRegion");
        String trimmed = n1.c_2.J0(n1.c_2.H0(raw).toString(), '#');
        int at = n1.c_2.v0(trimmed, '@', 0, 6);

        String region;
        // Without '@' the default region is used exactly as given; a given region is trimmed and
        // lower-cased with Locale.ROOT, so the result does not depend on the device locale.
        if (at < 0) {
            region = defaultRegion;
        } else {
            String substring = trimmed.substring(at + 1);
            h1.e.d(substring, "substring(...)");
            String trimmedRegion = n1.c_2.H0(substring).toString();
            Locale locale = Locale.ROOT;
            h1.e.d(locale, "ROOT");
            String lower = trimmedRegion.toLowerCase(locale);
            h1.e.d(lower, "toLowerCase(...)");
            region = lower;
        }

        // An unknown region falls back to the default one, if allowed.
        Object hostEntry = ServerList.findServer(region);
        String finalRegion;
        if (hostEntry == null) {
            if (!allowSelfHosted) {
                return null;
            }
            finalRegion = defaultRegion;
        } else {
            finalRegion = region;
        }

        h1.i namePattern = NickValidator.nickPattern;
        // The name part is not lower-cased here; ChannelNames.validate alone decides acceptance,
        // and null means rejected.
        String namePart = at >= 0 ? trimmed.substring(0, at) : trimmed;
        h1.e.d(namePart, "substring(...)");
        String validatedName = NickValidator.normalizeNick(namePart);
        if (validatedName == null) {
            return null;
        }
        return joinAddress(validatedName, finalRegion);
    }
}
