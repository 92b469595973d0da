/*
 * Decides whether the game runs as the physical client. isClient asks each mod-loader environment
 * class in turn through loaderSaysClient, which reads its dist via dist(), and only when none of
 * them gives an answer falls back to clientClassVisible. The package-private overload takes the
 * environment names as a parameter so either path can be driven directly.
 */
package eu.mc.sync.platform;

import java.lang.reflect.Method;

/**
 * Whether the running game is the physical client - {@link #isClient(ClassLoader)}.
 *
 * The mod loader's environment decides whenever it can be read; otherwise the visibility of the client main class is
 * asked instead.
 */
public final class PhysicalSide {

    private PhysicalSide()
    {
    }

    /** Loader environment classes that report the physical side. */
    static final String[] LOADER_ENVIRONMENTS = {
            "net.neoforged.fml.loading.FMLEnvironment",
            "net.minecraftforge.fml.loading.FMLEnvironment"
    };

    /** A class only the game client carries. */
    static final String CLIENT_CLASS = "net.minecraft.client.Minecraft";

    /**
     * The loader's word, where the loader carries one, otherwise the visibility of the client class.
     *
     * @param loader the loader to look the classes up in
     * @return whether this is the game's own client
     */
    public static boolean isClient(ClassLoader loader)
    {
        return isClient(loader, LOADER_ENVIRONMENTS);
    }

    /** The decision, with the environment classes passed in so both branches can be exercised. */
    static boolean isClient(ClassLoader loader, String... environments)
    {
        Boolean said = loaderSaysClient(loader, environments);
        // null means no environment gave an answer, and only then does the presence of the client
        // class decide.
        return said != null ? said : clientClassVisible(loader);
    }

    /**
     * What the first readable loader environment reports, or null when none of them can be read.
     */
    static Boolean loaderSaysClient(ClassLoader loader, String... environments)
    {
        for (String name : environments) {
            try {
                // Lookup does not initialise the class, but the static getDist call or dist field
                // read in dist() will.
                Class<?> environment = Class.forName(name, false, loader);
                Object dist = dist(environment);
                // A null dist skips to the next environment rather than being taken as a server
                // answer.
                if (dist == null) {
                    continue;
                }
                // A non-Boolean result throws ClassCastException, which is caught, so the next
                // environment is tried; a null result is returned as-is and sends isClient to the
                // class-visibility fallback.
                return (Boolean) dist.getClass().getMethod("isClient").invoke(dist);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // try the next environment
            }
        }
        return null;
    }

    /**
     * The environment's dist, read through {@code getDist()} or, where that method is missing, the static {@code dist}
     * field.
     */
    private static Object dist(Class<?> environment) throws ReflectiveOperationException
    {
        Method getter;
        try {
            getter = environment.getMethod("getDist");
        } catch (NoSuchMethodException fieldOnly) {
            // When the field is missing as well, NoSuchFieldException propagates to
            // loaderSaysClient, which moves on to the next environment.
            return environment.getField("dist").get(null);
        }
        return getter.invoke(null);
    }

    /**
     * Whether the game's client class resolves from this loader, looked up without initialising it.
     */
    static boolean clientClassVisible(ClassLoader loader)
    {
        try {
            // Only visibility is checked, so the lookup succeeds on any loader that can see the
            // class, whatever side is running.
            Class.forName(CLIENT_CLASS, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
