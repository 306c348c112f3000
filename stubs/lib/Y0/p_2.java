package Y0;

import java.util.Collection;

// Stands for kotlin.collections.CollectionsKt (MutableCollections part).
public final class p_2 {
    public static <T> boolean x0(Collection<? super T> to, Iterable<? extends T> elements) { return kotlin.collections.CollectionsKt.addAll(to, elements); } // addAll
}
