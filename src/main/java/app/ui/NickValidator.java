/*
 * Turns a typed nick into a canonical lowercase form, or rejects it, using one shared pattern.
 */
package app.ui;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class NickValidator {
    /**
     * 1 to 32 characters, each a Unicode letter, digit, space, underscore, apostrophe or hyphen;
     * the whole string must match.
     */
    public static final Regex nickPattern = new Regex("[\\p{L}\\p{N} _'-]{1,32}");

    /** Trims, lowercases and normalizes curly quotes; null if the result is not a valid nick. */
    public static String normalizeNick(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String trimmed = StringsKt.trim(raw).toString();
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String lowercase = trimmed.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(lowercase, "toLowerCase(...)");
        // U+2019 and U+2018 are the right and left single curly quotes. Both become a plain
        // apostrophe before matching, so "  O’Neil " turns into "o'neil".
        String single = lowercase.replace((char)8217, '\'');
        Intrinsics.checkNotNullExpressionValue(single, "replace(...)");
        String single2 = single.replace((char)8216, '\'');
        Intrinsics.checkNotNullExpressionValue(single2, "replace(...)");
        Regex pattern = nickPattern;
        if (pattern.toPattern().matcher(single2).matches()) {
            return single2;
        }
        return null;
    }
}
