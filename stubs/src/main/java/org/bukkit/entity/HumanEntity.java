// Stand-in for the Bukkit API interface org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/** A human: a player. */
public interface HumanEntity extends LivingEntity {

    @Override
    String getName();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    boolean isSleeping();

    int getFoodLevel();
}
