// Stand-in for the Bukkit API interface org.bukkit.inventory.AbstractHorseInventory.
package org.bukkit.inventory;

/** A horse-like mob's inventory. */
public interface AbstractHorseInventory extends Inventory {

    ItemStack getSaddle();
}
