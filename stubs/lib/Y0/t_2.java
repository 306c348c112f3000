package Y0;

import java.util.Set;

// Stands for kotlin.collections.EmptySet: a is its INSTANCE.
public final class t_2 {
    public static final Set a = kotlin.collections.SetsKt.emptySet(); // emptySet()
}
