// Stand-in for the Bukkit API class org.bukkit.Bukkit: the static facade over the running Server.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;

/**
 * Static access to the one server of this JVM; every call is passed to the Server set by the host.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** @return the running server, or null before the host set one */
    public static Server getServer() {
        return server;
    }

    /**
     * Sets the running server. As on a real server this is done once by the host; the stand-in also
     * allows clearing it (null) so a test can start a new server in the same JVM.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }
}
