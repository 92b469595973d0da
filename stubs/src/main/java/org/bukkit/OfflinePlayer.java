// Stand-in for the Bukkit API interface org.bukkit.OfflinePlayer: only the members MC-Sync calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

/** A player known to the server, online or not. */
public interface OfflinePlayer extends ServerOperator {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** @return the online player, or null */
    Player getPlayer();
}
