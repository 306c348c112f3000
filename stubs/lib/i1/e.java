package i1;

// Stands for kotlin.random.Random's companion: a = Random.Default, b = its platform generator (both hand on to Random.Default).
public final class e {
    public static final a_2 b = new a_2();
    public static final d_2 a = b;
}
