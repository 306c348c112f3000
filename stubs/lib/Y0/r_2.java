package Y0;

import java.util.List;

// Stands for kotlin.collections.EmptyList: a is its INSTANCE.
public final class r_2 {
    public static final List a = kotlin.collections.CollectionsKt.emptyList(); // emptyList()
}
