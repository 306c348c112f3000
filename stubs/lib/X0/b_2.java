package X0;

// Stands for kotlin.Pair (a final class, so this is its Java twin): a = first, b = second.
public final class b_2<A, B> {
    public final A a;
    public final B b;

    public b_2(A first, B second) { a = first; b = second; }

    public A getFirst() { return a; }

    public B getSecond() { return b; }
}
