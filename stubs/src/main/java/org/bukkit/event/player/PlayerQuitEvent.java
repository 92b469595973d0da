// Stand-in for the Bukkit API class org.bukkit.event.player.PlayerQuitEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player leaves; the quit message is what the server will broadcast. */
public class PlayerQuitEvent extends PlayerEvent {

    private final String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }
}
