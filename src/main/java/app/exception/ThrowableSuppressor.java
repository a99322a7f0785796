/*
 * Attaches a suppressed exception to a throwable through reflection. The Throwable methods named
 * addSuppressed and getSuppressed are looked up once, in a nested holder's static initializer.
 * addSuppressedSafely does nothing when no addSuppressed was found; otherwise it invokes it and
 * rethrows any failure without wrapping. defaultPlatformRandom returns a new fallback random on
 * every call.
 */
package app.exception;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor {

    /**
     * Holder class whose static initializer runs on first access, so the reflective scan happens
     * once, on the first addSuppressedSafely call.
     */
    private static final class SuppressMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final SuppressMethods INSTANCE = new SuppressMethods();

        static {
            Method method;
            // Only public methods are scanned; a field stays null when its scan finds no match.
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = methods[i];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // Matches only the overload taking exactly one Throwable parameter, since
                    // singleOrNull yields null for zero or several parameters.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method;
            // The second scan reuses the same array and takes the first method named
            // getSuppressed, with no check on its parameters.
            int j = 0;
            while (true) {
                if (j >= length) {
                    method = null;
                    break;
                } else {
                    method = methods[j];
                    if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                        break;
                    } else {
                        j++;
                    }
                }
            }
            getSuppressedMethod = method;
        }
    }

    public void addSuppressedSafely(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = SuppressMethods.addSuppressedMethod;
            if (method == null) {
                return;
            }
            method.invoke(cause, exception);
        } catch (Throwable undeclared) {
            // Any failure, including a checked one from reflection, leaves through
            // rethrowUnchecked as the original object.
            throw rethrowUnchecked(undeclared);
        }
    }

    public Random defaultPlatformRandom() {
        return new FallbackThreadLocalRandom();
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write it after throw.
        throw (T) thrown;
    }
}
