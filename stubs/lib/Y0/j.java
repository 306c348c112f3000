package Y0;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Stands for kotlin.collections.CollectionsKt (___Collections part).
public final class j {
    // joinToString$default as the shrinker left it: limit and truncated kept their defaults; mask marks defaulted arguments.
    public static <T> String A0(Iterable<T> it, CharSequence separator, CharSequence prefix, CharSequence postfix, kotlin.jvm.functions.Function1<? super T, ? extends CharSequence> transform, int mask) {
        return kotlin.collections.CollectionsKt.joinToString(it, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }

    public static <T> ArrayList<T> B0(Iterable<? extends T> a, Iterable<? extends T> b) { return (ArrayList<T>) kotlin.collections.CollectionsKt.plus(a, b); } // plus (always an ArrayList)

    public static <T> List<T> C0(Iterable<? extends T> it, int n) { return kotlin.collections.CollectionsKt.take(it, n); } // take

    public static <T> List<T> E0(Iterable<? extends T> it) { return kotlin.collections.CollectionsKt.toList(it); } // toList

    public static <T> Set<T> F0(Iterable<? extends T> it) { return kotlin.collections.CollectionsKt.toSet(it); } // toSet

    public static <T> T y0(List<? extends T> list) { return kotlin.collections.CollectionsKt.first(list); } // first
}
