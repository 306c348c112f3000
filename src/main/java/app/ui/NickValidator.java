package app.ui;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class NickValidator {
    /**
     * The whole nick must match: 1–32 letters, digits, spaces, underscores, apostrophes or
     * hyphens.
     */
    public static final h1.i nickPattern = new h1.i("[\\p{L}\\p{N} _'-]{1,32}");

    /** Trims, lowercases and normalizes curly quotes; null if the result is not a valid nick. */
    public static String normalizeNick(String raw) {
        h1.e.e(raw, "raw");
        String trimmed = n1.c_2.H0(raw).toString();
        Locale ROOT = Locale.ROOT;
        h1.e.d(ROOT, "ROOT");
        // ROOT avoids locale-specific case mapping such as Turkish dotless i.
        String lowercase = trimmed.toLowerCase(ROOT);
        h1.e.d(lowercase, "toLowerCase(...)");
        // U+2019 and U+2018 become a plain apostrophe, so typed curly quotes pass the pattern.
        String single = lowercase.replace((char)8217, '\'');
        h1.e.d(single, "replace(...)");
        String single2 = single.replace((char)8216, '\'');
        h1.e.d(single2, "replace(...)");
        h1.i pattern = nickPattern;
        if (((Pattern) pattern.b).matcher(single2).matches()) {
            return single2;
        }
        return null;
    }
}
