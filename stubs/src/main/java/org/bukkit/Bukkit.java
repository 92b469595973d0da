// Stand-in for the Bukkit API class org.bukkit.Bukkit: the static facade over the running Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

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

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }
}
