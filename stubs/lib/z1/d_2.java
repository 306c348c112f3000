package z1;

import java.util.List;

// Stands for kotlin-stdlib top-level functions the shrinker merged into one class (its static members only).
public class d_2 {
    public static <T> List<T> V(T element) { return kotlin.collections.CollectionsKt.listOf(element); } // CollectionsKt.listOf(element)

    public static int Y(kotlin.random.Random random, k1.c_2 range) { return kotlin.random.RandomKt.nextInt(random, new kotlin.ranges.IntRange(range.a, range.b)); } // RandomKt.nextInt(random, range)
}
