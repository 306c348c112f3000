package X0;

// Stands for kotlin.SynchronizedLazyImpl (kotlin.LazyKt.lazy(initializer)): a() is getValue().
public final class d_2<T> implements kotlin.Lazy<T> {
    private final kotlin.Lazy<T> lazy;

    public d_2(kotlin.jvm.functions.Function0<? extends T> initializer) { lazy = kotlin.LazyKt.lazy(initializer); }

    public T a() { return lazy.getValue(); }

    @Override
    public T getValue() { return lazy.getValue(); }

    @Override
    public boolean isInitialized() { return lazy.isInitialized(); }
}
