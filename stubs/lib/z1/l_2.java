package z1;

// Stands for kotlin-stdlib top-level functions the shrinker merged into one class.
public final class l_2 {
    public static boolean C(char c) { return kotlin.text.CharsKt.isWhitespace(c); } // CharsKt.isWhitespace

    public static k1.a_2 X(int from, int until) { kotlin.ranges.IntRange r = kotlin.ranges.RangesKt.until(from, until); return new k1.a_2(r.getFirst(), r.getLast()); } // RangesKt.until

    public static void i(java.io.Closeable closeable, Throwable cause) { kotlin.io.CloseableKt.closeFinally(closeable, cause); } // CloseableKt.closeFinally

    public static int k(int value, int min, int max) { return kotlin.ranges.RangesKt.coerceIn(value, min, max); } // RangesKt.coerceIn
}
