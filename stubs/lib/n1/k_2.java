package n1;

// Stands for kotlin.text.StringsKt (StringsJVM part).
public final class k_2 {
    public static String j0(String s, String oldValue, String newValue) { return kotlin.text.StringsKt.replace(s, oldValue, newValue, false); } // replace

    public static String k0(String s, String oldValue, String newValue) { return kotlin.text.StringsKt.replace(s, oldValue, newValue, false); } // replace

    public static boolean m0(String s, String prefix, boolean ignoreCase) { return kotlin.text.StringsKt.startsWith(s, prefix, ignoreCase); } // startsWith
}
