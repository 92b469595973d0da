/*
 * Declares the directories and server capabilities a platform reports, each with a default, so
 * implementations override only what they know. Several defaults are chained: worldDirectory and
 * playerStatistics derive from serverDirectory, storageDirectory defaults to dataDirectory, and
 * queueDirectory builds on storageDirectory. The proxy settings are read from configuration found
 * in dataDirectory.
 */
package eu.mc.sync.platform;

import eu.mc.sync.config.McSyncPaths;
import eu.mc.sync.logic.services.command.StatsFiles;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.status.PerformanceSample;

import java.io.File;

/**
 * The directories and capabilities of the running server. Every method has a default of its own.
 */
public interface ServerFacts {

    // nested parts

    /**
     * A part of this platform of the given type, or null where there is none.
     */
    default <T> T part(Class<T> type)
    {
        // null tells callers this platform has no part of the requested type.
        return null;
    }

    // capabilities

    /**
     * Whether this platform is a proxy.
     */
    default boolean isProxy()
    {
        return false;
    }

    /**
     * Whether warnings written to the console are forwarded.
     */
    default boolean forwardsConsoleWarnings()
    {
        return false;
    }

    // directories

    /**
     * The server's working directory - the current directory by default.
     */
    default File serverDirectory()
    {
        // A relative path, so it resolves against the JVM's working directory at the time of use.
        return new File(".");
    }

    /**
     * The server's main world directory, derived from {@link #serverDirectory()}.
     */
    default File worldDirectory()
    {
        // Overriding serverDirectory also moves the world directory and the statistics read below.
        return StatsFiles.worldDirectory(serverDirectory());
    }

    /**
     * Where the server keeps its worlds, or null when the platform does not say.
     */
    default File worldContainer()
    {
        return null;
    }

    /**
     * The data folder of this plugin or mod, or null where there is none.
     */
    default File dataDirectory()
    {
        return null;
    }

    /**
     * The directory stored files live in - {@link #dataDirectory()} by default.
     */
    default File storageDirectory()
    {
        // Overriding this moves queueDirectory without changing dataDirectory or the proxy
        // settings read from it.
        return dataDirectory();
    }

    /**
     * The queue directory under {@link #storageDirectory()}, or null when there is no storage directory.
     */
    default File queueDirectory()
    {
        File data = storageDirectory();
        // A missing storage directory means no queue folder rather than one under a default path.
        return data == null ? null : McSyncPaths.queueFolder(data);
    }

    /**
     * Whether the configuration in {@link #dataDirectory()} says the server runs behind a proxy.
     */
    default boolean isBehindProxy()
    {
        // dataDirectory() is passed as it is, null included under the default.
        return BehindProxy.configured(dataDirectory());
    }

    /** The server name configured for the proxy in {@link #dataDirectory()}. */
    default String proxyServerName()
    {
        return BehindProxy.configuredServerName(dataDirectory());
    }

    /**
     * Whether the server uses the link gate.
     */
    default boolean hasLinkGate()
    {
        return false;
    }

    // values the running server reports about itself

    /**
     * The server's player statistics as text, read from {@link #serverDirectory()}.
     */
    default String playerStatistics()
    {
        // Read from files under serverDirectory(), so it follows any override of that method.
        return StatsFiles.read(serverDirectory());
    }

    /**
     * The current performance figures, taken from the JVM by default.
     */
    default PerformanceSample performance()
    {
        // The default measures the JVM, not the game, unless a platform overrides it.
        return PerformanceSample.ofJvm();
    }

    /**
     * The server status, or the empty string when there is nothing to report.
     */
    default String serverStatus()
    {
        return "";
    }

    /**
     * The Minecraft version the running server runs, or null when unknown.
     */
    default String minecraftVersion()
    {
        // PlatformAdapter.runningVersion also maps a RuntimeException thrown here to null.
        return null;
    }

    /** The server's icon, or the empty string when there is none. */
    default String serverIcon()
    {
        return "";
    }
}
