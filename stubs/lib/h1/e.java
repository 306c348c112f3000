package h1;

// Stands for kotlin.jvm.internal.Intrinsics.
public class e {
    public static boolean a(Object x, Object y) { return kotlin.jvm.internal.Intrinsics.areEqual(x, y); } // areEqual
    public static void b(Object o) { kotlin.jvm.internal.Intrinsics.checkNotNull(o); } // checkNotNull
    public static void d(Object o, String expression) { kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(o, expression); } // checkNotNullExpressionValue
    public static void e(Object o, String param) { kotlin.jvm.internal.Intrinsics.checkNotNullParameter(o, param); } // checkNotNullParameter
    public static void h(String property) { kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(property); } // throwUninitializedPropertyAccessException
}
