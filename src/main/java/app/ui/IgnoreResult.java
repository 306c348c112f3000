/*
 * A singleton Function1 that checks its String argument is non-null, then discards it and returns
 * null.
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class IgnoreResult implements Function1 {
    public static final IgnoreResult INSTANCE = new IgnoreResult();

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((String) obj, "it");
        return null;
    }
}
