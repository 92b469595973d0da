/*
 * Compares the Minecraft version a server runs with what the build was made for and words a
 * warning when they do not fit. A recorded supported range (supportsFrom, supportsUntil, both
 * inclusive, either may be missing) decides when the build has one; otherwise the server must run
 * exactly the version the build was made for.
 */
package eu.mc.sync.logic;

/**
 * Tells whether this build fits the Minecraft version of the server it runs on.
 */
public final class VersionCheck {

    private VersionCheck() {
    }

    /**
     * The warning to log when {@code build} was made for another Minecraft version than
     * {@code serverVersion}, or null when it fits or when either side cannot be read.
     *
     * @param build what the jar was built for
     * @param serverVersion the Minecraft version the server runs, may be null
     */
    public static String problem(BuildInfo build, String serverVersion) {
        if (!McVersions.parses(serverVersion)) {
            return null;
        }
        String from = build.getSupportsFrom();
        String until = build.getSupportsUntil();
        boolean hasFrom = McVersions.parses(from);
        boolean hasUntil = McVersions.parses(until);
        String claim;
        if (hasFrom || hasUntil) {
            // Both ends count as supported: from 1.21 until 1.21.4 takes 1.21 and 1.21.4 alike.
            boolean below = hasFrom && McVersions.compare(serverVersion, from) < 0;
            boolean above = hasUntil && McVersions.compare(serverVersion, until) > 0;
            if (!below && !above) {
                return null;
            }
            claim = " supports Minecraft " + (!hasUntil ? from + " and newer"
                    : !hasFrom ? "up to " + until
                    : from.equals(until) ? from : from + " to " + until);
        } else {
            // No range was recorded, so only the version the build was made for is known to work.
            String builtFor = build.getMinecraftVersion();
            if (!McVersions.parses(builtFor) || McVersions.compare(serverVersion, builtFor) == 0) {
                return null;
            }
            claim = " was built for Minecraft " + builtFor;
        }
        return build + claim + ", but this server runs Minecraft " + serverVersion
                + ". Some features may not work; use the MC-Sync build made for " + serverVersion + ".";
    }
}
