// Stand-in for the Bukkit API class org.bukkit.plugin.messaging.StandardMessenger.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The server's channels: who may send on which, and who listens to which. */
public class StandardMessenger implements Messenger {

    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final List<Object[]> outgoing = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Unlike Bukkit, this stub checks no channel name, so reserved or malformed names are
        // accepted.
        if (!isOutgoingChannelRegistered(plugin, channel)) {
            outgoing.add(new Object[] {plugin, channel});
        }
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(pair -> pair[0] == plugin);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
            PluginMessageListener listener) {
        PluginMessageListenerRegistration registration =
                new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        for (Object[] pair : outgoing) {
            if (pair[0] == plugin && pair[1].equals(channel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : incoming) {
            if (registration.getChannel().equals(channel)) {
                try {
                    registration.getListener().onPluginMessageReceived(channel, source, message);
                } catch (Throwable t) {
                    registration.getPlugin().getLogger().log(Level.WARNING,
                            "Could not pass incoming plugin message to " + registration.getPlugin(), t);
                }
            }
        }
    }

    /** Refuses a message on a channel the plugin did not register as outgoing, as a server does. */
    public static void validatePluginMessage(Messenger messenger, Plugin source, String channel, byte[] message) {
        // Bukkit throws MessageTooLargeException here rather than IllegalArgumentException, and it
        // also refuses a disabled source plugin, which this stub never checks.
        if (message.length > 32766) {
            throw new IllegalArgumentException("Plugin message must not be larger than 32766 bytes");
        }
        if (!messenger.isOutgoingChannelRegistered(source, channel)) {
            throw new ChannelNotRegisteredException(channel);
        }
    }
}
