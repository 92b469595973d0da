/*
 * Small reflection helpers for server API members that exist only on some versions or forks.
 * Lookups by class name and calls never throw: anything that is missing or fails gives null (a
 * float field gives 1), so the handles can be resolved in static initialisers. publicMethod is the
 * exception: it reports a missing method as NoSuchMethodException, for callers that handle it.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Failure-safe reflection for the Bukkit side.
 */
final class BukkitReflection {

    private BukkitReflection() {
    }

    /**
     * The named class, without initialising it, or null when this server does not have it.
     */
    static Class<?> type(String className) {
        try {
            return Class.forName(className, false, BukkitReflection.class.getClassLoader());
        } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The public no-argument method {@code methodName} of the named class, or null when the class
     * or the method is missing.
     */
    static Method method(String className, String methodName) {
        Class<?> type = type(className);
        try {
            return type == null ? null : type.getMethod(methodName);
        } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Calls a no-argument method on {@code target}. Null when the method or the target is null,
     * when the target is not of the method's type, or when the call fails.
     */
    static Object call(Method method, Object target) {
        if (method == null || !method.getDeclaringClass().isInstance(target)) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The namespaced key of a keyed object ("minecraft:overworld" for a world), read through its
     * getKey method; null for null, or when the object has no key.
     */
    static String key(Object keyed) {
        if (keyed == null) {
            return null;
        }
        try {
            Object key = publicMethod(keyed.getClass(), "getKey").invoke(keyed);
            return key == null ? null : key.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * A public float field of {@code target}, such as the x, y and z of a scale vector. 1, the
     * scale that changes nothing, when the field cannot be read.
     */
    static float floatField(Object target, String name) {
        try {
            Field field = target.getClass().getField(name);
            return field.getFloat(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 1f;
        }
    }

    /**
     * The public method {@code name} of a runtime class, in a form that can be invoked from here:
     * where the class itself is not public (as the server's implementation classes may be), the
     * same method is taken from a public superclass or interface, and failing that it is made
     * accessible.
     *
     * @throws NoSuchMethodException when the class has no such public method
     */
    static Method publicMethod(Class<?> type, String name, Class<?>... params)
            throws NoSuchMethodException {
        Method method = type.getMethod(name, params);
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
            return method;
        }
        Method open = onPublicType(type, name, params);
        if (open != null) {
            return open;
        }
        try {
            method.setAccessible(true);
        } catch (RuntimeException notOpened) {
            // The call itself will then report the lack of access.
        }
        return method;
    }

    /** The method as declared by a public class or interface among {@code type} and its supertypes. */
    private static Method onPublicType(Class<?> type, String name, Class<?>[] params) {
        if (type == null) {
            return null;
        }
        if (Modifier.isPublic(type.getModifiers())) {
            try {
                Method method = type.getMethod(name, params);
                if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
                return null; // none of its supertypes has it either
            }
        }
        Method found = onPublicType(type.getSuperclass(), name, params);
        for (Class<?> face : type.getInterfaces()) {
            if (found == null) {
                found = onPublicType(face, name, params);
            }
        }
        return found;
    }
}
