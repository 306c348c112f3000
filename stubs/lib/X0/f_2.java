package X0;

// Stands for kotlin.Unit (a final class): a is kotlin.Unit.INSTANCE.
public final class f_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;
}
