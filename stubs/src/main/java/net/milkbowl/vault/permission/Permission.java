// Stand-in for Vault's net.milkbowl.vault.permission.Permission: the group members MC-Sync reads.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A permission system behind Vault, as a service in the server's services manager. The stand-in
 * keeps the group and permission questions MC-Sync asks.
 */
public abstract class Permission {

    /** @return whether the system knows groups */
    public abstract boolean hasGroupSupport();

    /** @return the player's groups in a world (null: every world) */
    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);

    /** @return the player's main group in a world (null: every world) */
    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    /** @return whether the player has the permission in a world (null: every world) */
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    /** @return the online player's groups in their current world */
    public String[] getPlayerGroups(Player player) {
        return getPlayerGroups(player.getWorld().getName(), player);
    }

    /** @return the online player's main group in their current world */
    public String getPrimaryGroup(Player player) {
        return getPrimaryGroup(player.getWorld().getName(), player);
    }
}
