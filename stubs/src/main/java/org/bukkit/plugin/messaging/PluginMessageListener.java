// Stand-in for the Bukkit API interface org.bukkit.plugin.messaging.PluginMessageListener.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages a client sends on a channel. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
