package g1;

// Stands for kotlin.jvm.functions.Function1: d(p) is invoke(p).
public interface l_2<P, R> extends kotlin.jvm.functions.Function1<P, R> {
    R d(P p);

    default R invoke(P p) { return d(p); }
}
