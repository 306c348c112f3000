package k1;

// Stands for kotlin.ranges.IntProgression (with IntRange's fields): a = first, b = last; iterates with k1.b_2.
public class c_2 extends kotlin.ranges.IntProgression {
    public final int a;
    public final int b;

    public c_2(int first, int last, int step) {
        super(first, last, step);
        a = getFirst();
        b = getLast();
    }

    @Override
    public kotlin.collections.IntIterator iterator() { return new b_2(a, b, getStep()); }
}
