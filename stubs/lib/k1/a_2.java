package k1;

// Stands for kotlin.ranges.IntRange (first..last, step 1).
public final class a_2 extends c_2 {
    public a_2(int first, int last) { super(first, last, 1); }
}
