// Stand-in for the Bukkit API class org.bukkit.plugin.messaging.ChannelNotRegisteredException.
package org.bukkit.plugin.messaging;

/** A plugin sent on a channel it did not register. */
public class ChannelNotRegisteredException extends RuntimeException {

    public ChannelNotRegisteredException(String channel) {
        super("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
    }
}
