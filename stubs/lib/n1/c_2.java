package n1;

import java.util.List;

// Stands for kotlin.text.StringsKt (Strings part).
public final class c_2 {
    public static boolean n0(CharSequence s, char c) { return kotlin.text.StringsKt.contains(s, c, false); } // contains

    public static int s0(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) { return kotlin.text.StringsKt.indexOf(s, other, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) != 0 ? false : ignoreCase); } // indexOf$default

    public static boolean u0(CharSequence s) { return kotlin.text.StringsKt.isBlank(s); } // isBlank

    public static int v0(CharSequence s, char c, int startIndex, int mask) { return kotlin.text.StringsKt.indexOf(s, c, (mask & 2) != 0 ? 0 : startIndex, false); } // indexOf$default

    public static String y0(String s, CharSequence prefix) { return kotlin.text.StringsKt.removePrefix(s, prefix); } // removePrefix

    public static List<String> B0(CharSequence s, char[] delimiters) { return kotlin.text.StringsKt.split(s, delimiters, false, 0); } // split

    public static List<String> C0(CharSequence s, String[] delimiters) { return kotlin.text.StringsKt.split(s, delimiters, false, 0); } // split

    public static String E0(String s, String delimiter) { return kotlin.text.StringsKt.substringAfter(s, delimiter, s); } // substringAfter

    public static String F0(String s, char delimiter) { return kotlin.text.StringsKt.substringAfterLast(s, delimiter, s); } // substringAfterLast

    public static String G0(String s, int n) { return kotlin.text.StringsKt.take(s, n); } // take

    public static CharSequence H0(CharSequence s) { return kotlin.text.StringsKt.trim(s); } // trim

    public static String I0(String s, char c) { return kotlin.text.StringsKt.trimEnd(s, c); } // trimEnd

    public static String J0(String s, char c) { return kotlin.text.StringsKt.trimStart(s, c); } // trimStart
}
