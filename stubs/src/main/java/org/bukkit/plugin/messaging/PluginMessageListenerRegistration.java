// Stand-in for the Bukkit API class org.bukkit.plugin.messaging.PluginMessageListenerRegistration.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** One plugin's listener on one incoming channel. */
public final class PluginMessageListenerRegistration {

    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * Unlike Bukkit's constructor, this one takes no messenger and accepts null arguments.
     */
    public PluginMessageListenerRegistration(Plugin plugin, String channel, PluginMessageListener listener) {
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
}
