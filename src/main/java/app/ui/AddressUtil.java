/*
 * Builds and normalizes name@region addresses. joinAddress concatenates the two parts.
 * withDefaultRegion and stripRegion add or drop the region relative to a default region or a
 * nearby one. parseAddress turns raw user or link text into a validated address, or null; it
 * relies on ServerList.findServer to recognize the region and on NickValidator.normalizeNick to
 * accept the name.
 */
package app.ui;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Address helpers. Every channel address is {@code name@region}; these are the pure string
 * transforms that build, join, and simplify them — no state, no I/O.
 */

public final class AddressUtil {
    /**
     * Drops the suffix only when the region equals nearRegion; an address with no '@' counts as
     * region "us". The region is read after the last '@' but the cut is made at the first, so
     * stripRegion("bob@eu", "eu") gives "bob", "a@b@eu" near "eu" gives "a", and "bob" near "us"
     * comes back unchanged.
     */
    public static String stripRegion(String address, String nearRegion) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(nearRegion, "nearRegion");
        boolean hasRegion = StringsKt.contains(address, '@', false);
        if ((hasRegion ? StringsKt.substringAfterLast(address, '@', address) : "us").equals(nearRegion)) {
            int atIndex = StringsKt.indexOf(address, '@', 0, false);
            return atIndex == -1 ? address : address.substring(0, atIndex);
        }
        return address;
    }

    public static String withDefaultRegion(String address) {
        return !StringsKt.contains(address, '@', false) ? joinAddress(address, "us") : address;
    }

    public static String joinAddress(String channel, String region) {
        return channel + "@" + region;
    }

    public static String parseAddress(String raw, String defaultRegion, boolean allowSelfHosted) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(defaultRegion, "defaultRegion");
        // Whitespace is trimmed first and leading '#' characters after that, so " #bob@EU "
        // becomes "bob@EU"; whitespace that follows a '#' stays.
        String trimmed = StringsKt.trimStart(StringsKt.trim(raw).toString(), '#');
        int at = StringsKt.indexOf(trimmed, '@', 0, false);

        String region;
        if (at < 0) {
            region = defaultRegion;
        } else {
            // The region is everything after the first '@', trimmed and lower-cased with
            // Locale.ROOT so the result does not depend on the device locale; "bob@ EU " yields
            // "eu".
            String substring = trimmed.substring(at + 1);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            String trimmedRegion = StringsKt.trim(substring).toString();
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String lower = trimmedRegion.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            region = lower;
        }

        // An unknown region falls back to the default one, if allowed.
        Object hostEntry = ServerList.findServer(region);
        String finalRegion;
        // With allowSelfHosted false an unrecognized region rejects the whole address; with it
        // true, "bob@xyz" and default "us" become "bob@us" when xyz is unknown.
        if (hostEntry == null) {
            if (!allowSelfHosted) {
                return null;
            }
            finalRegion = defaultRegion;
        } else {
            finalRegion = region;
        }

        Regex namePattern = NickValidator.nickPattern;
        // The name part is not lower-cased here; NickValidator.normalizeNick alone decides acceptance,
        // and null means rejected.
        String namePart = at >= 0 ? trimmed.substring(0, at) : trimmed;
        Intrinsics.checkNotNullExpressionValue(namePart, "substring(...)");
        String validatedName = NickValidator.normalizeNick(namePart);
        if (validatedName == null) {
            return null;
        }
        // The result joins the normalized name with the resolved region, so raw "#Bob@EU" gives
        // normalizeNick("Bob") + "@eu" when eu is a known region.
        return joinAddress(validatedName, finalRegion);
    }
}
