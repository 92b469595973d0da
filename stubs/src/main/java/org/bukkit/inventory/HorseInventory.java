// Stand-in for the Bukkit API interface org.bukkit.inventory.HorseInventory.
package org.bukkit.inventory;

/** A horse's inventory. */
public interface HorseInventory extends AbstractHorseInventory {

    ItemStack getArmor();
}
