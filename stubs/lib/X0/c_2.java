package X0;

// Stands for kotlin.Result.Failure (a final class): the failed outcome of runCatching, a = its exception.
public final class c_2 {
    public final Throwable a;

    public c_2(Throwable exception) { a = exception; }
}
