/*
 * Looks up Throwable's public addSuppressed(Throwable) method once, in the static initializer, and
 * keeps it in addSuppressedMethod. The field stays null when no public method matches that name
 * with a single Throwable parameter.
 */
package reflect;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class SuppressionReflection {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);
        Method method = null;
        for (Method method2 : methods) {
            if (Intrinsics.areEqual(method2.getName(), "addSuppressed")) {
                Class[] parameterTypes = method2.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                // Any arity other than one yields null, which never equals Throwable.class, so
                // overloads with other parameter lists are skipped.
                Object parameterType = (parameterTypes.length == 1 ? parameterTypes[0] : null);
                if (Intrinsics.areEqual(parameterType, Throwable.class)) {
                    method = method2;
                    break;
                }
            }
        }
        addSuppressedMethod = method;
        // Looks up getSuppressed as well; the result is not kept.
        for (Method method3 : methods) {
            if (Intrinsics.areEqual(method3.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
