// Stand-in for the Bukkit API interface org.bukkit.inventory.PlayerInventory.
package org.bukkit.inventory;

/** A player's inventory: 36 storage slots, then boots, leggings, chestplate, helmet and off hand. */
public interface PlayerInventory extends Inventory {

    int getHeldItemSlot();

    ItemStack getItemInMainHand();
}
