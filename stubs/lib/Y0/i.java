package Y0;

import java.util.List;

// Stands for kotlin.collections.ArraysKt.
public final class i {
    public static <T> List<T> f0(T[] array) { return kotlin.collections.ArraysKt.asList(array); } // asList

    public static byte[] k0(int from, byte[] array, int to) { return kotlin.collections.ArraysKt.copyOfRange(array, from, to); } // copyOfRange

    public static void o0(short[] array) { kotlin.collections.ArraysKt.fill(array, (short) 0, 0, array.length); } // fill(array, 0)
}
