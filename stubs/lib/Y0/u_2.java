package Y0;

import java.util.Map;

// Stands for kotlin.collections.MapsKt; pairs come as X0.b_2 (kotlin.Pair's stand-in).
public final class u_2 {
    public static <K, V> Map<K, V> Z(X0.b_2<? extends K, ? extends V>[] pairs) { // mapOf(vararg pairs)
        return kotlin.collections.MapsKt.mapOf(java.util.Arrays.stream(pairs).map(p -> new kotlin.Pair<K, V>(p.a, p.b)).toArray(kotlin.Pair[]::new));
    }
}
