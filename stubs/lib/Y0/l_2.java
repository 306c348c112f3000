package Y0;

// Stands for kotlin.collections.CollectionsKt (Iterables part).
public final class l_2 {
    public static int w0(Iterable<?> iterable) { return kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10); } // collectionSizeOrDefault(it, 10)
}
