// Stand-in for the Bukkit API class org.bukkit.event.player.PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has joined; the join message is what the server will broadcast. */
public class PlayerJoinEvent extends PlayerEvent {

    private final String joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }
}
