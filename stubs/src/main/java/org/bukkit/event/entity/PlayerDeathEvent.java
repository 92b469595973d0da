// Stand-in for the Bukkit API class org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** A player dies; the death message is what the server will broadcast. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return (Player) entity;
    }

    /** @deprecated as on Paper, which prefers components */
    @Deprecated
    public String getDeathMessage() {
        return deathMessage;
    }
}
