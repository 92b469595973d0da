/*
 * Creates a platform part from a class name when this build carries it and keeps it behind a
 * type-checked accessor. load() resolves the class through OptionalPart's own class loader,
 * initialises it, and calls its public constructor with one argument; callers then read the part
 * through as(). Every failure returns the shared ABSENT part, with a warning unless the class is
 * simply not present.
 */
package eu.mc.sync.platform;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

/**
 * A platform part the running build may or may not carry, loaded by class name and constructed reflectively.
 */
public final class OptionalPart {

    /**
     * Shared empty part; its null instance makes as() return null for any requested type.
     */
    private static final OptionalPart ABSENT = new OptionalPart(null);

    private final Object instance;

    private OptionalPart(Object instance)
    {
        this.instance = instance;
    }

    /**
     * Loads and constructs a part by name, warning when the class exists but cannot be loaded or constructed.
     *
     * @param className the part's class name
     * @param argumentType the type of the single constructor parameter
     * @param argument the constructor argument
     * @param warn where warnings about an unusable part go
     * @return the part when it could be created, {@linkplain #absent() absent} otherwise
     */
    public static OptionalPart load(String className, Class<?> argumentType, Object argument,
            Consumer<String> warn)
    {
        Class<?> type;
        try {
            // Initialisation is requested, so the class's static initialisers run here, and an
            // error they throw arrives as a LinkageError and is warned about below.
            type = Class.forName(className, true, OptionalPart.class.getClassLoader());
        } catch (ClassNotFoundException notInThisJar) {
            // The class is not part of this build - nothing to report.
            return ABSENT;
        } catch (LinkageError e) {
            // The class is present but cannot be linked on this server.
            warn.accept(className + " is not available on this server: " + e);
            return ABSENT;
        }
        try {
            // getConstructor only finds a public constructor whose single parameter type is
            // exactly argumentType, not a supertype of it.
            return new OptionalPart(type.getConstructor(argumentType).newInstance(argument));
        } catch (InvocationTargetException e) {
            // Report what the constructor itself threw rather than the reflective wrapper.
            warn.accept(className + " is not available on this server: " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn.accept(className + " is not available on this server: " + e);
        }
        return ABSENT;
    }

    public static OptionalPart absent()
    {
        return ABSENT;
    }

    /**
     * The part under the given type, or null when it is absent or not of that type.
     *
     * @param <T> the requested type
     */
    public <T> T as(Class<T> type)
    {
        // isInstance is false for null, so an absent part gives null rather than throwing.
        return type.isInstance(instance) ? type.cast(instance) : null;
    }
}
