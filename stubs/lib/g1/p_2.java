package g1;

// Stands for kotlin.jvm.functions.Function2: b(p1, p2) is invoke(p1, p2).
public interface p_2<P1, P2, R> extends kotlin.jvm.functions.Function2<P1, P2, R> {
    R b(P1 p1, P2 p2);

    default R invoke(P1 p1, P2 p2) { return b(p1, p2); }
}
