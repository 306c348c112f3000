package k1;

import java.util.NoSuchElementException;

// Stands for kotlin.ranges.IntProgressionIterator (its fields are private, so this is its Java twin):
// a = step, b = finalElement, c = hasNext, d = next.
public final class b_2 extends kotlin.collections.IntIterator {
    public final int a;
    public final int b;
    public boolean c;
    public int d;

    public b_2(int first, int last, int step) {
        a = step;
        b = last;
        c = step > 0 ? first <= last : first >= last;
        d = c ? first : last;
    }

    @Override
    public boolean hasNext() { return c; }

    @Override
    public int nextInt() {
        int value = d;
        if (value == b) {
            if (!c) throw new NoSuchElementException();
            c = false;
        } else {
            d += a;
        }
        return value;
    }
}
