package Y0;

import java.util.List;

// Stands for kotlin.collections.CollectionsKt (listOf part).
public final class k_2 {
    @SafeVarargs
    public static <T> List<T> u0(T... elements) { return kotlin.collections.CollectionsKt.listOf(elements); } // listOf(vararg)

    public static void v0() { kotlin.collections.CollectionsKt.throwIndexOverflow(); } // throwIndexOverflow
}
