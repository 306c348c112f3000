package h1;

// Stands for kotlin.jvm.internal.Intrinsics too (NameGenerator's name for h1.e): same members.
public final class Intrinsics extends e {
}
