// Stand-in for the Bukkit API interface org.bukkit.entity.Player: only the members MC-Sync and the host use.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {

    String getDisplayName();

    int getLevel();

    boolean isSneaking();

    void kickPlayer(String message);

    Spigot spigot();

    /** Spigot's additions to a player; a class, as in the API. */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
