package i1;

// Stands for kotlin.random.Random (the type of Random.Default).
public abstract class d_2 extends kotlin.random.Random {
}
