/*
 * Builds the User-Agent header of every request to the bot API from the build's identity.
 */
package eu.mc.sync.rest.util;

import eu.mc.sync.logic.BuildInfo;

/**
 * The User-Agent this plugin sends, so the bot can tell builds and loaders apart.
 */
public final class UserAgent {

    /** Built once: the build info does not change while the plugin runs. */
    private static final String VALUE = "MC-Sync/" + BuildInfo.get().getModVersion()
            + " (" + BuildInfo.get().getLoader() + "; Minecraft " + BuildInfo.get().getMinecraftVersion() + ")";

    private UserAgent() {
    }

    /** For example "MC-Sync/1.4.0 (bukkit; Minecraft 1.21.4)". */
    public static String value() {
        return VALUE;
    }
}
