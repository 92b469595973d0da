// Stand-in for the Bukkit API class org.bukkit.plugin.messaging.PluginMessageListenerRegistration.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** One plugin's listener on one incoming channel. */
public final class PluginMessageListenerRegistration {

    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel,
            PluginMessageListener listener) {
        this.messenger = messenger;
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public String getChannel() {
        return channel;
    }

    public PluginMessageListener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public boolean isValid() {
        return messenger.isIncomingChannelRegistered(plugin, channel);
    }
}
