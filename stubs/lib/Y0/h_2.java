package Y0;

// Stands for kotlin.collections.ArrayDeque (a final class): java.util.ArrayDeque has the members the callers use
// (addLast, removeFirst, remove, clear, addAll, iteration).
public final class h_2<E> extends java.util.ArrayDeque<E> {
    public h_2(int capacity) { super(capacity); }
}
