package n1;

// Stands for kotlin.text.StringsKt (StringNumberConversions part).
public final class j {
    public static Integer g0(String s) { return kotlin.text.StringsKt.toIntOrNull(s); } // toIntOrNull
}
