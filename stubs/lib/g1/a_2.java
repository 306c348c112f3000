package g1;

// Stands for kotlin.jvm.functions.Function0: a() is invoke().
public interface a_2<R> extends kotlin.jvm.functions.Function0<R> {
    R a();

    default R invoke() { return a(); }
}
