/*
 * Reads the build's identity and its supported Minecraft range from a properties resource on the
 * class path, once, into an immutable value kept in a static field. get returns that shared
 * instance, while of builds a separate one from given values without reading the resource. Values
 * that are not found become "unknown", or empty for the range bounds.
 */
package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Identity of the build this JAR was made from, together with the range of Minecraft
 * versions it supports, read from {@code mcsync-build.properties}.
 */
public final class BuildInfo {

    private static final String RESOURCE = "mcsync-build.properties";

    /**
     * Loaded once, when the class is initialised, so every later call sees the same values.
     */
    private static final BuildInfo INSTANCE = load();

    private final String loader;
    private final String minecraftVersion;
    private final String modVersion;
    private final String supportsFrom;
    private final String supportsUntil;

    private BuildInfo(String loader, String minecraftVersion, String modVersion,
                      String supportsFrom, String supportsUntil) {
        this.loader = loader;
        this.minecraftVersion = minecraftVersion;
        this.modVersion = modVersion;
        this.supportsFrom = supportsFrom;
        this.supportsUntil = supportsUntil;
    }

    /** Build info with explicitly given values. */
    public static BuildInfo of(String loader, String minecraftVersion, String modVersion,
                               String supportsFrom, String supportsUntil) {
        return new BuildInfo(loader, minecraftVersion, modVersion, supportsFrom, supportsUntil);
    }

    private static BuildInfo load() {
        Properties raw = new Properties();
        // The resource is looked up through this class's class loader, by a name relative to the
        // class path root; a null stream means the resource is absent.
        try (InputStream in = BuildInfo.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // An absent resource leaves raw empty, so every getter returns its default rather than
            // failing.
            if (in != null) {
                raw.load(in);
            }
        } catch (IOException ignored) {
            // Treated as an unknown build below.
        }
        // Reads the keys loader, minecraft, version, supportsFrom and supportsUntil; the identity
        // fields default to "unknown" and the range bounds to "".
        return new BuildInfo(
            raw.getProperty("loader", "unknown"),
            raw.getProperty("minecraft", "unknown"),
            raw.getProperty("version", "unknown"),
            raw.getProperty("supportsFrom", ""),
            raw.getProperty("supportsUntil", "")
        );
    }

    /**
     * Every call returns the same object.
     */
    public static BuildInfo get() {
        return INSTANCE;
    }

    /** The loader this JAR was built for. */
    public String getLoader() {
        return loader;
    }

    /** The Minecraft version this build was made for. */
    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    /**
     * The value of the "version" key, or "unknown".
     */
    public String getModVersion() {
        return modVersion;
    }

    /** The first Minecraft release the mod supports, or empty if it was not recorded. */
    public String getSupportsFrom() {
        return supportsFrom;
    }

    /** The last Minecraft release the mod supports, or empty if it was not recorded. */
    public String getSupportsUntil() {
        return supportsUntil;
    }

    @Override
    public String toString() {
        // Example: with every field unknown, this gives "MC-Sync unknown (unknown, Minecraft
        // unknown)".
        return "MC-Sync " + modVersion + " (" + loader + ", Minecraft " + minecraftVersion + ")";
    }
}
