// Stand-in for the Bukkit API interface org.bukkit.plugin.messaging.PluginMessageRecipient.
package org.bukkit.plugin.messaging;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/** Something plugin messages can be sent to. */
public interface PluginMessageRecipient {

    /** Sends the message if the receiver listens on the channel; the plugin must have registered it outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** @return the channels the receiver registered */
    Set<String> getListeningPluginChannels();
}
