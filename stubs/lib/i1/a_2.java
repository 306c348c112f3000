package i1;

// Stands for kotlin.random.AbstractPlatformRandom, the generator behind kotlin.random.Random.Default.
public final class a_2 extends d_2 {
    @Override
    public int nextBits(int bitCount) { return kotlin.random.Random.Default.nextBits(bitCount); }

    public int c(int from, int until) { return kotlin.random.Random.Default.nextInt(from, until); } // nextInt(from, until)

    public java.util.Random f() { return kotlin.random.PlatformRandomKt.asJavaRandom(kotlin.random.Random.Default); } // getImpl()

    public int g(int until) { return kotlin.random.Random.Default.nextInt(until); } // nextInt(until)
}
