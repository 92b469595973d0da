// Stand-in for the Bukkit API class org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player dies; the death message is what the server will broadcast. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private String deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    /** @deprecated as on Paper, which prefers components */
    @Deprecated
    public String getDeathMessage() {
        return deathMessage;
    }

    @Deprecated
    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }
}
