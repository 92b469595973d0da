/*
 * Finds, on first use, the single public non-static, non-bridge method of type whose parameter
 * types equal the given array, and invokes it while discarding its return value. The resolved
 * method is cached in a volatile field, so later calls skip the scan. When there is no match or
 * more than one, nothing is cached and every call throws IllegalStateException.
 */
package eu.mc.sync.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Calls the one public instance method of a type that takes the given parameter types, whatever it
 * returns. Resolving by parameters alone keeps one call working across builds whose declarations differ
 * in name or return type.
 */
public final class AnyReturnMethod {

    private final Class<?> type;
    private final Class<?>[] parameters;
    private volatile Method method;

    public AnyReturnMethod(Class<?> type, Class<?>... parameters) {
        this.type = type;
        // Cloned so later changes to the caller's array cannot alter the signature being matched.
        this.parameters = parameters.clone();
    }

    /** Invokes the resolved method, propagating the method's own unchecked exceptions unchanged. */
    public void invoke(Object target, Object... args) {
        Method found = resolve();
        try {
            found.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Method resolve() {
        Method found = method;
        if (found == null) {
            for (Method candidate : type.getMethods()) {
                // Bridge methods are skipped so a generic override is not counted twice.
                // Arrays.equals demands the exact parameter classes, so a method taking a
                // supertype does not match.
                if (Modifier.isStatic(candidate.getModifiers())
                        || candidate.isBridge()
                        || !Arrays.equals(candidate.getParameterTypes(), parameters)) {
                    continue;
                }
                if (found != null) {
                    throw new IllegalStateException(type.getName()
                            + " has more than one method taking " + Arrays.toString(parameters));
                }
                found = candidate;
            }
            if (found == null) {
                throw new IllegalStateException(type.getName()
                        + " has no method taking " + Arrays.toString(parameters));
            }
            // Cache the resolved method for later calls.
            method = found;
        }
        return found;
    }
}
