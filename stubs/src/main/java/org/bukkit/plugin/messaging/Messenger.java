// Stand-in for the Bukkit API interface org.bukkit.plugin.messaging.Messenger.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The plugin-message channels plugins send and receive on. */
public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterOutgoingPluginChannel(Plugin plugin);

    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
            PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);

    /** Hands a message a client sent to every listener on its channel. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
