package h1;

// Stands for two kotlin classes the shrinker merged: kotlin.jvm.internal.Ref.ObjectRef (new i(), b = element)
// and kotlin.text.Regex (new i(pattern), b = its java.util.regex.Pattern).
public final class i {
    public Object b;

    public i() { }

    public i(String pattern) { b = new kotlin.text.Regex(pattern).toPattern(); } // Regex(pattern).toPattern()
}
